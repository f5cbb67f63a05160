/*
 * Reads three boolean child elements of a color-profile section. On createImpl it applies them
 * together as the color-editing rights of the repository configuration. Each flag keeps its
 * default false when its element is absent.
 */
package se.pelrabex.config.repository.xml;

import org.xml.sax.SAXException;

import se.pelrabex.config.Preference;
import se.pelrabex.config.repository.RepositoryConfigurationImpl;
import se.pelrabex.config.xml.StackContentHandler;
import se.pelrabex.config.xml.StackContentHandlerHelper;

public class ColorProfileHandler extends StackContentHandler {

    /**
     * Set from element text with Boolean.parseBoolean, so "True" is true while "yes" or "1" is
     * false.
     */
    private boolean editable, createable, changeable;

    public ColorProfileHandler(StackContentHandlerHelper stackHelper) {
        super(stackHelper, RepositorySetting.COLOR_PROFILE);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws
            SAXException {
        super.endElement(uri, localName, qName);

        if (qName.equals(RepositorySetting.EDITABLE.getCode())) {
            editable = Boolean.parseBoolean(getValue());
        } else if (qName.equals(RepositorySetting.CREATEABLE.getCode())) {
            createable = Boolean.parseBoolean(getValue());
        } else if (qName.equals(RepositorySetting.CHANGEABLE.getCode())) {
            changeable = Boolean.parseBoolean(getValue());
        }
    }

    @Override
    public void createImpl(Preference parent) {

        RepositoryConfigurationImpl profile = (RepositoryConfigurationImpl) parent;
        // The arguments go in the order createable, editable, changeable, which differs from the
        // order the fields are declared in.
        profile.setColorEditing(createable, editable, changeable);
    }

    @Override
    public void fillImpl(Preference preference) {
    }

    @Override
    public StackContentHandler newInstance() {
        return new ColorProfileHandler(stackHelper);
    }
}
