package se.pelrabex.mt.backend.dto;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.Locale;

/**
 * The workflow states of a model version, as stored and as exchanged in JSON.
 */
public enum MtbWorkflowState {
    NEW,
    DRAFT,
    EDITABLE,
    UNDER_REVIEW,
    UNDER_APPROVAL,
    UNDER_REVISION,
    APPROVED,
    ARCHIVED;

    /**
     * The state of a name in any letter case; null for null.
     *
     * @throws IllegalArgumentException when the name is no state
     */
    @JsonCreator
    public static MtbWorkflowState fromJson(String value) {
        if (value == null) {
            return null;
        }
        return valueOf(value.trim().toUpperCase(Locale.ROOT));
    }
}
