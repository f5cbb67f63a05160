/*
 * Fills an MTDocumentType from its XML element. The only nested block is language-data, handled by
 * a LanguageHandler that takes only title entries. history is the only simple child read, and
 * every other tag is ignored.
 */
package se.pelrabex.mt.xml;

import java.util.Map;

import se.pelrabex.extensions.store.MTDocumentType;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.xml.ElementInfo;
import se.pelrabex.extensions.xml.ReferenceResolver;
import se.pelrabex.extensions.xml.TypeResolver;

public class DocumentTypeReader extends AbstractEntityReader<MTDocumentType> {

    public DocumentTypeReader(MTStore store, Map<String, Object> hints, Map<String, MTLanguage> languageMap, ReferenceResolver referenceResolver, TypeResolver typeResolver) {
        super(store, hints, languageMap, referenceResolver, typeResolver);
    }

    @Override
    protected ElementInfo.EntityType getElementType() {
        return ElementInfo.EntityType.DOCUMENT_TYPE;
    }

    @Override
    public void peek(String tagName, Map<String, String> attributes) {
        if ("language-data".equals(tagName)) {
            push(createLanguageHandler(new LanguageHandler() {
                @Override
                public void readDefaultLanguage(String entryType, String value) {
                    // A default title is copied to every current store language, but only while
                    // the type's ID is 0. A type with a nonzero ID keeps its per-language titles.
                    if (getEntity().getID() == 0) {
                        for (MTLanguage language : getStore().getCurrentLanguages()) {
                            if ("title".equals(entryType)) {
                                getEntity().setTitle(language, value);
                            }
                        }
                    }
                }

                @Override
                public void readEntry(MTLanguage language, String entryType, String value) {
                    // Per-language entries other than title are ignored.
                    if ("title".equals(entryType)) {
                        getEntity().setTitle(language, value);
                    }
                }
            }));
        }
    }

    @Override
    public void read(String tagName, Map<String, String> attributes, String value) {
        if ("history".equals(tagName)) {
            getEntity().getHistory().update(value, false);
        }
    }
}
