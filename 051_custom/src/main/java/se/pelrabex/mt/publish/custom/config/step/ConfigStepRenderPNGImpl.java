/*
 * Holds the settings of a PNG render step as annotated fields with getters. It also holds a mode
 * that load reads from an attribute after super.load runs, and a background colour that is parsed
 * from hex text each time it is read.
 */
package se.pelrabex.mt.publish.custom.config.step;

import java.awt.Color;

import org.w3c.dom.Element;

import se.pelrabex.extensions.publish.custom.step.ConfigStepRenderPNG;

public class ConfigStepRenderPNGImpl extends AbstractConfigStep implements
        ConfigStepRenderPNG {

    @XmlElement(name = "target")
    private String target;
    @XmlElement(name = "draw-breakdown-icon")
    private boolean drawBreakdownIcon;
    @XmlElement(name = "draw-information-icon")
    private boolean drawInformationIcon;
    @XmlElement(name = "language")
    private String language;
    @XmlElement(name = "background-color")
    private String backgroundColorHex;
    @XmlElement(name = "watermark")
    private boolean watermark;
    @XmlElement(name = "show-prefix")
    private boolean showPrefix = true;
    @XmlElement(name = "draw-shadows")
    private boolean drawShadows;
    
    /**
     * STANDARD stays in effect unless load finds a non-empty mode attribute.
     */
    private ConfigStepRenderPNG.Mode mode = ConfigStepRenderPNG.Mode.STANDARD;
    
    @Override
    public void load(Element e) {
        super.load(e);
        // Only a non-empty value replaces the default; it is upper-cased, so "standard" becomes
        // STANDARD, and an unknown name makes valueOf throw IllegalArgumentException.
        String val = e.getAttribute("mode");
        if (val != null && val.length() > 0) {
            mode = ConfigStepRenderPNG.Mode.valueOf(val.toUpperCase());
        }
    }

    @Override
    public String getTarget() {
        return target;
    }

    public boolean isDrawBreakdownIcon() {
        return drawBreakdownIcon;
    }

    public boolean isDrawInformationIcon() {
        return drawInformationIcon;
    }

    @Override
    public String getLanguage() {
        // The language is the only value here that goes through substLegacy; target is returned as
        // stored.
        return substLegacy(language);
    }
    
    @Override
    public ConfigStepRenderPNG.Mode getMode() {
        return this.mode;
    }
    
    @Override
    public Color getBackgroundColor() {
        // Without a background-color value the caller gets null and not a default colour.
        if (backgroundColorHex == null) {
            return null;
        }
        // The text is read as a base-16 RGB integer, so "FF0000" gives 16711680, which is opaque
        // red; a leading '#' or other non-hex text makes parseInt throw NumberFormatException.
        return new Color(Integer.parseInt(backgroundColorHex, 16));
    }
    
    @Override
    public boolean isWatermark() {
        return watermark;
    }

    @Override
    public boolean isShowPrefix() {
        return showPrefix;
    }

    @Override
    public boolean isDrawShadows() {
        return drawShadows;
    }
    
}
