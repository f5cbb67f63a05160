/*
 * Collects the swimlane definitions nested in a swimlanes element and hands them to the repository
 * configuration. Each swimlane element starts a new SwimlaneSetting, and each swimlanerelation
 * element read after it adds a SwimlaneRelation to that most recent swimlane. The editable flag
 * comes from the opening swimlanes tag through setAttributes, and createImpl later stores both the
 * list and the flag on the parent configuration.
 */
package se.pelrabex.config.repository.xml;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import se.pelrabex.config.Preference;
import se.pelrabex.config.repository.ISwimlaneSetting;
import se.pelrabex.config.repository.RepositoryConfigurationImpl;
import se.pelrabex.config.repository.SwimlaneRelation;
import se.pelrabex.config.repository.SwimlaneSetting;
import se.pelrabex.config.xml.StackContentHandler;
import se.pelrabex.config.xml.StackContentHandlerHelper;

public class SwimlanesHandler extends StackContentHandler {
    /**
     * Swimlanes in document order; this same list object is passed to the configuration in
     * createImpl.
     */
    private List<ISwimlaneSetting> swimlanes =
        new ArrayList<ISwimlaneSetting>();
    
    /**
     * The swimlane that following relation elements are attached to; it stays null until the first
     * swimlane element, so a relation must come after one.
     */
    private SwimlaneSetting currentSwimlane;
    private boolean editable;
    
    SwimlanesHandler (StackContentHandlerHelper helper) {
        super(helper, RepositorySetting.SWIMLANES);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        if (qName.equals(RepositorySetting.SWIMLANE.getCode())) {
            // Attributes.getValue returns null when the "objecttype" attribute is absent, and that
            // null is passed on to the setting.
            String objectType =
                attributes.getValue(RepositorySetting.OBJECT_TYPE.getCode());
            currentSwimlane = new SwimlaneSetting(objectType);
            swimlanes.add(currentSwimlane);
        } else if (qName.equals(RepositorySetting.SWIMLANE_RELATION.getCode())) {
            String objectType =
                attributes.getValue(RepositorySetting.OBJECT_TYPE.getCode());
            String relationType =
                attributes.getValue(RepositorySetting.RELATION_TYPE.getCode());
            String relationDirection =
                attributes.getValue(RepositorySetting.RELATION_DIRECTION.
                                    getCode());
            currentSwimlane.addRelation(new SwimlaneRelation(objectType, relationType, relationDirection));
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
    }

    @Override
    public void setAttributes(Attributes attributes) {
        // True only for the exact string "true"; a missing attribute or a value such as "TRUE"
        // gives false.
        editable =
            "true".
            equals(attributes.getValue(RepositorySetting.EDITABLE.getCode()));
    }

    @Override
    public void createImpl(Preference parent) {
        RepositoryConfigurationImpl config =
            (RepositoryConfigurationImpl) parent;
        config.setSwimlaneSettings(swimlanes);
        config.setSwimlanesEditable(editable);
    }

    @Override
    public void fillImpl(Preference preference) {
    }

    @Override
    public StackContentHandler newInstance() {
        // Returns a fresh handler with an empty list and a false flag, so each swimlanes element
        // parsed gets its own state.
        return new SwimlanesHandler(stackHelper);
    }

}
