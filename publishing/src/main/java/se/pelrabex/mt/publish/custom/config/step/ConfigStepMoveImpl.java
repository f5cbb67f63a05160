package se.pelrabex.mt.publish.custom.config.step;

import se.pelrabex.extensions.publish.custom.step.ConfigStepMove;

/**
 * Move step: moves source to target, both relative to the output directory.
 */
public class ConfigStepMoveImpl extends AbstractConfigStep implements ConfigStepMove {

    @XmlElement(name = "source")
    private String source;

    @XmlElement(name = "target")
    private String target;

    @Override
    public String getSource() {
        return substLegacy(source);
    }

    @Override
    public String getTarget() {
        return substLegacy(target);
    }
}
