/*
 * Lookup step with no fields of its own, so loading sets nothing on it.
 */
package se.pelrabex.mt.publish.custom.config.step;

import se.pelrabex.extensions.publish.custom.step.ConfigStepLookup;

public class ConfigStepLookupImpl extends AbstractConfigStep implements ConfigStepLookup {

}
