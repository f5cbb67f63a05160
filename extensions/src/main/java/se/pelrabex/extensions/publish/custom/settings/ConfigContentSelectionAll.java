package se.pelrabex.extensions.publish.custom.settings;

/**
 * Selects all content.
 */
public interface ConfigContentSelectionAll extends ConfigContentSelection {
}
