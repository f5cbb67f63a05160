package se.pelrabex.extensions.store.query;

import java.awt.Font;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.swing.Icon;
import javax.swing.JComponent;

import se.pelrabex.extensions.store.MTAttributeType;

/**
 * A filter on the values of one attribute type. Its state is written as a string by
 * getFilterString, from which the filter type makes it again.
 */
public interface MTAttributeFilter {

    MTAttributeFilterType getFilterType();

    MTAttributeType getAttributeType();

    String getFilterString();

    /**
     * @return the filter and its state as shown to the user
     */
    String getFilterRepresentation();

    /**
     * @return whether the filter removes anything in its current state
     */
    boolean isFiltering();

    FilterEditorType getEditorType();

    /**
     * @return whether the editor may be hidden while the filter is shown
     */
    default boolean isEditorHideable() {
        return true;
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
    default JComponent createCustomEditor(Font font, Runnable onChange, Optional<Runnable> disposer) {
        return null;
    }
}
