/*
 * Gathers numeric layer IDs parsed from removed-layer elements; getRemovedLayers hands back the
 * stored set, and repeated IDs are kept once.
 */
package se.pelrabex.mt.publish.custom.config.settings;

import java.util.HashSet;
import java.util.Set;

import se.pelrabex.extensions.publish.custom.settings.ConfigContentLayers;

public class ConfigContentLayersImpl implements ConfigContentLayers {

	private Set<Long> removedLayers = new HashSet<>();

	public void addRemovedLayer(long layerID) {
		removedLayers.add(layerID);
	}

	@Override
	public Set<Long> getRemovedLayers() {
		return removedLayers;
	}

}
