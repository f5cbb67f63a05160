package se.pelrabex.config.application.xml;

import org.xml.sax.SAXException;

import se.pelrabex.config.Setting;
import se.pelrabex.config.xml.StackContentHandler;
import se.pelrabex.config.xml.StackContentHandlerHelper;

/**
 * A value element: its text, once the element has ended, is the default value.
 */
abstract class DefaultValueHandler extends StackContentHandler {

    /**
     * Null until the element has ended.
     */
    protected String defaultValue;

    DefaultValueHandler(StackContentHandlerHelper stackHelper, Setting setting) {
        super(stackHelper, setting);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        if (qName.equals(setting.getCode())) {
            defaultValue = getValue();
        }
    }
}
