/*
 * Writes relation recommendations straight into a RepositoryConfigurationImpl as start tags stream
 * by, so createImpl and fillImpl have nothing left to do. A FROM element sets the source object
 * type. A TO element fetches the recommendation for that source and target from the configuration
 * and clears it, and the DEFAULT, RELATION and NO_RELATION elements after it edit that
 * recommendation. Element order therefore matters: each TO needs an earlier FROM, and each
 * DEFAULT, RELATION or NO_RELATION needs an earlier TO.
 */
package se.pelrabex.config.repository.xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import se.pelrabex.config.Preference;
import se.pelrabex.config.repository.RepositoryConfigurationImpl;
import se.pelrabex.config.repository.ToRecommendation;
import se.pelrabex.config.xml.StackContentHandler;
import se.pelrabex.config.xml.StackContentHandlerHelper;

public class RecommendationsHandler extends StackContentHandler {
    private RepositoryConfigurationImpl config;
    /**
     * currentFrom and currentToRec carry state from one start tag to the next, and each new FROM
     * or TO replaces them.
     */
    private String currentFrom;
    private ToRecommendation currentToRec;
    
    public RecommendationsHandler(
            StackContentHandlerHelper stackHelper, RepositoryConfigurationImpl config) {
        super(stackHelper, RepositorySetting.RELATION_RECOMMENDATIONS);
        this.config = config;
    }

    @Override
    public void startElement(String uri, String localName, String qName,
            Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        
        if (qName.equals(RepositorySetting.FROM.getCode())) {
            currentFrom = attributes.getValue(RepositorySetting.OBJECT_TYPE_ATTR.getCode());
        } else if (qName.equals(RepositorySetting.TO.getCode())) {
            String to = attributes.getValue(RepositorySetting.OBJECT_TYPE_ATTR.getCode());
            currentToRec = config.getRecommendations().getRecommendation(currentFrom, to);
            // Clearing here means the entries that follow in the document replace what this
            // recommendation held before, rather than adding to it.
            currentToRec.clear();
        } else if (qName.equals(RepositorySetting.DEFAULT.getCode())) {
            String defaultRelation = attributes.getValue(RepositorySetting.TYPE_ATTR.getCode());
            currentToRec.setDefaultRelation(defaultRelation);
        } else if (qName.equals(RepositorySetting.RELATION.getCode())) {
            String relation = attributes.getValue(RepositorySetting.TYPE_ATTR.getCode());
            currentToRec.addAllowedRelation(relation);
        } else if (qName.equals(RepositorySetting.NO_RELATION.getCode())) {
            // NO_RELATION applies the same clear call to the current recommendation that its TO
            // already did.
            currentToRec.clear();
        }
    }
    
    @Override
    public void createImpl(Preference parent) {
    }

    @Override
    public void fillImpl(Preference preference) {
    }

    @Override
    public StackContentHandler newInstance() {
        return new RecommendationsHandler(stackHelper, config);
    }

    @Override
    public void setAttributes(Attributes attributes) {
        // Boolean.valueOf gives true only for "true" in any letter case, so forced="TRUE" yields
        // true and a missing attribute yields false.
        boolean forced = Boolean.valueOf(attributes.getValue(
                RepositorySetting.FORCED_ATTR.getCode()));
        config.getRecommendations().setForced(forced);
    }
}
