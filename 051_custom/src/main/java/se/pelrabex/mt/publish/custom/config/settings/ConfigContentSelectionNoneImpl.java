/*
 * Marks a selection that takes nothing; it holds no data and only reports the NONE type.
 */
package se.pelrabex.mt.publish.custom.config.settings;

import se.pelrabex.extensions.publish.custom.settings.ConfigContentSelection;
import se.pelrabex.extensions.publish.custom.settings.ConfigContentSelectionNone;

public class ConfigContentSelectionNoneImpl implements ConfigContentSelectionNone {

	@Override
	public ConfigContentSelection.Type getType() {
		return ConfigContentSelection.Type.NONE;
	}

}
