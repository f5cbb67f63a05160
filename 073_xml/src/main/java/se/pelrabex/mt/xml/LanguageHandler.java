/*
 * Callbacks for language-data entries: unmarked defaults and entries tagged with a language.
 */
package se.pelrabex.mt.xml;

import se.pelrabex.extensions.store.MTLanguage;

public interface LanguageHandler {
    void readDefaultLanguage(String entryType, String value);
    void readEntry(MTLanguage language, String entryType, String value);
}
