package se.pelrabex.extensions.configuration;

import java.io.File;

import se.pelrabex.extensions.store.MTLocale;

/**
 * The settings of the application that the store reads.
 */
public interface ApplicationSettings {

    /**
     * @return the colour profile new repositories start with, or null
     */
    File getDefaultColorProfile();

    /**
     * @return whether labels use a font covering all scripts
     */
    boolean isInternationalFont();

    /**
     * @return the name of the application's language, given to the first language of new
     * repositories
     */
    String getApplicationLanguageName();

    MTLocale getApplicationLocale();
}
