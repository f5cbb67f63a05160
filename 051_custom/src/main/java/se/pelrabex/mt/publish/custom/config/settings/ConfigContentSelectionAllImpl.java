/*
 * Marks a selection that takes everything; it carries no data and only reports the ALL type.
 */
package se.pelrabex.mt.publish.custom.config.settings;

import se.pelrabex.extensions.publish.custom.settings.ConfigContentSelection;
import se.pelrabex.extensions.publish.custom.settings.ConfigContentSelectionAll;

public class ConfigContentSelectionAllImpl implements ConfigContentSelectionAll {

	@Override
	public ConfigContentSelection.Type getType() {
		return ConfigContentSelection.Type.ALL;
	}

}
