package se.pelrabex.extensions.publish.custom.settings;

/**
 * A filter on the models included in a custom publication.
 */
public interface ConfigContentFilter {
}
