/*
 * Enumerates sort keys, including TITLE_OR_EMAIL as a single combined key.
 */
package se.pelrabex.mt.backend.ejb.beans;

public enum SortColumn {
    TITLE,
    OWNER,
    GROUP,
    LAST_MODIFIED,
    LAST_MODIFIED_BY,
    REVISION,
    EMAIL,
    TITLE_OR_EMAIL
}
