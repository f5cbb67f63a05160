package se.pelrabex.extensions.report;

import se.pelrabex.mt.rest.JsonData;

/**
 * Texts that reports use, added to the report's translations.
 */
public interface ReportTranslations {

    /**
     * @return the texts by translation key
     */
    JsonData getTranslations();
}
