package se.pelrabex.extensions.publish.custom.settings;

/**
 * Includes only models with one of the given statuses.
 */
public interface ConfigContentFilterStatuses extends ConfigContentFilter {

    void addStatus(String uuid);

    void setIncludeNoStatus(boolean b);
}
