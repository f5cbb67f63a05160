/*
 * Keeps the profile's title, description, preview flag and start model. Title and description
 * travel through the PublishProfile object. The preview flag is an attribute on the XML root, and
 * the start model is a start-model element holding its UUID. The default profile document is not
 * read.
 */
package se.pelrabex.mt.publish.html.profile;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.mt.publish.html.profile.filter.FilterPart;

/**
 * Additional info for the profile
 *
 */
public class ProfileInfoPart implements ProfilePart {

    private HTMLProfile htmlProfile;
    private String title;
    private String description;
    private MTModelHeader startModel;
    private boolean preview = false;

    public ProfileInfoPart(HTMLProfile htmlProfile) {
        this.htmlProfile = htmlProfile;
    }

    public HTMLProfile getHTMLProfile() {
        return htmlProfile;
    }

    public boolean isPreview() {
        return preview;
    }

    public void setPreview(boolean preview) {
        this.preview = preview;
    }

    @Override
    public void load(PublishProfile mtProfile, Document doc,
            Document defaultProfile) {
        this.title = mtProfile.getTitle();
        this.description = mtProfile.getDescription();
        // Only the exact text "true" turns preview on. A missing attribute reads as an empty
        // string and gives false.
        setPreview(doc.getDocumentElement().getAttribute("preview").equals("true"));

        Element e = (Element) doc.getElementsByTagName("start-model").item(0);
        String uuid = e.getAttribute("uuid");
        // An empty UUID, which save writes when no start model is set, clears the model. If the
        // lookup throws, the error is logged and the earlier start model is kept.
        if (!uuid.isEmpty()) {
            try {
                startModel = getHTMLProfile().getContext().getStore().getCurrentWorkspace().findModel(uuid);
            } catch (Exception ex) {
                Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, ex);
            }
        } else {
            startModel = null;
        }
    }

    @Override
    public void save(MutablePublishProfile mtProfile, Document doc) {
        mtProfile.setTitle(title);
        mtProfile.setDescription(description);

        Element root = doc.getDocumentElement();
        // Writes onto the existing root, so HTMLProfile.save must have created it before this
        // section runs.
        root.setAttribute("preview", (isPreview()) ? "true" : "false");

        Element e = doc.createElement("start-model");
        root.appendChild(e);
        // The element is always written, but it gets attributes only when a model is set. load
        // then reads the missing uuid as empty.
        if (startModel != null) {
            e.setAttribute("uuid", startModel.getUUID());
            e.setAttribute("ref", startModel.getReferenceID());
        }
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public MTModelHeader getStartModel() {
        return startModel;
    }

    public void setStartModel(MTModelHeader startModel) {
        this.startModel = startModel;
        // Also passes the model to FilterPart. load sets the field directly and skips this step.
        htmlProfile.getPart(FilterPart.class).setStartModel(startModel);
    }

}
