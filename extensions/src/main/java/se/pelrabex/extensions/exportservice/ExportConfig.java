package se.pelrabex.extensions.exportservice;

/**
 * The settings of one run of an {@link ExportService}; each service defines its own.
 */
public interface ExportConfig {
}
