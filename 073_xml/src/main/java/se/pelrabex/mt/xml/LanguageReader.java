/*
 * Fills an MTLanguage from flat child elements: title, icon-name mapped to a locale through
 * MTLocale.valueOf, and a default-language flag. No nested blocks are handled, so peek does
 * nothing.
 */
package se.pelrabex.mt.xml;

import java.util.Map;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLocale;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.xml.ElementInfo;
import se.pelrabex.extensions.xml.ReferenceResolver;
import se.pelrabex.extensions.xml.TypeResolver;

public class LanguageReader extends AbstractEntityReader<MTLanguage> {

    public LanguageReader(MTStore store, Map<String, Object> hints, Map<String, MTLanguage> languageMap, ReferenceResolver referenceResolver, TypeResolver typeResolver) {
        super(store, hints, languageMap, referenceResolver, typeResolver);
    }

    @Override
    protected ElementInfo.EntityType getElementType() {
        return ElementInfo.EntityType.LANGUAGE;
    }

    @Override
    public void peek(String tagName, Map<String, String> attributes) {
    }

    @Override
    public void read(String tagName, Map<String, String> attributes, String value) {
        switch (tagName) {
            case "title":
                getEntity().setTitle(value);
                break;
            case "icon-name":
                getEntity().setLocale(MTLocale.valueOf(value));
                break;
            case "default-language":
                // Only "true", ignoring case, marks the language as default. "false" or any other
                // value leaves the current default state as it is, since nothing here clears it.
                if (Boolean.TRUE.equals(Boolean.valueOf(value))) {
                    getEntity().setAsDefaultLanguage();
                }
                break;
            default:
                break;
        }
    }
}
