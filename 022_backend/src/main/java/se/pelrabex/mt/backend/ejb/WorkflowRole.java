/*
 * Parses role names case-insensitively after trimming; null is rejected up front, and valueOf
 * throws for any unknown name.
 */
package se.pelrabex.mt.backend.ejb;

import java.util.Locale;

public enum WorkflowRole {
    MAINTAINER,
    REVIEWER,
    APPROVER;

    public static WorkflowRole fromValue(final String value) {
        if (value == null) {
            throw new IllegalArgumentException("Workflow role cannot be null.");
        }
        return valueOf(value.trim().toUpperCase(Locale.ROOT));
    }
}
