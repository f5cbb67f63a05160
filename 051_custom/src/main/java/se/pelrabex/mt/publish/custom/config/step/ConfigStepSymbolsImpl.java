/*
 * Holds the settings of a symbols step, namely a target, an extension-document-icons path, a
 * prefix flag and a relative URL, as annotated fields with getters and two setters.
 */
package se.pelrabex.mt.publish.custom.config.step;

import se.pelrabex.extensions.publish.custom.step.ConfigStepSymbols;

public class ConfigStepSymbolsImpl extends AbstractConfigStep implements
        ConfigStepSymbols {

    @XmlElement(name = "target")
    private String target;
    @XmlElement(name = "extension-document-icons")
    private String extensionDocumentIcons;
    /**
     * When nothing sets it, showPrefix starts as true.
     */
    @XmlElement(name = "show-prefix")
    private boolean showPrefix = true;
    @XmlElement(name = "target-rel-url")
    private String targetRelURL;
    
    @Override
    public String getTarget() {
        // The target and the icons path go through substLegacy on every read while the setters
        // store raw text; targetRelURL is returned unchanged.
        return substLegacy(target);
    }
    
    @Override
    public String getExtensionDocumentIcons() {
        return substLegacy(extensionDocumentIcons);
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public void setExtensionDocumentIcons(String exticons) {
        this.extensionDocumentIcons = exticons;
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
