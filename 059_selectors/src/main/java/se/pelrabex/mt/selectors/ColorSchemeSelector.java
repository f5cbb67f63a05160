/*
 * Offers color schemes as a content choice on top of the shared radio-button panel of
 * DefaultContentSelector. The base panel asks this class for the scheme list, titles, IDs and
 * icons. This class turns the panel state into an MTQuery built from the current workspace, and
 * reads the color-scheme part of a saved query back so that the panel can restore it. Schemes come
 * from the server and are listed by title, ignoring case.
 */
package se.pelrabex.mt.selectors;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.Icon;

import se.pelrabex.extensions.store.MTColorSchemeHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.query.MTNamedQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class ColorSchemeSelector extends DefaultContentSelector<MTColorSchemeHeader> {

    private final Context context;
    private final MTStore store;


    /**
     * The store is assigned only after the super constructor returns, and that constructor builds
     * the panel and wires its callbacks first. Anything those callbacks reach, such as
     * findEntities, must not run before then.
     */
    public ColorSchemeSelector(Context ctx, boolean selectionMandatory) {
        super(Babel.getInstance().getString("ColorSchemeSelector.entitiesName"), selectionMandatory);
        this.context = ctx;
        store = ctx.getStore();
    }


    public Icon getTinyIcon(boolean inverted) {
        return new HiDpiIcon(URLS.createURL("icon:t16/painters_palette.png"));
    }


    public Icon getMediumIcon(boolean inverted) {
        return new HiDpiIcon(URLS.createURL("icon:t32/painters_palette.png"));
    }


    public String getTitle() {
        return Babel.getInstance().getString("ColorSchemeSelector.title");
    }


    @Override
    public MTQuery getSelectedContent() {
        // All yields a select-all query, and manual selection yields a query over the ticked IDs.
        // The none button and a named-query pick both fall through to null.
        if (isAllSelected())
            return store.getCurrentWorkspace().createQuery().colorSchemes().selectAll();
        else
            if (isManualSelectionSelected())
                return store.getCurrentWorkspace().createQuery().colorSchemes()
                    .select(getSelection());

        return null;
    }


    @Override
    public Long getID(MTColorSchemeHeader entity) {
        return entity.getID();
    }


    @Override
    public Icon getIcon(MTColorSchemeHeader entity, boolean inverted) {
        // Every scheme gets the same palette icon, whatever its own data or the inverted flag.
        return new HiDpiIcon(URLS.createURL("icon:t16/painters_palette.png"));
    }


    @Override
    public String getTitle(MTColorSchemeHeader entity) {
        return entity.getTitle();
    }


    @Override
    public List<MTColorSchemeHeader> findEntities() {
        // Collections.sort reorders this list in place, so the server must return a mutable list.
        // The other selectors read from the current repository instead.
        final List<MTColorSchemeHeader> list = store.getServer().findColorSchemes();
        Collections.sort(list, new Comparator<MTColorSchemeHeader>() {
            @Override
            public int compare(MTColorSchemeHeader o1, MTColorSchemeHeader o2) {
                // Comparing titles without regard to case puts "blue" before "Green"; a plain
                // compareTo would put it after.
                return o1.getTitle().compareToIgnoreCase(o2.getTitle());
            }
        });

        return list;
    }


    @Override
    public boolean isSelectAll(MTQuery query) {
        // The base class load checks these predicates in the order select-all, select-by-IDs,
        // named query, and acts on the first one that holds.
        return query.colorSchemes().getState().isSelectAll();
    }


    @Override
    public boolean isSelectByIDs(MTQuery query) {
        return query.colorSchemes().getState().isSelectByIDs();
    }


    @Override
    public List<Long> getSelectedIDs(MTQuery query) {
        return query.colorSchemes().getState().getIDs();
    }


    @Override
    public String getNamedQueryUUID(MTQuery query) {
        MTNamedQuery namedQuery = query.colorSchemes().getState().getNamedQuery();
        // Yields null when the query's color-scheme part holds no named query; otherwise yields
        // the UUID as text for the base class to match against its combo.
        return (namedQuery == null) ? null : namedQuery.getUUID().toString();
    }

}
