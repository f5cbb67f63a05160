/*
 * Holds one target from the target child element; getTarget returns it unsubstituted, needing no
 * init.
 */
package se.pelrabex.mt.publish.custom.config.step;

import se.pelrabex.extensions.publish.custom.step.ConfigStepFilter;

public class ConfigStepFilterImpl extends AbstractConfigStep implements ConfigStepFilter {
    @XmlElement(name = "target")
    private String target;

    @Override
    public String getTarget() {
        return target;
    }
}
