package se.pelrabex.extensions.publish.custom.settings;

/**
 * Selects no content.
 */
public interface ConfigContentSelectionNone extends ConfigContentSelection {
}
