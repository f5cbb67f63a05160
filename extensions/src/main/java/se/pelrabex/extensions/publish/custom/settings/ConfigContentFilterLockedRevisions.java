package se.pelrabex.extensions.publish.custom.settings;

/**
 * Includes only locked revisions of models.
 */
public interface ConfigContentFilterLockedRevisions extends ConfigContentFilter {

    boolean isIncludeNonRevised();

    void setIncludeNonRevised(boolean includeNonRevised);
}
