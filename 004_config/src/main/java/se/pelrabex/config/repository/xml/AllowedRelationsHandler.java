/*
 * Collects relation-type element values in a relation-types section. On createImpl it passes the
 * distinct values and the inclusive flag from the opening element to the repository
 * configuration's relation-type setter. It works the same way as the model-types handler and
 * differs only in the setting codes and the setter it calls.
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

class AllowedRelationsHandler extends StackContentHandler {

    /**
     * A relation type that appears more than once is kept as one entry here.
     */
    private Set<String> relationTypes = new HashSet<String>();

    private boolean inclusive;

    public AllowedRelationsHandler(StackContentHandlerHelper stackHelper) {
        super(stackHelper, RepositorySetting.RELATION_TYPES);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws
            SAXException {
        super.endElement(uri, localName, qName);
        if (qName.equals(RepositorySetting.RELATION_TYPE.getCode())) {
            relationTypes.add(getValue());
        }
    }

    @Override
    public void createImpl(Preference parent) {

        RepositoryConfigurationImpl repoProfile = (RepositoryConfigurationImpl) parent;
        List<String> typesList = new ArrayList<String>();

        // The HashSet's iteration order decides the list order, not the document.
        for (String allow : relationTypes) {
            typesList.add(allow);
        }

        repoProfile.setRelationTypes(typesList, inclusive);
    }

    @Override
    public void fillImpl(Preference preference) {
    }

    @Override
    public void setAttributes(Attributes attributes) {
        // Only an attribute value of "true", ignoring case, makes the rule inclusive; an absent
        // attribute means false.
        inclusive = new Boolean(attributes.getValue(RepositorySetting.INCLUSIVE_ATTR.getCode()));
    }

    @Override
    public StackContentHandler newInstance() {
        return new AllowedRelationsHandler(stackHelper);
    }
}
