package se.pelrabex.mt.ui.checklist.impl;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.swing.Icon;

import se.pelrabex.mt.ui.checklist.UIChecklistItemViewer;

/**
 * What the cells of a checklist show for an item: title, icon and description from the viewer,
 * the edit and remove icons of each list, and which item and which icon the pointer is over.
 *
 * @param <T> the type of the items
 */
class ChecklistRenderer<T> {

    /**
     * The list a cell is rendered in.
     */
    enum RenderContext {
        /**
         * The list of all items to choose from.
         */
        CHECKLIST,
        /**
         * The list of the chosen items.
         */
        SELECTED
    }

    private final UIChecklistItemViewer<T> viewer;
    private final Icon editIcon;
    private final Icon deleteIcon;
    private final Icon unselectIcon;

    private T hoverItem;
    private final Map<RenderContext, T> hoveringEdit = new EnumMap<>(RenderContext.class);
    private final Map<RenderContext, T> hoveringRemove = new EnumMap<>(RenderContext.class);

    /**
     * @param viewer the viewer of the items
     * @param editIcon the edit icon of both lists
     * @param deleteIcon the remove icon of the checklist, which deletes the item
     * @param unselectIcon the remove icon of the selected list, which takes the item out of the
     *                     selection
     */
    ChecklistRenderer(UIChecklistItemViewer<T> viewer, Icon editIcon, Icon deleteIcon, Icon unselectIcon) {
        this.viewer = viewer;
        this.editIcon = editIcon;
        this.deleteIcon = deleteIcon;
        this.unselectIcon = unselectIcon;
    }

    String getTitle(T item) {
        return viewer.getTitle(item);
    }

    Icon getIcon(T item) {
        return viewer.getIcon(item);
    }

    /**
     * @return the description, or an empty string for none
     */
    String getDescription(T item) {
        String description = viewer.getDescription(item);
        return description == null ? "" : description;
    }

    boolean isDescriptionPainted(T item, RenderContext context) {
        return viewer.getDescription(item) != null;
    }

    Optional<Icon> getEditIcon(RenderContext context) {
        return Optional.ofNullable(editIcon);
    }

    Optional<Icon> getRemoveIcon(RenderContext context) {
        return Optional.ofNullable(context == RenderContext.CHECKLIST ? deleteIcon : unselectIcon);
    }

    boolean isEditable(T item, RenderContext context) {
        return viewer.isEditable(item);
    }

    boolean isRemovable(T item, RenderContext context) {
        return viewer.isRemovable(item);
    }

    boolean isPartiallySelected(T item) {
        return viewer.isPartiallySelected(item);
    }

    /**
     * @param item the item under the pointer, or null for none
     */
    void setHoverItem(T item) {
        this.hoverItem = item;
    }

    boolean isHoverItem(T item) {
        return item != null && Objects.equals(hoverItem, item);
    }

    /**
     * @param item the item whose edit icon is under the pointer, or null for none
     */
    void setHoveringEdit(T item, RenderContext context) {
        hoveringEdit.put(context, item);
    }

    boolean isHoveringEdit(T item, RenderContext context) {
        return item != null && Objects.equals(hoveringEdit.get(context), item);
    }

    /**
     * @param item the item whose remove icon is under the pointer, or null for none
     */
    void setHoveringRemove(T item, RenderContext context) {
        hoveringRemove.put(context, item);
    }

    boolean isHoveringRemove(T item, RenderContext context) {
        return item != null && Objects.equals(hoveringRemove.get(context), item);
    }
}
