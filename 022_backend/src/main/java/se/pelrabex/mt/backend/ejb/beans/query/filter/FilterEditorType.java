/*
 * Lists the editor kinds a filter can report through getEditorType.
 */
package se.pelrabex.mt.backend.ejb.beans.query.filter;

public enum FilterEditorType {
    SELECTED_KEYS, CUSTOM, NONE;
}
