package se.pelrabex.mt.publish.report.settings;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.mt.publish.report.StoreHelper;

/**
 * The start model of the report and whether the report is a preview. A preview renders only the
 * start model.
 */
public class SettingsInfoPart implements SettingsPart {

    private final StoreHelper storeHelper;
    private MTModelHeader startModel;
    private boolean preview = false;

    public SettingsInfoPart(StoreHelper storeHelper) {
        this.storeHelper = storeHelper;
    }

    public MTModelHeader getStartModel() {
        return startModel;
    }

    public void setStartModel(MTModelHeader startModel) {
        this.startModel = startModel;
    }

    public boolean isPreview() {
        return preview;
    }

    public void setPreview(boolean preview) {
        this.preview = preview;
    }

    @Override
    public void load(Document doc, Document defaultProfile) {
        // Only the exact text "true" marks a preview.
        preview = "true".equals(doc.getDocumentElement().getAttribute("preview"));
        startModel = null;
        NodeList nl = doc.getElementsByTagName("start-model");
        if (nl.getLength() > 0) {
            String uuid = ((Element) nl.item(0)).getAttribute("uuid");
            // An empty uuid means no start model; a model that can not be found leaves none.
            if (!uuid.isEmpty()) {
                try {
                    startModel = storeHelper.findModel(uuid);
                } catch (Exception ex) {
                    Logger.getLogger(SettingsInfoPart.class.getName()).log(Level.WARNING, "Start model not found: " + uuid, ex);
                }
            }
        }
    }

    @Override
    public void save(Document doc) {
        Element root = doc.getDocumentElement();
        root.setAttribute("preview", Boolean.toString(preview));
        Element e = doc.createElement("start-model");
        if (startModel != null) {
            e.setAttribute("uuid", startModel.getUUID());
            e.setAttribute("ref", startModel.getReferenceID());
        }
        root.appendChild(e);
    }
}
