/*
 * Records frame sizes per symbol type. The type comes from each frame start tag, and width, height
 * and a size-can-change flag come from child element text. A SymbolSize snapshot is made when the
 * frame element closes. createImpl then copies each snapshot onto the SymbolSize the repository
 * configuration already holds for that type instead of adding new objects.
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

class FrameSizesHandler extends StackContentHandler {

    private List<SymbolSize> tempSizes = new ArrayList<SymbolSize>();

    private String symbolType;

    /**
     * Working values for the frame being read. They are not cleared when a frame starts, so a
     * frame with no width element takes the previous frame's width.
     */
    private int w, h;

    /**
     * The size-can-change flag, parsed with Boolean.parseBoolean, so only "true" in any case sets
     * it.
     */
    private boolean c;

    public FrameSizesHandler(StackContentHandlerHelper stackHelper) {
        super(stackHelper, RepositorySetting.FRAME_SIZES);
    }

    @Override
    public void startElement(String uri, String localName, String qName,
            Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        if (qName.equals(RepositorySetting.FRAME_ELEM.getCode())) {
            // The type attribute is read from the start tag because the snapshot is only built
            // when the closing tag arrives.
            symbolType = attributes.getValue(RepositorySetting.TYPE_ATTR.getCode());
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws
            SAXException {
        super.endElement(uri, localName, qName);
        if (qName.equals(RepositorySetting.WIDTH.getCode())) {
            w = Integer.parseInt(getValue());
        } else if (qName.equals(RepositorySetting.HEIGHT.getCode())) {
            h = Integer.parseInt(getValue());
        } else if (qName.equals(RepositorySetting.SIZE_CAN_CHANGE.getCode())) {
            c = Boolean.parseBoolean(getValue());
        } else if (qName.equals(RepositorySetting.FRAME_ELEM.getCode())) {

            // A frame's closing tag follows its children, so w, h and c already hold this frame's
            // values. For example, width 80 and height 40 give SymbolSize(type, 80, 40, c).
            tempSizes.add(new SymbolSize(symbolType, w, h, c));
        }
    }

    @Override
    public void createImpl(Preference parent) {

        RepositoryConfigurationImpl profile = (RepositoryConfigurationImpl) parent;
        for (SymbolSize tmp : tempSizes) {
            // Looks up the existing size by symbol type and changes it in place; the snapshot
            // objects themselves are not stored.
            SymbolSize size = profile.getFrameSize(tmp.getSymbol());

            size.setEditable(tmp.isEditable());
            size.setWidth(tmp.getWidth());
            size.setHeight(tmp.getHeight());
        }
    }

    @Override
    public void fillImpl(Preference preference) {
    }

    @Override
    public StackContentHandler newInstance() {
        return new FrameSizesHandler(stackHelper);
    }
}
