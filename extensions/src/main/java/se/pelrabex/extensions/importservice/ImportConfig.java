package se.pelrabex.extensions.importservice;

/**
 * The settings of one run of an {@link ImportService}; each service defines its own.
 */
public interface ImportConfig {
}
