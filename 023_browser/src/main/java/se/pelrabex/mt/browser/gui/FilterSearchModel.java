/*
 * Search model whose methods all have empty bodies; FindPanel subclasses it anonymously to keep
 * search listeners and notify them on reset.
 */
package se.pelrabex.mt.browser.gui;

import se.pelrabex.mt.ui.search.UISearchListener;
import se.pelrabex.mt.ui.search.UISearchModel;

public class FilterSearchModel implements UISearchModel<FilterContext> {

	public void addSearchListener(UISearchListener l) {
		
	}

	public void removeSearchListener(UISearchListener l) {
		
	}

	public void reset() {
		
	}

	@Override
	public void search(String query, FilterContext context) {
		
	}

}
