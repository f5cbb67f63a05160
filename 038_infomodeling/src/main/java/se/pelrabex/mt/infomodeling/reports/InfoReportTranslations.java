/*
 * Loads the report translations once, when an instance is built, by reading the classpath resource
 * translations.json as UTF-8 text and parsing it into JsonData, which getTranslations then hands
 * back unchanged.
 */
package se.pelrabex.mt.infomodeling.reports;

import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.parser.ParseException;

import se.pelrabex.extensions.report.ReportTranslations;
import se.pelrabex.mt.rest.JsonData;

public class InfoReportTranslations implements ReportTranslations {

    private final JsonData translations = parseTranslations();

    @Override
    public JsonData getTranslations() {
        return translations;
    }

    private JsonData parseTranslations() {
        try (Scanner scanner = new Scanner(
                getClass().getResourceAsStream("/translations.json"), "UTF-8")) {
            // The \\A delimiter matches only at the start of input, so next() returns the whole
            // resource as a single token.
            String json = scanner.useDelimiter("\\A").next();
            return new JsonData(json);
        } catch (ParseException ex) {
            // A parse failure is logged and replaced by an empty JsonData.
            Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
            return new JsonData();
        }
    }
}
