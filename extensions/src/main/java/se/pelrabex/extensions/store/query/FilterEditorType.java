package se.pelrabex.extensions.store.query;

/**
 * How a filter is edited: not at all, by selecting among offered keys, or by an editor of its
 * own.
 */
public enum FilterEditorType {
    NONE,
    SELECTED_KEYS,
    CUSTOM
}
