package se.pelrabex.extensions.publish.custom.settings;

/**
 * Includes only models with one of the given categories.
 */
public interface ConfigContentFilterCategories extends ConfigContentFilter {

    void addCategory(String uuid);

    void setIncludeNoCategory(boolean b);
}
