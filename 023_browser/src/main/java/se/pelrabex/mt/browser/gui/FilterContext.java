/*
 * Holds the category and status sets chosen as a search refinement; null arguments become empty
 * sets so callers never get null, and the getters hand back the stored sets themselves.
 */
package se.pelrabex.mt.browser.gui;

import java.util.HashSet;
import java.util.Set;

import se.pelrabex.extensions.store.MTCategoryHeader;
import se.pelrabex.extensions.store.MTStatusHeader;

public class FilterContext {

	private final Set<MTCategoryHeader> categories;
	private final Set<MTStatusHeader> statuses;

	public FilterContext(Set<MTCategoryHeader> categories, Set<MTStatusHeader> statuses) {
		this.categories = categories != null ? categories : new HashSet<MTCategoryHeader>();
		this.statuses = statuses != null ? statuses : new HashSet<MTStatusHeader>();
	}

	public Set<MTCategoryHeader> getCategories() {
		return categories;
	}

	public Set<MTStatusHeader> getStatuses() {
		return statuses;
	}

}
