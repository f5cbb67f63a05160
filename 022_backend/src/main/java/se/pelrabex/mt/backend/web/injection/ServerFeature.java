/*
 * Switches named in the comma-separated features setting; entries match constant names
 * case-insensitively.
 */
package se.pelrabex.mt.backend.web.injection;

public enum ServerFeature {
    DISABLE_AUTH
}
