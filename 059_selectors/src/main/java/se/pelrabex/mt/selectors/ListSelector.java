/*
 * Offers lists as a content choice in the shared radio-button panel of DefaultContentSelector. The
 * base panel gets the lists, titles, IDs and icons from here. This class maps the panel state to
 * an MTQuery on the current workspace, and reads the list part of a saved query so that the panel
 * can restore it. Lists come from the current repository sorted by title without regard to case,
 * and a list's icon depends on its action object.
 */
package se.pelrabex.mt.selectors;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.Icon;

import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.query.MTNamedQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class ListSelector extends DefaultContentSelector<MTList> {

    private final Context context;
    private final MTStore store;


    /**
     * The store is assigned only after the base constructor returns, so nothing started inside
     * that constructor may reach findEntities.
     */
    public ListSelector(Context ctx, boolean selectionMandatory) {
        super(Babel.getInstance().getString("ListSelector.entitiesName"), selectionMandatory);
        this.context = ctx;
        store = ctx.getStore();
    }


    public Icon getTinyIcon(boolean inverted) {
        return new HiDpiIcon(URLS.createURL("icon:t16/graph_connection_directed.png"));
    }


    public Icon getMediumIcon(boolean inverted) {
        return new HiDpiIcon(URLS.createURL("icon:t32/graph_connection_directed.png"));
    }


    public String getTitle() {
        return Babel.getInstance().getString("ListSelector.title");
    }


    @Override
    public MTQuery getSelectedContent() {
        // All maps to a select-all list query, and manual selection to one over the ticked IDs.
        // The none state and a named-query pick return null.
        if (isAllSelected())
            return store.getCurrentWorkspace().createQuery().lists().selectAll();
        else
            if (isManualSelectionSelected())
                return store.getCurrentWorkspace().createQuery().lists().select(getSelection());

        return null;
    }


    @Override
    public Long getID(MTList entity) {
        return entity.getID();
    }


    @Override
    public Icon getIcon(MTList entity, boolean inverted) {
        // Only an action object equal to "STATIC" counts as static; a null or any other value gets
        // the directed-connection icon.
        final boolean isStatic = "STATIC".equals(entity.getActionObject());
        if (isStatic)
            return new HiDpiIcon(URLS.createURL("icon:t16/list.png"));

        return new HiDpiIcon(URLS.createURL("icon:t16/graph_connection_directed.png"));
    }


    @Override
    public String getTitle(MTList entity) {
        return entity.getTitle();
    }


    @Override
    public List<MTList> findEntities() {
        // Collections.sort reorders the repository's list in place, so that list must be mutable.
        final List<MTList> list = store.getCurrentRepository().findLists();
        Collections.sort(list, new Comparator<MTList>() {
            @Override
            public int compare(MTList o1, MTList o2) {
                // Titles compare without case, so "archive" comes before "Backlog".
                return o1.getTitle().compareToIgnoreCase(o2.getTitle());
            }
        });

        return list;
    }


    @Override
    public boolean isSelectAll(MTQuery query) {
        // Only the list part of the query is consulted; the base class load tests select-all, then
        // IDs, then a named query, in that order.
        return query.lists().getState().isSelectAll();
    }


    @Override
    public boolean isSelectByIDs(MTQuery query) {
        return query.lists().getState().isSelectByIDs();
    }


    @Override
    public List<Long> getSelectedIDs(MTQuery query) {
        return query.lists().getState().getIDs();
    }


    @Override
    public String getNamedQueryUUID(MTQuery query) {
        final MTNamedQuery namedQuery = query.lists().getState().getNamedQuery();
        // Yields null when the list part holds no named query; otherwise yields its UUID as text
        // for the base class combo search.
        return (namedQuery == null) ? null : namedQuery.getUUID().toString();
    }

}
