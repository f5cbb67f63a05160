/*
 * Supplies status headers to a generic content selector: icons and titles for display, statuses
 * sorted by title, and named status queries gathered from the context's query providers.
 * getSelectedContent turns the selector's current mode (all, manual or query) into a query, while
 * the isSelect and getter methods read back the status part of an existing query's state. The
 * store is taken from the context once, at construction, but its current workspace and repository
 * are looked up anew on each call.
 */
package se.pelrabex.mt.selectors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import se.pelrabex.extensions.store.MTStatusHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.query.MTNamedQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryProvider;
import se.pelrabex.mt.tools.URLS;

public class StatusSelector extends DefaultContentSelector<MTStatusHeader> {
	private final Context context;
	private final MTStore store;
	
	public StatusSelector(Context ctx, boolean selectionMandatory){
		super(Babel.getInstance().getString("StatusSelector.entitiesName"),selectionMandatory);
		this.context = ctx;
		store = ctx.getStore();
	}

	public Icon getTinyIcon(boolean inverted) {
		return new ImageIcon(URLS.createURL("icon:o16/pin.png"));
	}	
	
	public Icon getMediumIcon(boolean inverted) {
		return new ImageIcon(URLS.createURL("icon:o32/pin.png"));
	}
	
	public String getTitle() {
		return Babel.getInstance().getString("StatusSelector.title");
	}
	
	/**
	 * All and manual modes each build a fresh query from the current workspace; query mode returns
	 * the chosen query unchanged. When none of the three modes is set, the result is null.
	 */
	public MTQuery getSelectedContent() {
		if(isAllSelected()){
			return store.getCurrentWorkspace().createQuery().statuses().selectAll();
		}else if(isManualSelectionSelected()){
			return store.getCurrentWorkspace().createQuery().statuses().select(getSelection());
		}else if(isQuerySelected()){
			return getQuery();
		}
		return null;
	}
	
	public Long getID(MTStatusHeader entity) {
		return entity.getID();
	}

	public Icon getIcon(MTStatusHeader entity, boolean inverted) {
		return new ImageIcon(URLS.createURL("icon:o16/pin.png"));
	}
	
	public String getTitle(MTStatusHeader entity) {
		return entity.getTitle();
	}

	public List<MTStatusHeader> findEntities() {
		List<MTStatusHeader> list = store.getCurrentRepository().findStatusHeaders();
		// Sorts the repository's list in place, ignoring case, so "apple" comes before "Banana".
		Collections.sort(list,new Comparator<MTStatusHeader>(){
			public int compare(MTStatusHeader o1, MTStatusHeader o2) {
				return o1.getTitle().compareToIgnoreCase(o2.getTitle());
			}});
		return list;
	}

	public List<MTNamedQuery> findQueries() {
		List<MTNamedQuery> result = new ArrayList<MTNamedQuery>();
		for(MTQueryProvider provider:context.getQueryProviders()){
			result.addAll(provider.getStatusQueries());
		}
		// Sorting ignores case, so "b" and "B" tie, and the stable Collections.sort keeps them in
		// provider order.
		Collections.sort(result,new Comparator<MTNamedQuery>(){
			public int compare(MTNamedQuery o1, MTNamedQuery o2) {
				return o1.getName().compareToIgnoreCase(o2.getName());
			}});
		return result;
	}
	
	public boolean isSelectAll(MTQuery query) {
		return query.statuses().getState().isSelectAll();
	}

	public boolean isSelectByIDs(MTQuery query) {
		return query.statuses().getState().isSelectByIDs();
	}

	public List<Long> getSelectedIDs(MTQuery query) {
		return query.statuses().getState().getIDs();
	}

	public boolean isSelectNamedQuery(MTQuery query) {
		return query.statuses().getState().isSelectNamedQuery();
	}

	public String getNamedQueryUUID(MTQuery query) {
		MTNamedQuery namedQuery = query.statuses().getState().getNamedQuery();
		// Null when the status state holds no named query; otherwise the UUID as text.
		return namedQuery == null ? null : namedQuery.getUUID().toString();
	}

}
