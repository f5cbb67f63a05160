/*
 * Holds two target values from the internal-docs-target and copied-docs-target child elements.
 * Unlike most steps here, both getters return the text as loaded, with no context substitution, so
 * they work before init.
 */
package se.pelrabex.mt.publish.custom.config.step;

import se.pelrabex.extensions.publish.custom.step.ConfigStepCopyDocuments;

public class ConfigStepCopyDocumentsImpl extends AbstractConfigStep implements ConfigStepCopyDocuments {

    @XmlElement(name = "internal-docs-target")
    private String internalDocsTarget;

    @XmlElement(name = "copied-docs-target")
    private String copiedDocsTarget;

    @Override
    public String getCopiedDocsTarget() {
        return copiedDocsTarget;
    }

    public String getInternalDocsTarget() {
        return internalDocsTarget;
    }

    public void setCopiedDocsTarget( String target) {
        copiedDocsTarget = target;
    }

    public void setInternalDocsTarget(String target) {
        internalDocsTarget = target;
    }
}
