/*
 * Holds a category filter: a set of category UUIDs and a flag for items with no category, both
 * filled while the settings XML is read.
 */
package se.pelrabex.mt.publish.custom.config.settings;

import java.util.HashSet;
import java.util.Set;

import se.pelrabex.extensions.publish.custom.settings.ConfigContentFilterCategories;

public class ConfigContentFilterCategoriesImpl implements ConfigContentFilterCategories {

	private Set<String> categoryUUIDs = new HashSet<>();
	private boolean includeNoCategory = false;

	public ConfigContentFilterCategoriesImpl() {
	}

	@Override
	public void addCategory(String uuid) {
		categoryUUIDs.add(uuid);
	}

	@Override
	public void setIncludeNoCategory(boolean b) {
		this.includeNoCategory = b;
	}

	public boolean isIncludeNoCategory() {
		return includeNoCategory;
	}

	public Set<String> getCategories() {
		// Returns the stored set itself, so changes made through it affect this filter.
		return categoryUUIDs;
	}
}
