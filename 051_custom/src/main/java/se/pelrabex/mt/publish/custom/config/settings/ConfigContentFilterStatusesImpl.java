/*
 * Holds a status filter: a set of status UUIDs and a flag for items with no status, both set while
 * the settings XML is read.
 */
package se.pelrabex.mt.publish.custom.config.settings;

import java.util.HashSet;
import java.util.Set;

import se.pelrabex.extensions.publish.custom.settings.ConfigContentFilterStatuses;

public class ConfigContentFilterStatusesImpl implements ConfigContentFilterStatuses {

	private Set<String> statusUUIDs = new HashSet<>();
	private boolean includeNoStatus;

	@Override
	public void addStatus(String uuid) {
		statusUUIDs.add(uuid);
	}

	@Override
	public void setIncludeNoStatus(boolean b) {
		this.includeNoStatus = b;
	}

	public Set<String> getStatuses() {
		// Returns the stored set itself rather than a copy.
		return statusUUIDs;
	}

	public boolean isIncludeNoStatus() {
		return includeNoStatus;
	}

}
