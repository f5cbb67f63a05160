/*
 * Reads the top, bottom, left and right margins as floats from child elements. In createImpl it
 * gives the parent a new Margin built from them. The parent must be a PaperLayout, not the
 * repository configuration used by the sibling handlers. Any side that is not present stays 0.
 */
package se.pelrabex.config.repository.xml;

import org.xml.sax.SAXException;

import se.pelrabex.config.Preference;
import se.pelrabex.config.repository.Margin;
import se.pelrabex.config.repository.PaperLayout;
import se.pelrabex.config.xml.StackContentHandler;
import se.pelrabex.config.xml.StackContentHandlerHelper;

public class MarginHandler extends StackContentHandler {

    private float top;

    private float bottom;

    private float left;

    private float right;

    public MarginHandler(StackContentHandlerHelper stackHelper) {
        super(stackHelper, RepositorySetting.MARGIN);
    }

    @Override
    public void fillImpl(Preference preference) {
    }

    @Override
    public StackContentHandler newInstance() {
        return new MarginHandler(stackHelper);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws
            SAXException {
        super.endElement(uri, localName, qName);
        if (qName.equals(RepositorySetting.TOP.getCode())) {
            // Float.parseFloat accepts forms such as "1.5" or "2e1" and ignores surrounding
            // whitespace; other text throws NumberFormatException.
            top = Float.parseFloat(getValue());
        } else if (qName.equals(RepositorySetting.BOTTOM.getCode())) {
            bottom = Float.parseFloat(getValue());
        } else if (qName.equals(RepositorySetting.LEFT.getCode())) {
            left = Float.parseFloat(getValue());
        } else if (qName.equals(RepositorySetting.RIGHT.getCode())) {
            right = Float.parseFloat(getValue());
        }
    }

    @Override
    public void createImpl(Preference parent) {

        PaperLayout paperLayout = (PaperLayout) parent;
        // The constructor takes top, bottom, left, right, in the same order as the fields.
        paperLayout.setMargin(new Margin(top, bottom, left, right));
    }
}
