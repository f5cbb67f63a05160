/*
 * Collects the text of each model-type child element in a model-types section. On createImpl it
 * hands the distinct values to the repository configuration, together with an inclusive flag read
 * from the opening element's attributes. The calls run in order: setAttributes, then endElement
 * for each closing tag, then createImpl with the configuration as parent.
 */
package se.pelrabex.config.repository.xml;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import se.pelrabex.config.Preference;
import se.pelrabex.config.repository.RepositoryConfigurationImpl;
import se.pelrabex.config.xml.StackContentHandler;
import se.pelrabex.config.xml.StackContentHandlerHelper;

class AllowedModelsHandler extends StackContentHandler {

    /**
     * A set, so a model type listed twice is passed on once.
     */
    private Set<String> modelTypes = new HashSet<String>();

    private boolean inclusive;

    AllowedModelsHandler(StackContentHandlerHelper helper) {
        super(helper, RepositorySetting.MODEL_TYPES);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws
            SAXException {
        // The inherited handling runs before getValue() is read for the element that just closed.
        super.endElement(uri, localName, qName);

        if (qName.equals(RepositorySetting.MODEL_TYPE.getCode())) {
            modelTypes.add(getValue());
        }
    }

    @Override
    public void createImpl(Preference parent) {

        RepositoryConfigurationImpl repoProfile = (RepositoryConfigurationImpl) parent;
        List<String> typesList = new ArrayList<String>();

        // Copied out of a HashSet, so the list order does not follow the order in the document.
        for (String allow : modelTypes) {
            typesList.add(allow);
        }

        repoProfile.setModelTypes(typesList, inclusive);
    }

    @Override
    public void fillImpl(Preference preference) {
    }

    @Override
    public void setAttributes(Attributes attributes) {

        // new Boolean(String) is true only for "true" in any letter case; a missing attribute
        // gives null and so false.
        inclusive = new Boolean(attributes.getValue(RepositorySetting.INCLUSIVE_ATTR.getCode()));
    }

    @Override
    public StackContentHandler newInstance() {
        return new AllowedModelsHandler(stackHelper);
    }
}
