/*
 * Draws checklist items both as list cells and as table cells, using a ChecklistRenderer for the
 * icon, title, description, edit and remove icons and a border. The list path uses the SELECTED
 * render context and takes selection from the list's flag. The table path uses the CHECKLIST
 * context, takes selection from the item itself and keeps the table's row height at 36. Both
 * return this same component for every cell, so each call sets every label and border again. An
 * item whose value has not loaded yet is drawn as a "Loading..." placeholder.
 */
package se.pelrabex.mt.ui.checklist.impl;

import java.awt.Component;

import javax.swing.JList;
import javax.swing.JTable;

public class MaintenanceRolesChecklistandSelectedCellRenderer<T> extends ChecklistAndSelectedCellRenderer {
    public MaintenanceRolesChecklistandSelectedCellRenderer(ChecklistRenderer renderer) {
        super(renderer);
    }

    @Override
    public Component getListCellRendererComponent(JList list, ChecklistItem value, int index, boolean selected, boolean cellHasFocus) {
        // Which branch runs depends only on whether the item's value has loaded.
        value.getValue().ifPresentOrElse(
                item -> {
                    titleLabel.setIcon(renderer.getIcon(item));
                    titleLabel.setText(renderer.getTitle(item));

                    // Description
                    if (renderer.isDescriptionPainted(item, ChecklistRenderer.RenderContext.SELECTED)) {
                        String info = renderer.getDescription(item);
                        infoLabel.setText(info);
                        // The title border depends on whether the description text is blank.
                        if (info.isBlank()) {
                            titleLabel.setBorder(emptyInfoTitleBorder);
                        } else {
                            titleLabel.setBorder(nonEmptyInfoTitleBorder);
                        }
                    } else {
                        infoLabel.setText("");
                        titleLabel.setBorder(emptyInfoTitleBorder);
                    }

                    // Handle icons
                    IconHandler ih = (IconHandler) icons.get(ChecklistRenderer.RenderContext.SELECTED);
                    // Hover icons appear only when the action is both available and hovered; an
                    // unavailable action shows no icon at all.
                    if (renderer.isEditable(item, ChecklistRenderer.RenderContext.SELECTED) && renderer.isHoveringEdit(item, ChecklistRenderer.RenderContext.SELECTED)) {
                        editIconLabel.setIcon(ih.hoverEdit);
                    } else if (renderer.isEditable(item, ChecklistRenderer.RenderContext.SELECTED)) {
                        editIconLabel.setIcon(ih.edit);
                    } else {
                        editIconLabel.setIcon(null);
                    }
                    if (renderer.isRemovable(item, ChecklistRenderer.RenderContext.SELECTED) && renderer.isHoveringRemove(item, ChecklistRenderer.RenderContext.SELECTED)) {
                        removeIconLabel.setIcon(ih.hoverRemove);
                    } else if (renderer.isRemovable(item, ChecklistRenderer.RenderContext.SELECTED)) {
                        removeIconLabel.setIcon(ih.remove);
                    } else {
                        removeIconLabel.setIcon(null);
                    }

                    boolean hover = renderer.isHoverItem(item);
                    // Partial selection wins over selection, and hover picks the hover version of
                    // whichever border applies.
                    if (renderer.isPartiallySelected(item)) {
                        setBorder(hover ? partiallySelectedHoverBorder : partiallySelectedBorder);
                    } else if (selected) {
                        setBorder(hover ? selectedHoverBorder : selectedBorder);
                    } else {
                        setBorder(hover ? unselectedHoverBorder : unselectedBorder);
                    }
                },
                () -> {
                    // Everything is reset so nothing left from the previous cell shows on the
                    // reused component.
                    titleLabel.setText("Loading...");
                    titleLabel.setIcon(null);
                    titleLabel.setIcon(null);
                    titleLabel.setBorder(emptyInfoTitleBorder);
                    infoLabel.setText("");
                    editIconLabel.setIcon(null);
                    removeIconLabel.setIcon(null);
                    setBorder(unselectedBorder);
                });

        return this;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean hasFocus, int rowIndex, int columnIndex) {
        // The check avoids calling setRowHeight, which relayouts and repaints the table, on every
        // cell paint.
        if (table.getRowHeight() != 36) {
            table.setRowHeight(36);
        }

        ChecklistItem<?, T> row = (ChecklistItem) value;
        row.getValue().ifPresentOrElse(
                item -> {
                    titleLabel.setIcon(renderer.getIcon(item));
                    titleLabel.setText(renderer.getTitle(item));
                    if (renderer.isDescriptionPainted(item, ChecklistRenderer.RenderContext.CHECKLIST)) {
                        String info = renderer.getDescription(item);
                        infoLabel.setText(info);
                        if (info.isBlank()) {
                            titleLabel.setBorder(emptyInfoTitleBorder);
                        } else {
                            titleLabel.setBorder(nonEmptyInfoTitleBorder);
                        }
                    } else {
                        infoLabel.setText("");
                        titleLabel.setBorder(emptyInfoTitleBorder);
                    }

                    IconHandler ih = (IconHandler) icons.get(ChecklistRenderer.RenderContext.CHECKLIST);

                    if (renderer.isEditable(item, ChecklistRenderer.RenderContext.CHECKLIST) && renderer.isHoveringEdit(item, ChecklistRenderer.RenderContext.CHECKLIST)) {
                        editIconLabel.setIcon(ih.hoverEdit);
                    } else if (renderer.isEditable(item, ChecklistRenderer.RenderContext.CHECKLIST)) {
                        editIconLabel.setIcon(ih.edit);
                    } else {
                        editIconLabel.setIcon(null);
                    }
                    if (renderer.isRemovable(item, ChecklistRenderer.RenderContext.CHECKLIST) && renderer.isHoveringRemove(item, ChecklistRenderer.RenderContext.CHECKLIST)) {
                        removeIconLabel.setIcon(ih.hoverRemove);
                    } else if (renderer.isRemovable(item, ChecklistRenderer.RenderContext.CHECKLIST)) {
                        removeIconLabel.setIcon(ih.remove);
                    } else {
                        removeIconLabel.setIcon(null);
                    }

                    // Handle border
                    boolean hover = renderer.isHoverItem(item);
                    if (renderer.isPartiallySelected(item)) {
                        setBorder(hover ? partiallySelectedHoverBorder : partiallySelectedBorder);
                    } else if (row.isSelected()) {
                        setBorder(hover ? selectedHoverBorder : selectedBorder);
                    } else {
                        setBorder(hover ? unselectedHoverBorder : unselectedBorder);
                    }
                },
                () -> {
                    titleLabel.setText("Loading...");
                    titleLabel.setIcon(null);
                    titleLabel.setIcon(null);
                    titleLabel.setBorder(emptyInfoTitleBorder);
                    infoLabel.setText("");
                    editIconLabel.setIcon(null);
                    removeIconLabel.setIcon(null);
                    setBorder(unselectedBorder);
                });

        return this;
    }
}
