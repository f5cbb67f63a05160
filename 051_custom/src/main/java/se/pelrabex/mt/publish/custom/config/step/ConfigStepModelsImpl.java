/*
 * Holds a target, an extension document icons value, a relative URL and a prefix flag from
 * same-named child elements. The target and icons getters substitute variables and need init
 * first, while getTargetRelURL returns the raw text.
 */
package se.pelrabex.mt.publish.custom.config.step;

import se.pelrabex.extensions.publish.custom.step.ConfigStepModels;

public class ConfigStepModelsImpl extends AbstractConfigStep implements ConfigStepModels {

    @XmlElement(name = "target")
    private String target;

    @XmlElement(name = "extension-document-icons")
    private String extensionDocumentIcons;

    /**
     * Defaults to true; non-blank text other than true in any letter case turns it off.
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
    public String getExtensionDocumentIcons() {
        return substLegacy(extensionDocumentIcons);
    }

    public void setExtensionDocumentIcons(String exticons) {
        extensionDocumentIcons = exticons;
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
