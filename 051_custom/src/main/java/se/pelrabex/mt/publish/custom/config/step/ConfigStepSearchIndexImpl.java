/*
 * Holds the settings of a search-index step as annotated fields. The two path targets are passed
 * through substLegacy on each read, and the three prefix flags are returned as stored.
 */
package se.pelrabex.mt.publish.custom.config.step;

import se.pelrabex.extensions.publish.custom.step.ConfigStepSearchIndex;

public class ConfigStepSearchIndexImpl extends AbstractConfigStep implements
        ConfigStepSearchIndex {
    
    @XmlElement(name = "target")
    private String target;
    @XmlElement(name = "copied-docs-target")
    private String copiedDocsTarget;
    /**
     * When nothing sets them, all three prefix flags start as true.
     */
    @XmlElement(name = "show-model-prefix")
    private boolean showModelPrefix = true;
    @XmlElement(name = "show-object-prefix")
    private boolean showObjectPrefix = true;
    @XmlElement(name = "show-document-prefix")
    private boolean showDocumentPrefix = true;
    
    @Override
    public String getTarget() {
        return substLegacy(target);
    }
    
    @Override
    public String getCopiedDocsTarget() {
        return substLegacy(copiedDocsTarget);
    }
    
    /**
     * The copied-docs target is the only value with a setter; it is stored raw and substituted
     * when read.
     */
    public void setCopiedDocsTarget(String docsTarget) {
        this.copiedDocsTarget = docsTarget;
    }
    
    @Override
    public boolean isShowModelPrefix() {
        return showModelPrefix;
    }
    
    @Override
    public boolean isShowObjectPrefix() {
        return showObjectPrefix;
    }
    
    @Override
    public boolean isShowDocumentPrefix() {
        return showDocumentPrefix;
    }
    
}
