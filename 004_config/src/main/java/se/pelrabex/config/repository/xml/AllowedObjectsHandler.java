/*
 * Gathers object-type values in an object-types section and stores them on the repository
 * configuration. Whether the opening element named a model type decides where they go: with no
 * model type they become the global object-type rule, otherwise a rule for that single model. The
 * inclusive flag and model type come from setAttributes, and the values come from endElement.
 */
package se.pelrabex.config.repository.xml;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import se.pelrabex.config.Preference;
import se.pelrabex.config.repository.ModelObjectTypes;
import se.pelrabex.config.repository.RepositoryConfigurationImpl;
import se.pelrabex.config.xml.StackContentHandler;
import se.pelrabex.config.xml.StackContentHandlerHelper;

class AllowedObjectsHandler extends StackContentHandler {

    private String modelType;

    private boolean inclusive;

    /**
     * A list, unlike the sets in the model and relation handlers, so duplicates and document order
     * are kept.
     */
    private List<String> objectTypes = new ArrayList<String>();

    public AllowedObjectsHandler(StackContentHandlerHelper stackHelper) {
        super(stackHelper, RepositorySetting.OBJECT_TYPES);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws
            SAXException {
        super.endElement(uri, localName, qName);
        if (qName.equals(RepositorySetting.OBJECT_TYPE.getCode())) {
            objectTypes.add(getValue());
        }
    }

    @Override
    public void createImpl(Preference parent) {

        RepositoryConfigurationImpl repoProfile = (RepositoryConfigurationImpl) parent;

        // A null model type selects the global setter. A named model, for example one given by a
        // model-type attribute, is wrapped in a ModelObjectTypes entry and added next to the
        // entries for other models.
        if (modelType == null) {
            repoProfile.setObjectTypes(objectTypes, inclusive);
        } else {
            ModelObjectTypes types = new ModelObjectTypes(modelType, objectTypes, inclusive);
            repoProfile.addObjectTypesPerModel(types);
        }
    }

    @Override
    public void fillImpl(Preference preference) {
    }

    @Override
    public void setAttributes(Attributes attributes) {
        // Only "true", ignoring case, makes the rule inclusive; an absent attribute gives false.
        inclusive = new Boolean(attributes.getValue(RepositorySetting.INCLUSIVE_ATTR.getCode()));
        // Null when the attribute is absent, which picks the global branch in createImpl.
        modelType = attributes.getValue(RepositorySetting.MODEL_TYPE.getCode());
    }

    @Override
    public StackContentHandler newInstance() {
        return new AllowedObjectsHandler(stackHelper);
    }
}
