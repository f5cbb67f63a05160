/*
 * Collects the default relation and the allowed relations listed under a TO element, then merges
 * them into a ToRecommendation when createImpl runs. The recommendation is not touched before
 * that.
 */
package se.pelrabex.config.repository.xml;

import java.util.HashSet;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import se.pelrabex.config.Preference;
import se.pelrabex.config.repository.ToRecommendation;
import se.pelrabex.config.xml.StackContentHandler;
import se.pelrabex.config.xml.StackContentHandlerHelper;

public class RelationCollectorHandler extends StackContentHandler {
    private String defaultRelation;
    /**
     * As a HashSet it adds a relation listed twice only once, and createImpl adds relations in no
     * particular order rather than document order.
     */
    private Set<String> relations;
    
    public RelationCollectorHandler(StackContentHandlerHelper stackHelper) {
        super(stackHelper, RepositorySetting.TO);
        relations = new HashSet<String>();
    }

    @Override
    public void startElement(String uri, String localName, String qName,
            Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        if (qName.equals(RepositorySetting.DEFAULT.getCode())) {
            defaultRelation = attributes.getValue(RepositorySetting.TYPE_ATTR.getCode());
        } else if (qName.equals(RepositorySetting.RELATION.getCode())) {
            relations.add(attributes.getValue(RepositorySetting.TYPE_ATTR.getCode()));
        }
    }

    @Override
    public void createImpl(Preference parent) {
        ToRecommendation toRec = (ToRecommendation) parent;
        for (String relation : relations) {
            toRec.addAllowedRelation(relation);
        }
        
        // An existing default is kept: with default a already set, collected default b and
        // relations {c}, the result keeps default a and gains c and b as allowed relations.
        if (toRec.getDefaultRelation() == null) {
            toRec.setDefaultRelation(defaultRelation);
        } else {
            toRec.addAllowedRelation(defaultRelation);
        }
    }

    @Override
    public void fillImpl(Preference preference) {
    }

    @Override
    public StackContentHandler newInstance() {
        return new RelationCollectorHandler(stackHelper);
    }
}
