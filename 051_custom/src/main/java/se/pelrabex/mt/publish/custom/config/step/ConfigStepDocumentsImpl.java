/*
 * Holds three targets (the target, internal documents target and copied documents target), a
 * relative target URL and a prefix flag, all read from same-named child elements. The three target
 * getters substitute variables, so init must run before them; getTargetRelURL returns the raw
 * text.
 */
package se.pelrabex.mt.publish.custom.config.step;

import se.pelrabex.extensions.publish.custom.step.ConfigStepDocuments;

public class ConfigStepDocumentsImpl extends AbstractConfigStep implements ConfigStepDocuments {

    @XmlElement(name = "target")
    private String target;

    @XmlElement(name = "internal-docs-target")
    private String internalDocsTarget;

    @XmlElement(name = "copied-docs-target")
    private String copiedDocsTarget;

    /**
     * Stays true when the element is missing or blank. Any non-blank text other than true in any
     * letter case, such as no or 1, gives false through Boolean.parseBoolean.
     */
    @XmlElement(name = "show-prefix")
    private boolean showPrefix = true;

    @XmlElement(name = "target-rel-url")
    private String targetRelURL;

    @Override
    public String getTarget() {
        return substLegacy(target);
    }

    @Override
    public String getInternalDocsTarget() {
        return substLegacy(internalDocsTarget);
    }

    @Override
    public String getCopiedDocsTarget() {
        return substLegacy(copiedDocsTarget);
    }

    public void setCopiedDocsTarget( String docsTarget) {
        copiedDocsTarget = docsTarget;
    }

    public void setInternalDocsTarget(String internalDocsTarget) {
        this.internalDocsTarget = internalDocsTarget;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    @Override
    public boolean isShowPrefix() {
        return showPrefix;
    }

    @Override
    public String getTargetRelURL() {
        return targetRelURL;
    }
}
