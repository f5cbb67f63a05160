/*
 * Offers attribute types as a content choice in the shared radio-button panel of
 * DefaultContentSelector. The base panel gets the type list, titles, IDs and icons from here. This
 * class turns the chosen radio into an MTQuery on the current workspace, and reads the
 * attribute-type part of a saved query so that the panel can restore it. Types come from the
 * current repository and are sorted by title regardless of case.
 */
package se.pelrabex.mt.selectors;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.Icon;

import se.pelrabex.extensions.store.MTAttributeTypeHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.query.MTNamedQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class DescriptionTypeSelector extends DefaultContentSelector<MTAttributeTypeHeader> {

    private final Context context;
    private final MTStore store;


    /**
     * The store is assigned only after the super constructor has built the panel, so nothing that
     * constructor triggers may reach findEntities or getSelectedContent.
     */
    public DescriptionTypeSelector(Context ctx, boolean selectionMandatory) {
        super(Babel.getInstance().getString("DescriptionTypeSelector.entitiesName"), selectionMandatory);
        this.context = ctx;
        store = ctx.getStore();
    }


    public Icon getTinyIcon(boolean inverted) {
        return new HiDpiIcon(URLS.createURL("icon:t16/text.png"));
    }


    public Icon getMediumIcon(boolean inverted) {
        return new HiDpiIcon(URLS.createURL("icon:t32/text.png"));
    }


    public String getTitle() {
        return Babel.getInstance().getString("DescriptionTypeSelector.title");
    }


    @Override
    public MTQuery getSelectedContent() {
        // All gives a select-all attribute-type query, and manual selection gives one over the
        // ticked IDs. The none button and a named-query pick both lead to null.
        if (isAllSelected())
            return store.getCurrentWorkspace().createQuery().attributeTypes().selectAll();
        else
            if (isManualSelectionSelected())
                return store.getCurrentWorkspace().createQuery().attributeTypes()
                    .select(getSelection());

        return null;
    }


    @Override
    public Long getID(MTAttributeTypeHeader entity) {
        return entity.getID();
    }


    @Override
    public Icon getIcon(MTAttributeTypeHeader entity, boolean inverted) {
        // Unlike the fixed text icon of the panel itself, each type shows the icon found at its
        // own URL, whatever the inverted flag.
        return new HiDpiIcon(entity.getIconURL());
    }


    @Override
    public String getTitle(MTAttributeTypeHeader entity) {
        return entity.getTitle();
    }


    @Override
    public List<MTAttributeTypeHeader> findEntities() {
        // The repository's list is sorted in place by Collections.sort, so it has to be mutable.
        final List<MTAttributeTypeHeader> list = store.getCurrentRepository().findAttributeTypeHeaders();
        Collections.sort(list, new Comparator<MTAttributeTypeHeader>() {
            @Override
            public int compare(MTAttributeTypeHeader o1, MTAttributeTypeHeader o2) {
                // Ignoring case puts "address" before "Name", which a plain compareTo would
                // reverse.
                return o1.getTitle().compareToIgnoreCase(o2.getTitle());
            }
        });

        return list;
    }


    @Override
    public boolean isSelectAll(MTQuery query) {
        // These readers look only at the attribute-type part of the query; the base class load
        // tries select-all first, then IDs, then a named query.
        return query.attributeTypes().getState().isSelectAll();
    }


    @Override
    public boolean isSelectByIDs(MTQuery query) {
        return query.attributeTypes().getState().isSelectByIDs();
    }


    @Override
    public List<Long> getSelectedIDs(MTQuery query) {
        return query.attributeTypes().getState().getIDs();
    }


    @Override
    public String getNamedQueryUUID(MTQuery query) {
        MTNamedQuery namedQuery = query.attributeTypes().getState().getNamedQuery();
        // Yields null when no named query is set; otherwise yields the query's UUID as text for
        // the base class to search its combo with.
        return (namedQuery == null) ? null : namedQuery.getUUID().toString();
    }

}
