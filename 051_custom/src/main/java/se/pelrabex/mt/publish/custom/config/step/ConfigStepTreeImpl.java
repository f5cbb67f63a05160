/*
 * Holds the settings of a tree step as one annotated target field, returned by getTarget without
 * substLegacy.
 */
package se.pelrabex.mt.publish.custom.config.step;

import se.pelrabex.extensions.publish.custom.step.ConfigStepTree;

public class ConfigStepTreeImpl extends AbstractConfigStep implements
        ConfigStepTree {
    
    @XmlElement(name = "target")
    private String target;
    
    @Override
    public String getTarget() {
        return target;
    }
    
}
