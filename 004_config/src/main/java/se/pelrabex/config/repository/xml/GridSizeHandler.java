/*
 * Parses the grid-size element's text as an integer and, in createImpl, sets it as the grid size
 * of the repository configuration. Without the element, the size stays 0.
 */
package se.pelrabex.config.repository.xml;

import org.xml.sax.SAXException;

import se.pelrabex.config.Preference;
import se.pelrabex.config.repository.RepositoryConfigurationImpl;
import se.pelrabex.config.xml.StackContentHandler;
import se.pelrabex.config.xml.StackContentHandlerHelper;

class GridSizeHandler extends StackContentHandler {

    private int size;

    public GridSizeHandler(StackContentHandlerHelper stackHelper) {
        super(stackHelper, RepositorySetting.GRID_SIZE);
    }


    @Override
    public void endElement(String uri, String localName, String qName) throws
            SAXException {
        super.endElement(uri, localName, qName);

        // Matches the handler's own setting code, so the value comes from the section element's
        // own text, not from a child element.
        if (qName.equals(setting.getCode())) {
            // Non-numeric text, such as "10px", makes parseInt throw NumberFormatException.
            size = Integer.parseInt(getValue());
        }
    }

    @Override
    public void createImpl(Preference parent) {

        RepositoryConfigurationImpl profile = (RepositoryConfigurationImpl) parent;
        profile.setGridSize(size);
    }

    @Override
    public void fillImpl(Preference preference) {
    }

    @Override
    public StackContentHandler newInstance() {
        return new GridSizeHandler(stackHelper);
    }
}
