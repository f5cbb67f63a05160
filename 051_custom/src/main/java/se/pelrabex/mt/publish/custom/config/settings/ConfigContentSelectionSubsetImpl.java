/*
 * Holds a subset selection of model UUIDs added while the settings are read. getModels substitutes
 * environment variables through the context given to init, so init has to run first. Each call
 * builds a new set, so the stored raw strings stay unchanged.
 */
package se.pelrabex.mt.publish.custom.config.settings;

import java.util.HashSet;
import java.util.Set;

import se.pelrabex.extensions.publish.custom.settings.ConfigContentSelection;
import se.pelrabex.extensions.publish.custom.settings.ConfigContentSelectionSubset;
import se.pelrabex.mt.publish.custom.engine.Context;

public class ConfigContentSelectionSubsetImpl implements ConfigContentSelectionSubset {

	private Set<String> modelUUIDs = new HashSet<>();
	private Context context;

	public ConfigContentSelectionSubsetImpl() {
	}

	public void init(Context context) {
		this.context = context;
	}

	public void addModel(String uuid) {
		modelUUIDs.add(uuid);
	}

	@Override
	public Set<String> getModels() {
		Set<String> result = new HashSet<>();
		for (String model : modelUUIDs) {
			result.add(context.substituteEnviromentVariablesLegacy(model));
		}
		return result;
	}

	@Override
	public ConfigContentSelection.Type getType() {
		return ConfigContentSelection.Type.SUBSET;
	}

}
