/*
 * Offers layer types as a content choice in the shared radio-button panel of
 * DefaultContentSelector. The base panel asks this class for the types, their titles, IDs and
 * icons. This class maps the selected radio to an MTQuery on the current workspace, and reads the
 * layer-type part of a saved query so that the panel can restore it. Types are taken from the
 * current repository and sorted by title without regard to case.
 */
package se.pelrabex.mt.selectors;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.Icon;

import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.query.MTNamedQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class LayerTypeSelector extends DefaultContentSelector<MTLayerType> {

    private final Context context;
    private final MTStore store;


    /**
     * The store is assigned only once the base constructor has finished wiring the panel, so
     * callbacks it sets up must not run before this line.
     */
    public LayerTypeSelector(Context ctx, boolean selectionMandatory) {
        super(Babel.getInstance().getString("LayerTypeSelector.entitiesName"), selectionMandatory);
        this.context = ctx;
        store = ctx.getStore();
    }


    public Icon getTinyIcon(boolean inverted) {
        return new HiDpiIcon(URLS.createURL("icon:t16/layers.png"));
    }


    public Icon getMediumIcon(boolean inverted) {
        return new HiDpiIcon(URLS.createURL("icon:t32/layers.png"));
    }


    public String getTitle() {
        return Babel.getInstance().getString("LayerTypeSelector.title");
    }


    @Override
    public MTQuery getSelectedContent() {
        // All maps to a select-all layer-type query, and manual selection to one over the ticked
        // IDs. The none state and a named-query pick give null.
        if (isAllSelected())
            return store.getCurrentWorkspace().createQuery().layerTypes().selectAll();
        else
            if (isManualSelectionSelected())
                return store.getCurrentWorkspace().createQuery().layerTypes().select(getSelection());

        return null;
    }


    @Override
    public Long getID(MTLayerType entity) {
        return entity.getID();
    }


    @Override
    public Icon getIcon(MTLayerType entity, boolean inverted) {
        // Each layer type shows its own icon URL; the inverted flag is not used.
        return new HiDpiIcon(entity.getIconURL());
    }


    @Override
    public String getTitle(MTLayerType entity) {
        return entity.getTitle();
    }


    @Override
    public List<MTLayerType> findEntities() {
        // Sorting happens in place, so the repository has to hand back a mutable list.
        final List<MTLayerType> list = store.getCurrentRepository().findLayerTypes();
        Collections.sort(list, new Comparator<MTLayerType>() {
            @Override
            public int compare(MTLayerType o1, MTLayerType o2) {
                // Ordering by title without case sorts "base" ahead of "Roads".
                return o1.getTitle().compareToIgnoreCase(o2.getTitle());
            }
        });

        return list;
    }


    @Override
    public boolean isSelectAll(MTQuery query) {
        // Only the layer-type part of the query is read; load in the base class checks select-all
        // first, then IDs, then a named query.
        return query.layerTypes().getState().isSelectAll();
    }


    @Override
    public boolean isSelectByIDs(MTQuery query) {
        return query.layerTypes().getState().isSelectByIDs();
    }


    @Override
    public List<Long> getSelectedIDs(MTQuery query) {
        return query.layerTypes().getState().getIDs();
    }


    @Override
    public String getNamedQueryUUID(MTQuery query) {
        MTNamedQuery namedQuery = query.layerTypes().getState().getNamedQuery();
        // Yields null without a named query; otherwise yields its UUID as text, which the base
        // class matches against its combo items.
        return (namedQuery == null) ? null : namedQuery.getUUID().toString();
    }

}
