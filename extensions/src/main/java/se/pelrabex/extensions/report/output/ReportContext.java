package se.pelrabex.extensions.report.output;

import se.pelrabex.extensions.store.MTLanguage;

/**
 * What fields know about the report being written.
 */
public interface ReportContext {

    /**
     * @return the locale the report is written in, as a locale string
     */
    String getLocale();

    /**
     * @return the repository language of the given locale string
     */
    MTLanguage getLanguage(String locale);

    /**
     * @return the text of the given key in the report's locale
     */
    String getTranslation(String key);
}
