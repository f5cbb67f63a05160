/*
 * Reads a report step from a DOM element, where the element's text content becomes the profile
 * title and two attributes give the content type and the profile id.
 */
package se.pelrabex.mt.publish.custom.config.step;

import org.w3c.dom.Element;

import se.pelrabex.extensions.publish.custom.step.ConfigStepReport;

public class ConfigStepReportImpl extends AbstractConfigStep implements
        ConfigStepReport {
    
    private String title;
    private String contentType;
    private String profileId;
    
    @Override
    public void load(Element e) {
        super.load(e);
        this.title = e.getTextContent();
        // A missing content-type or profile-id attribute leaves an empty string here, not null.
        this.contentType = e.getAttribute("content-type");
        this.profileId = e.getAttribute("profile-id");
    }
    
    @Override
    public String getProfileTitle() {
        return title;
    }
    
    @Override
    public String getContentType() {
        return contentType;
    }
    
    @Override
    public String getProfileId() {
        return profileId;
    }
}
