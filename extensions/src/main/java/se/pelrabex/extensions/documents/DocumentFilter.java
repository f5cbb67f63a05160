package se.pelrabex.extensions.documents;

import java.awt.Font;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.swing.Icon;
import javax.swing.JComponent;

import se.pelrabex.extensions.store.query.FilterEditorType;

/**
 * One filter on the documents of a source. Its state is written as a string by
 * getFilterString, from which the filter type makes it again.
 */
public interface DocumentFilter {

    DocumentFilterType getFilterType();

    /**
     * @return whether the filter removes anything in its current state
     */
    boolean isFiltering();

    String getFilterString();

    /**
     * @return the filter and its state as shown to the user
     */
    String getFilterRepresentation();

    /**
     * @return how the filter is edited
     */
    FilterEditorType getEditorType();

    /**
     * @return whether the filter is offered for quick filtering
     */
    default boolean isQuickFilter() {
        return false;
    }

    /**
     * @return the keys that may be selected, for filters edited by SELECTED_KEYS
     */
    default List<Object> getAvailableKeys() {
        return Collections.emptyList();
    }

    default List<Object> getSelectedKeys() {
        return Collections.emptyList();
    }

    default void setSelectedKeys(List<Object> selectedKeys) {
    }

    default String getTitle(Object key) {
        return Objects.toString(key);
    }

    default Icon getIcon(Object key) {
        return null;
    }

    /**
     * @return the editor of a filter edited by CUSTOM
     */
    default FilterEditor createCustomEditor(Font defaultFont, Runnable onChange, Optional<Runnable> disposer) {
        return null;
    }

    /**
     * The editor of a filter edited by CUSTOM.
     */
    interface FilterEditor {

        JComponent getEditorComponent();

        /**
         * Called when the editor is hidden; the filter takes its new state here.
         */
        void onHide();
    }
}
