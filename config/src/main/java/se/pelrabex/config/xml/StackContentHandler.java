package se.pelrabex.config.xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import se.pelrabex.config.ImplConstructor;
import se.pelrabex.config.Preference;
import se.pelrabex.config.PreferenceContainer;
import se.pelrabex.config.Setting;

/**
 * Handles the content of one element, named by its setting's code. A parent pushes it on the
 * helper's stack when the element starts; it pops itself when the element ends. The text of the
 * element that ended last is available from getValue, also to subclasses that do not pass their
 * start tags on.
 */
public abstract class StackContentHandler extends DefaultHandler implements ImplConstructor {

    protected StackContentHandlerHelper stackHelper;
    protected Setting setting;

    private final StringBuilder value = new StringBuilder();
    private String lastValue = "";
    private int nested;

    public StackContentHandler(StackContentHandlerHelper stackHelper, Setting setting) {
        this.stackHelper = stackHelper;
        this.setting = setting;
    }

    public Setting getSetting() {
        return setting;
    }

    /**
     * The text of the element that ended last.
     */
    public String getValue() {
        return lastValue;
    }

    /**
     * The attributes of this handler's own element, given before it is pushed.
     */
    public void setAttributes(Attributes attributes) {
    }

    public abstract StackContentHandler newInstance();

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {
        value.setLength(0);
        if (qName.equals(setting.getCode())) {
            nested++;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // White space between elements is dropped once text follows it.
        if (value.toString().isBlank()) {
            value.setLength(0);
        }
        value.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        lastValue = value.toString();
        value.setLength(0);
        if (qName.equals(setting.getCode())) {
            if (nested == 0) {
                stackHelper.pop();
            } else {
                nested--;
            }
        }
    }

    /**
     * Fills the parent's preference of this handler's setting.
     */
    @Override
    @SuppressWarnings("rawtypes")
    public void createImpl(Preference parent) {
        fillImpl(((PreferenceContainer) parent).getSetting(setting));
    }
}
