/*
 * Keeps the model UUIDs that are always included, whatever the selection; each add goes into a
 * set, so repeated UUIDs are kept once.
 */
package se.pelrabex.mt.publish.custom.config.settings;

import java.util.HashSet;
import java.util.Set;

import se.pelrabex.extensions.publish.custom.settings.ConfigContentAlwaysInclude;

public class ConfigContentAlwaysIncludeImpl implements ConfigContentAlwaysInclude {

	private Set<String> modelUUIDs = new HashSet<>();

	@Override
	public void addModel(String uuid) {
		modelUUIDs.add(uuid);
	}

	@Override
	public Set<String> getModels() {
		return modelUUIDs;
	}

}
