/*
 * Selection that names a stored query by UUID; setQuery fills it from the settings XML, and
 * getQuery returns it, or null if no uuid element was given.
 */
package se.pelrabex.mt.publish.custom.config.settings;

import java.util.UUID;

import se.pelrabex.extensions.publish.custom.settings.ConfigContentSelection;
import se.pelrabex.extensions.publish.custom.settings.ConfigContentSelectionNamedQuery;
import se.pelrabex.mt.publish.custom.engine.Context;

public class ConfigContentSelectionNamedQueryImpl implements ConfigContentSelectionNamedQuery {

	private UUID uuid;

	public void init(Context context) {
	}

	@Override
	public ConfigContentSelection.Type getType() {
		return ConfigContentSelection.Type.NAMED_QUERY;
	}

	@Override
	public UUID getQuery() {
		return uuid;
	}

	public void setQuery(UUID uuid) {
		this.uuid = uuid;
	}
}
