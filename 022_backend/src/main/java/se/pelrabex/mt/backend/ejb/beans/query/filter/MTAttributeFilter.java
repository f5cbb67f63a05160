/*
 * Defines a filter on one attribute type. It reports its filter type, a serialised filter string,
 * a readable representation, whether it currently filters, and whether an attribute matches.
 * getEditorType tells which editing methods apply. The default custom-editor and key methods all
 * throw IllegalStateException, so an implementation overrides the group its editor type relies on.
 * ChecklistFilter, for example, returns SELECTED_KEYS and overrides the key methods. matchEmpty
 * defaults to false and isEditorHideable to true.
 */
package se.pelrabex.mt.backend.ejb.beans.query.filter;

import java.awt.Font;
import java.util.List;
import java.util.Optional;

import javax.swing.Icon;
import javax.swing.JComponent;

import se.pelrabex.mt.backend.web.db.entities.DescriptionTypeEntity;

public interface MTAttributeFilter {

    MTAttributeFilterType getFilterType();
    DescriptionTypeEntity getAttributeType();

    String getFilterString();
    String getFilterRepresentation();

    boolean isFiltering();

    boolean match(MTAttribute attr);
    default boolean matchEmpty() {
        return false;
    }

    FilterEditorType getEditorType();
    default JComponent createCustomEditor( Font defaultFont,
                                        Runnable changeCallback,
                                        Optional<Runnable> onCloseCallback ) {
        throw new IllegalStateException("Not implemented.");
    }
    default boolean isEditorHideable() { return true; }

    default List<Object> getAvailableKeys() {
        throw new IllegalStateException("Not implemented.");
    }
    default String getTitle( Object key ) {
        throw new IllegalStateException("Not implemented.");
    }
    default Icon getIcon( Object key ) {
        throw new IllegalStateException("Not implemented.");
    }
    default List<Object> getSelectedKeys() {
        throw new IllegalStateException("Not implemented.");
    }
    default void setSelectedKeys(List<Object> keys) {
        throw new IllegalStateException("Not implemented.");
    }

}
