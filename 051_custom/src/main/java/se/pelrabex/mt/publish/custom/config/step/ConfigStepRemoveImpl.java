/*
 * Holds the settings of a remove step, which are a target text and a mode, filled from a DOM
 * element by load or set through the setters.
 */
package se.pelrabex.mt.publish.custom.config.step;

import org.w3c.dom.Element;

import se.pelrabex.extensions.publish.custom.step.ConfigStepRemove;

public class ConfigStepRemoveImpl extends AbstractConfigStep implements
        ConfigStepRemove {
    
    private String target;
    private ConfigStepRemove.Mode mode = ConfigStepRemove.Mode.POST;

    @Override
    public void load(Element e) {
        // Unlike the other steps, load does not call super.load, and the element's whole text
        // content becomes the target.
        this.target = e.getTextContent();
        // A missing mode attribute gives an empty string and so falls back to POST; a value such
        // as "post" is upper-cased to POST, and an unknown name makes valueOf throw
        // IllegalArgumentException.
        String txtMode = e.getAttribute("mode").toUpperCase();
        if (txtMode.length() > 0) {
            mode = ConfigStepRemove.Mode.valueOf(txtMode);
        } else {
            mode = ConfigStepRemove.Mode.POST;
        }
    }
    
    @Override
    public String getTarget() {
        // The setter stores the raw value, and substLegacy is applied on every read.
        return substLegacy(target);
    }
    
    @Override
    public ConfigStepRemove.Mode getMode() {
        return mode;
    }
    
    public void setMode(ConfigStepRemove.Mode mode) {
        this.mode = mode;
    }
    
    public void setTarget(String target) {
        this.target = target;
    }
    
}
