/*
 * Groups the alternative symbols that are disabled for each object type, reading type and symbol
 * from the attributes of each alt-symbol start tag. In createImpl it passes each type's set to the
 * repository configuration. Unlike the default-symbols handler, repeated entries for one type
 * accumulate instead of replacing each other.
 */
package se.pelrabex.config.repository.xml;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import se.pelrabex.config.Preference;
import se.pelrabex.config.repository.RepositoryConfigurationImpl;
import se.pelrabex.config.xml.StackContentHandler;
import se.pelrabex.config.xml.StackContentHandlerHelper;

public class DisabledAltSymbolsHandler extends StackContentHandler {

    /**
     * Keyed by object type; each value holds every symbol disabled for that type, without
     * duplicates.
     */
    private Map<String, Set<String>> disabledAltSymbols = new HashMap<String, Set<String>>();

    public DisabledAltSymbolsHandler(StackContentHandlerHelper stackHelper) {
        super(stackHelper, RepositorySetting.DISABLED_ALT_SYMBOLS);
    }

    @Override
    public void startElement(String uri, String localName, String qName,
            Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        if (qName.equals(RepositorySetting.ALT_SYMBOL_ELEM.getCode())) {

            String symbolType = attributes.getValue(RepositorySetting.OBJECT_TYPE_ATTR.getCode());
            String altSymbol = attributes.getValue(RepositorySetting.ALT_SYMBOL_ATTR.getCode());

            // Example: two elements for the same type with symbols A and B. The first creates and
            // stores the set, the second reuses it, and the set ends as {A, B}.
            Set<String> set = disabledAltSymbols.get(symbolType);

            if (set == null) {
                set = new HashSet<String>();
                disabledAltSymbols.put(symbolType, set);
            }

            set.add(altSymbol);
        }
    }

    @Override
    public void createImpl(Preference parent) {

        RepositoryConfigurationImpl profile = (RepositoryConfigurationImpl) parent;

        for (Map.Entry<String, Set<String>> entry : disabledAltSymbols.entrySet()) {
            // The set built here is handed over directly; no copy is made in this method.
            profile.setDisabledAltSymbols(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public void fillImpl(Preference preference) {
    }

    @Override
    public StackContentHandler newInstance() {
        return new DisabledAltSymbolsHandler(stackHelper);
    }
}
