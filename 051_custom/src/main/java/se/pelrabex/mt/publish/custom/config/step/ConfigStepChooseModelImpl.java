/*
 * Holds a model reference id, a model UUID and a dialog title, read from the ref, uuid and title
 * child elements. Each getter passes the stored text through context substitution, so init must
 * run first or an IllegalStateException follows.
 */
package se.pelrabex.mt.publish.custom.config.step;

import se.pelrabex.extensions.publish.custom.step.ConfigStepChooseModel;

public class ConfigStepChooseModelImpl extends AbstractConfigStep implements ConfigStepChooseModel {
    @XmlElement(name = "ref")
    private String ref;
    @XmlElement(name = "uuid")
    private String uuid;
    @XmlElement(name = "title")
    private String title;

    @Override
    public String getModelReferenceID() {
        return substLegacy(ref);
    }

    @Override
    public String getModelUUID() {
        return substLegacy(uuid);
    }

    @Override
    public String getDialogTitle() {
        return substLegacy(title);
    }

    /**
     * Setters store raw text; substitution still happens later, when the value is read.
     */
    public void setDialogTitle(String dialogTitle) {
        title = dialogTitle;
    }

    public void setModelReferenceID(String referenceID) {
        ref = referenceID;
    }

    public void setModelUUID(String modelUUID) {
        uuid = modelUUID;
    }
}
