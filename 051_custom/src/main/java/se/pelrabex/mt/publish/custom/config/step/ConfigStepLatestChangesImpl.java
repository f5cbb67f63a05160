/*
 * Holds a target and a change count from the target and num-changes child elements; both getters
 * return the stored values without substitution.
 */
package se.pelrabex.mt.publish.custom.config.step;

import se.pelrabex.extensions.publish.custom.step.ConfigStepLatestChanges;

public class ConfigStepLatestChangesImpl extends AbstractConfigStep implements ConfigStepLatestChanges {
    @XmlElement(name = "target")
    private String target;
    /**
     * Stays 0 when the element is missing or blank; non-numeric text makes loading throw a
     * RuntimeException.
     */
    @XmlElement(name = "num-changes")
    private int numberOfChanges;

    @Override
    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    @Override
    public int getNumberOfChanges() {
        return numberOfChanges;
    }

    public void setNumberOfChanges(int numberOfChanges) {
        this.numberOfChanges = numberOfChanges;
    }
}
