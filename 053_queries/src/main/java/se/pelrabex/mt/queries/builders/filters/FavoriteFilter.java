/*
 * Narrows a model query to the user's favorite models, sorted by title, and supplies a Swing
 * editor that carries only the filter's name. The filter is offered only when revisions are
 * enabled and the query yields models. Whether it is applied is read back from the query's
 * favorites flag, so the filter keeps no state of its own to restore.
 */
package se.pelrabex.mt.queries.builders.filters;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JComponent;

import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTSortableQuery;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.mt.queries.builders.Context;
import se.pelrabex.mt.queries.builders.filters.editors.DefaultFilterEditor;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class FavoriteFilter extends AbstractQueryFilter {
    private final DefaultFilterEditor editor;

    public FavoriteFilter(Context context) {
        super(context);
        editor = DefaultFilterEditor.fromActionSupplier(ArrayList::new);
        // The action only gives the editor its label; performing it does nothing.
        editor.setAction(new AbstractAction(Babel.getInstance().getString("FavoriteFilter.name")) { //$NON-NLS-1$
            @Override
            public void actionPerformed(ActionEvent e) {

            }
        });
        editor.setActive(true);
    }

    @Override
    public Optional<String> getDescription() {
        return Optional.of(Babel.getInstance().getString("FavoriteFilter.description")); //$NON-NLS-1$
    }

    @Override
    public String getName() {
        return Babel.getInstance().getString("FavoriteFilter.name");//$NON-NLS-1$
    }

    @Override
    public Icon getIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t24/star2.png")); //$NON-NLS-1$
    }

    @Override
    public MTQuery apply(MTQuery query) {
        // Every query is narrowed to models, but if the result is not an MTSortableQuery it is
        // returned with no favorite selection or sorting.
        query = query.symbols().models();
        if (query instanceof MTSortableQuery) {
            // Favorites are selected first, then titles are sorted using the store's current
            // language and the default locale.
            query = query.models().selectFavorites();
            // sort by title by default:
            query = ((MTSortableQuery) query).sort(MTQuery.SortColumn.TITLE, true, getContext().getStore().getCurrentLanguage(), Locale.getDefault());
        }
        return query;
    }

    @SuppressWarnings("unused")
    private List<String> getFavoriteModelUUIDs() {
        MTRepositoryConnection connection = getContext().getStore().getRepositoryConnection();
        // A missing or empty property yields a new, modifiable empty list; otherwise the value is
        // split on semicolons, so "a;b" gives [a, b] in a fixed-size list.
        String s = connection.getStringProperty("favoriteModels");
        if (s != null && !s.isEmpty()) {
            return Arrays.asList(s.split(";"));
        } else {
            return new ArrayList<>();
        }
    }

    @Override
    public boolean isApplicable(MTQuery query) {
        // An empty result type counts as not applicable.
        return getContext().getConfiguration().isRevisionsEnabled() && getResultType(query).map(type -> type == QueryBuilderFactory.QueryType.MODEL).orElse(false);
    }

    @Override
    public boolean isApplied(MTQuery query) {
        return query.getState().isSelectFavorites();
    }

    /**
     * The filter has no settings to read back; its applied state comes from isApplied instead.
     */
    @Override
    public void loadFromQuery(MTQuery query) {
        // nothing to do here
    }

    @Override
    public JComponent getFilterComponent() {
        return editor;
    }

}
