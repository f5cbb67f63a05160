/*
 * Reads the symbol entries of a symbolsizes element and applies their width, height and canchange
 * values to the symbol sizes already held by the repository configuration. Element text is
 * converted at each closing tag, and a closing symbol tag records a SymbolSize from the values
 * gathered so far. createImpl then copies each recorded value onto the matching configured size.
 */
package se.pelrabex.config.repository.xml;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import se.pelrabex.config.Preference;
import se.pelrabex.config.repository.RepositoryConfigurationImpl;
import se.pelrabex.config.repository.SymbolSize;
import se.pelrabex.config.xml.StackContentHandler;
import se.pelrabex.config.xml.StackContentHandlerHelper;

class SymbolSizesHandler extends StackContentHandler {

    private List<SymbolSize> tempSizes = new ArrayList<SymbolSize>();
    
    /**
     * Values gathered for the current symbol; they are not reset between symbols, so a symbol
     * without a width element reuses the previous symbol's width, or 0 for the first symbol.
     */
    private String symbolType;
    private int width, height;
    private boolean editable;

    public SymbolSizesHandler(StackContentHandlerHelper stackHelper) {
        super(stackHelper, RepositorySetting.SYMBOL_SIZES);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        if (qName.equals(RepositorySetting.SYMBOL_ELEM.getCode())) {
            symbolType = attributes.getValue(RepositorySetting.TYPE_ATTR.getCode());
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        if (qName.equals(RepositorySetting.WIDTH.getCode())) {
            // The text from getValue() must be a decimal integer; other text makes
            // Integer.parseInt throw NumberFormatException, which ends the parse.
            width = Integer.parseInt(getValue());
        } else if (qName.equals(RepositorySetting.HEIGHT.getCode())) {
            height = Integer.parseInt(getValue());
        } else if (qName.equals(RepositorySetting.SIZE_CAN_CHANGE.getCode())) {
            // Boolean.parseBoolean gives true only for "true" in any letter case; any other text
            // gives false.
            editable = Boolean.parseBoolean(getValue());
        } else if (qName.equals(RepositorySetting.SYMBOL_ELEM.getCode())) {
            tempSizes.add(new SymbolSize(symbolType, width, height, editable));
        }
    }

    @Override
    public void createImpl(Preference parent) {
        RepositoryConfigurationImpl profile = (RepositoryConfigurationImpl) parent;
        for (SymbolSize tmp : tempSizes) {
            // The parsed objects only carry values: each one is looked up by its symbol type, and
            // its fields are written onto the configuration's own SymbolSize instance.
            SymbolSize size = profile.getSymbolSize(tmp.getSymbol());
            size.setEditable(tmp.isEditable());
            size.setWidth(tmp.getWidth());
            size.setHeight(tmp.getHeight());
        }
    }

    @Override
    public void fillImpl(Preference preference) {
        // nothing to do
    }

    @Override
    public StackContentHandler newInstance() {
        return new SymbolSizesHandler(stackHelper);
    }
}
