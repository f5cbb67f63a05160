package se.pelrabex.mt.xml;

import java.util.Map;

import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.xml.ElementInfo;
import se.pelrabex.extensions.xml.ReferenceResolver;
import se.pelrabex.extensions.xml.TypeResolver;

/**
 * Fills a color scheme from its data. The title comes from the root's attribute, which the
 * importer applies, and the default flag is left to the importer, which takes it from the
 * archive's version entry.
 */
public class ColorSchemeReader extends AbstractEntityReader<MTColorScheme> {

    public ColorSchemeReader(MTStore store, Map<String, Object> hints, Map<String, MTLanguage> languageMap,
            ReferenceResolver referenceResolver, TypeResolver typeResolver) {
        super(store, hints, languageMap, referenceResolver, typeResolver);
    }

    @Override
    protected ElementInfo.EntityType getElementType() {
        return ElementInfo.EntityType.COLOR_SCHEME;
    }

    @Override
    public void peek(String tagName, Map<String, String> attributes) {
    }

    @Override
    public void read(String tagName, Map<String, String> attributes, String value) {
        if ("color-scheme-data".equals(tagName)) {
            getEntity().setColorSchemeData(value);
        }
    }
}
