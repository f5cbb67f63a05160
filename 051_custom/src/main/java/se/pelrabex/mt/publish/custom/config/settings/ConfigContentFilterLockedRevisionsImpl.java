/*
 * Holds a locked-revisions filter whose one flag, includeNonRevised, defaults to false and is set
 * from the include-non-revised attribute when the settings are read.
 */
package se.pelrabex.mt.publish.custom.config.settings;

import se.pelrabex.extensions.publish.custom.settings.ConfigContentFilterLockedRevisions;

public class ConfigContentFilterLockedRevisionsImpl implements ConfigContentFilterLockedRevisions {

	private boolean includeNonRevised;

	@Override
	public boolean isIncludeNonRevised() {
		return includeNonRevised;
	}

	@Override
	public void setIncludeNonRevised(boolean includeNonRevised) {
		this.includeNonRevised = includeNonRevised;
	}

}
