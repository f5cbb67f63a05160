/*
 * Builds a map from object type to its default alternative symbol, reading both from the
 * attributes of each alt-symbol start tag in the section. It then writes every pair to the
 * repository configuration in createImpl. Element text is not used; only start-tag attributes are
 * read.
 */
package se.pelrabex.config.repository.xml;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import se.pelrabex.config.Preference;
import se.pelrabex.config.repository.RepositoryConfigurationImpl;
import se.pelrabex.config.xml.StackContentHandler;
import se.pelrabex.config.xml.StackContentHandlerHelper;

public class DefaultAltSymbolsHandler extends StackContentHandler {

    /**
     * Holds one symbol per object type: a later element for the same type replaces the earlier
     * one.
     */
    private Map<String,String> defaultAltSymbols = new HashMap<String,String>();

    public DefaultAltSymbolsHandler(StackContentHandlerHelper stackHelper) {
        super(stackHelper, RepositorySetting.DEFAULT_ALT_SYMBOLS);
    }

    @Override
    public void startElement(String uri, String localName, String qName,
            Attributes attributes) throws SAXException {
        // The inherited start handling runs first, before this handler looks at the tag.
        super.startElement(uri, localName, qName, attributes);
        if (qName.equals(RepositorySetting.ALT_SYMBOL_ELEM.getCode())) {

            String symbolType = attributes.getValue(RepositorySetting.OBJECT_TYPE_ATTR.getCode());
            String altSymbol = attributes.getValue(RepositorySetting.ALT_SYMBOL_ATTR.getCode());

            // A missing attribute yields null as key or value; HashMap accepts both, and they
            // reach the setter as they are.
            defaultAltSymbols.put(symbolType, altSymbol);
        }
    }

    @Override
    public void createImpl(Preference parent) {

        RepositoryConfigurationImpl profile = (RepositoryConfigurationImpl) parent;

        // Map iteration order is unspecified, so the setters are called in no fixed order.
        for (Map.Entry<String, String> entry : defaultAltSymbols.entrySet()) {
            profile.setDefaultAltSymbol(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public void fillImpl(Preference preference) {
    }

    @Override
    public StackContentHandler newInstance() {
        return new DefaultAltSymbolsHandler(stackHelper);
    }
}
