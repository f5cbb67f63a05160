/*
 * Builds variables from the variable entries of an old export file. A Variable start makes a fresh
 * variable. Child elements then set its key, type, value and last-modified time, and the Variable
 * end adds it to the result. A language section pushes a handler that sets titles on the same
 * current variable.
 */
package se.pelrabex.mt.exp.converter;

import java.util.Date;
import java.util.Map;
import java.util.zip.ZipFile;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTVariable;

/**
 * Converts the "Variables" section of an old export file into variables, keyed by their key.
 */
public class VariableConverter extends AbstractConverter<MTVariable> {

    /**
     * The variable being built; replaced at each Variable start and added at its end.
     */
    private ConverterDataTypes.Variable variable;

    public VariableConverter(MTStore store, ZipFile bmtFile, Map<String, MTLanguage> languages, ConverterLookup lookup) {
        super(store, bmtFile, "Variables", languages, lookup);
    }

    @Override
    String getKey(MTVariable entity) {
        // Keyed by the text of the Key element rather than by a UUID.
        return entity.getKey();
    }

    @Override
    public void peek(String name, Map<String, String> attributes) {
        if ("VariableLanguages".equals(name)) {
            push(new LanguageHandler());
        } else if ("Variable".equals(name)) {
            // Replaced at each Variable start, so values from the previous variable do not carry
            // over.
            variable = new ConverterDataTypes.Variable(getLanguages());
        }
    }

    @Override
    public void read(String name, Map<String, String> attributes, String value) {
        if ("Key".equals(name)) {
            variable.setKey(value);
        } else if ("Type".equals(name)) {
            variable.setType(value);
        } else if ("Value".equals(name)) {
            variable.setValue(value);
        } else if ("LastModified".equals(name)) {
            // A decimal count of milliseconds since the epoch; for example, 1000 is one second
            // after it. Non-numeric text throws NumberFormatException.
            variable.setLastModified(new Date(Long.valueOf(value)));
        } else if ("Variable".equals(name)) {
            addToResult(variable);
        }
    }

    private class LanguageHandler implements Handler {

        @Override
        public String getRootElementName() {
            return "VariableLanguages";
        }

        @Override
        public void peek(String name, Map<String, String> attributes) {
        }

        @Override
        public void read(String name, Map<String, String> attributes, String value) {
            // A title is stored only when the language is known and a title attribute is present.
            if ("VariableLanguage".equals(name)) {
                // The language attribute is resolved through getLanguage. The title is written
                // into the variable created at the last Variable start.
                MTLanguage lang = getLanguage(attributes.get("language"));
                if (lang != null && attributes.containsKey("title")) {
                    variable.setTitle(lang, attributes.get("title"));
                }
            }
        }
    }
}
