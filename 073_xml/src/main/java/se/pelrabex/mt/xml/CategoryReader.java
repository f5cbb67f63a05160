/*
 * Fills the category entity held by the reader base class from XML. On a language-data start it
 * pushes a language handler that sets titles, either for one given language or, when the entity's
 * ID is 0, for every current store language; history text goes to the entity's history, and other
 * element names are ignored.
 */
package se.pelrabex.mt.xml;

import java.util.Map;

import se.pelrabex.extensions.store.MTCategory;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.xml.ElementInfo;
import se.pelrabex.extensions.xml.ReferenceResolver;
import se.pelrabex.extensions.xml.TypeResolver;

public class CategoryReader extends AbstractEntityReader<MTCategory> {

    public CategoryReader(MTStore store, Map<String, Object> hints,
            Map<String, MTLanguage> languageMap,
            ReferenceResolver referenceResolver, TypeResolver typeResolver) {
        super(store, hints, languageMap, referenceResolver, typeResolver);
    }

    @Override
    protected ElementInfo.EntityType getElementType() {
        return ElementInfo.EntityType.CATEGORY;
    }

    @Override
    public void peek(String localName, Map<String, String> attributes) {
        if ("language-data".equals(localName)) {
            push(createLanguageHandler(new LanguageHandler() {

                @Override
                public void readDefaultLanguage(String localName, String text) {
                    // if no id, then this is a brand new entity, so the
                    // default language value is applied to all current
                    // languages of the store
                    if (getEntity().getID() == 0) {
                        // Example: with three current store languages, one default title is set
                        // three times, once per language; for any local name other than title the
                        // loop runs but changes nothing.
                        for (MTLanguage language : getStore()
                                .getCurrentLanguages()) {
                            if ("title".equals(localName)) {
                                getEntity().setTitle(language, text);
                            }
                        }
                    }
                }

                @Override
                public void readEntry(MTLanguage language, String localName,
                        String text) {
                    // Only title entries are applied, and only to the language passed in; other
                    // local names are dropped.
                    if ("title".equals(localName)) {
                        getEntity().setTitle(language, text);
                    }
                }

            }));
        }

    }

    @Override
    public void read(String localName, Map<String, String> attributes,
            String text) {
        // The false flag goes to update unchanged; any element other than history is skipped here.
        if ("history".equals(localName)) {
            getEntity().getHistory().update(text, false);
        }
    }

}
