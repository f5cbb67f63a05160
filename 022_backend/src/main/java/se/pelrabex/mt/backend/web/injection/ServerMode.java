/*
 * Run mode derived from devMode; only the literal "false" or an unbound value selects PRODUCTION.
 */
package se.pelrabex.mt.backend.web.injection;

public enum ServerMode {
    PRODUCTION,
    DEVELOPMENT
}
