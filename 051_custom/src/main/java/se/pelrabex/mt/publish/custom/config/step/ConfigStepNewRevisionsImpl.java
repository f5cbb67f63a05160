/*
 * Holds a target, a type and a value from same-named child elements. Every getter substitutes
 * variables, so init must run first, and with no setters only load fills the fields.
 */
package se.pelrabex.mt.publish.custom.config.step;

import se.pelrabex.extensions.publish.custom.step.ConfigStepNewRevisions;

public class ConfigStepNewRevisionsImpl extends AbstractConfigStep implements ConfigStepNewRevisions {
    @XmlElement(name = "target")
    private String target;
    @XmlElement(name = "type")
    private String type;
    @XmlElement(name = "value")
    private String value;

    @Override
    public String getTarget() {
        return substLegacy(target);
    }

    @Override
    public String getType() {
        return substLegacy(type);
    }

    @Override
    public String getValue() {
        return substLegacy(value);
    }
}
