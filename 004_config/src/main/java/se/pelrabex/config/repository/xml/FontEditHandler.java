/*
 * Reads a font-editing section. The label rule comes from an attribute of the labels start tag,
 * and the document rule, description rule, default label font and default size come from element
 * text. In createImpl these are stored on the repository configuration through two setters. Fields
 * keep their defaults (false, null, 0) for elements that never appear.
 */
package se.pelrabex.config.repository.xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import se.pelrabex.config.Preference;
import se.pelrabex.config.repository.RepositoryConfigurationImpl;
import se.pelrabex.config.xml.StackContentHandler;
import se.pelrabex.config.xml.StackContentHandlerHelper;

class FontEditHandler extends StackContentHandler {

    /**
     * labelRule compares with "true", while docRule and descRule need the text "on"; "ON" or
     * "true" turns those two off.
     */
    private boolean labelRule, docRule, descRule;

    private String defaultFont;

    private int defaultFontSize;

    public FontEditHandler(StackContentHandlerHelper stackHelper) {
        super(stackHelper, RepositorySetting.FONT_EDITING);
    }

    @Override
    public void startElement(String uri, String localName, String qName,
            Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);

        if (qName.equals(RepositorySetting.LABELS.getCode())) {
            String editable = attributes.getValue(RepositorySetting.EDITABLE.getCode());
            // An exact, case-sensitive match, so "True" yields false.
            labelRule = editable.equals("true");
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws
            SAXException {
        super.endElement(uri, localName, qName);

        if (qName.equals(RepositorySetting.DOCUMENTS.getCode())) {
            docRule = getValue().equals("on");
        } else if (qName.equals(RepositorySetting.DESCRIPTIONS.getCode())) {
            descRule = getValue().equals("on");
        } else if (qName.equals(RepositorySetting.LABEL_DEFAULT_FONT.getCode())) {
            defaultFont = getValue();
        } else if (qName.equals(RepositorySetting.DEFAULT_FONT_SIZE.getCode())) {
            // Integer.parseInt throws NumberFormatException on text such as "12.5" or empty text,
            // and the exception propagates out of endElement.
            defaultFontSize = Integer.parseInt(getValue());
        }
    }

    @Override
    public void createImpl(Preference parent) {

        RepositoryConfigurationImpl profile = (RepositoryConfigurationImpl) parent;
        profile.setFontEditing(labelRule, defaultFont, docRule, descRule);
        // The size is set through its own setter; with no size element it is 0.
        profile.setDefaultFontSize(defaultFontSize);
    }

    @Override
    public void fillImpl(Preference preference) {
    }

    @Override
    public StackContentHandler newInstance() {
        return new FontEditHandler(stackHelper);
    }
}
