package se.pelrabex.mt.backend.dto.enums;

/**
 * Whether a repository accessor is a user or a group.
 */
public enum AccessorType {
    USER,
    GROUP
}
