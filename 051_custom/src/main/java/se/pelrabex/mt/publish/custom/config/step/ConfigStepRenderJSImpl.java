/*
 * Holds the settings of a JavaScript render step as annotated fields with plain getters; load adds
 * nothing beyond handing the element to super.load.
 */
package se.pelrabex.mt.publish.custom.config.step;

import org.w3c.dom.Element;

import se.pelrabex.extensions.publish.custom.step.ConfigStepRenderJS;

public class ConfigStepRenderJSImpl extends AbstractConfigStep implements
        ConfigStepRenderJS {
    
    @XmlElement(name = "target")
    private String target;
    @XmlElement(name = "minify")
    private boolean minify;
    @XmlElement(name = "show-prefix")
    private boolean showPrefix = true;
    @XmlElement(name = "file-ending")
    private String fileEnding;
    @XmlElement(name = "target-rel-url")
    private String targetRelURL;
    @XmlElement(name = "draw-shadows")
    private boolean drawShadows;
    
    @Override
    public void load(Element e) {
        // No step-specific attribute or child parsing is done here.
        super.load(e);
    }

    @Override
    public String getTarget() {
        // The target and the relative URL are returned as stored, without substLegacy, unlike the
        // remove, symbols and search-index steps.
        return target;
    }
    
    @Override
    public String getTargetRelURL() {
        return targetRelURL;
    }

    @Override
    public boolean isMinify() {
        return minify;
    }

    @Override
    public boolean isShowPrefix() {
        return showPrefix;
    }

    @Override
    public String getFileEnding() {
        return fileEnding;
    }

    @Override
    public boolean isDrawShadows() {
        return drawShadows;
    }
    
}
