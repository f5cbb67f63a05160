/*
 * Holds translation strings as JSON grouped by locale, with a "defaultLocale" entry naming the
 * fallback locale. A lookup tries the chosen locale's section first and then the default section;
 * both sections are picked at construction. addTranslations merges further JSON of the same shape
 * into the held data.
 */
package se.pelrabex.mt.report;

import java.util.Scanner;

import org.json.simple.parser.ParseException;

import se.pelrabex.mt.rest.JsonData;

public class ReportGeneratorTranslations {
    
    private final JsonData allTranslations;
    private final JsonData localeTranslations;
    private final JsonData defaultTranslations;
    
    public static ReportGeneratorTranslations fromResource(
            String resource, String locale) throws ParseException {
        String json;
        try (Scanner scanner = new Scanner(
            ReportGeneratorTranslations.class.getResourceAsStream(resource),
            "UTF-8")) {
            // The "\A" delimiter matches only the start of input, so next() returns the whole
            // resource as one string.
            json = scanner.useDelimiter("\\A").next();
        }
        return new ReportGeneratorTranslations(
            new JsonData(json), locale);
    }
    
    public ReportGeneratorTranslations(JsonData translations, String locale) {
        allTranslations = translations;
        // Either section is null when the JSON lacks it; getTranslation checks both before use.
        localeTranslations = translations.object(locale);
        defaultTranslations = translations.object(
            translations.getString("defaultLocale"));
    }

    /**
     * Under the "defaultLocale" key, the entries of the incoming data's own default locale are
     * merged into this instance's default section. Every other key is merged into the same-named
     * locale section, which is created when absent.
     */
    public void addTranslations(JsonData newTranslations) {
        newTranslations.keySet().forEach((key) -> {
            if ("defaultLocale".equals(key)) {
                String defaultLocale = newTranslations.getString("defaultLocale");
                putAll(newTranslations.object(defaultLocale), defaultTranslations);
            }
            else {
                JsonData existingData = allTranslations.object((String)key);
                if (existingData == null) {
                    existingData = new JsonData();
                    allTranslations.put(key, existingData);
                }
                putAll(newTranslations.object((String)key), existingData);
            }
        });        
    }
    
    /**
     * Returns null when neither section has the key.
     */
    public String getTranslation(String key) {
        String s = null;
        if (localeTranslations != null) {
            s = localeTranslations.getString(key);
        }
        if (s == null && defaultTranslations != null) {
            s = defaultTranslations.getString(key);
        }
        return s;
    }

    private void putAll(JsonData source, JsonData target) {
        // Nothing is merged when either side is missing.
        if (source != null && target != null) {
            target.putAll(source);
        }
    }

    
}
