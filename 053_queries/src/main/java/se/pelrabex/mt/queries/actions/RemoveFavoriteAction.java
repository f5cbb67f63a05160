/*
 * Offers one query action that removes the selected models from the favourites kept in the store.
 * getCompatible creates it only when the query yields models. isEnabled checks whether any
 * selected model's UUID is currently a favourite. performAction collects the UUIDs, removes them
 * through FavoriteModels and asks the query support to refresh.
 */
package se.pelrabex.mt.queries.actions;

import java.awt.Component;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import se.pelrabex.extensions.store.MTHistoryEnabled;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Allows users to remove models from {@link FavoriteModels} via an {@link AbstractQueryAction}.
 *
 */
public class RemoveFavoriteAction<T> extends AbstractQueryAction<T> {

    /**
     * Store passed to every FavoriteModels call, both to test favourite status and to remove
     * entries.
     */
    private final MTStore store;

    /**
     * Returns a list with one action when the result type is MODEL; any other type, or no
     * detectable type, gives an empty list.
     */
    public static List<RemoveFavoriteAction> getCompatible(MTStore store, Shell shell, MTQueryActionProvider.Support support, final List values) {
        final List<RemoveFavoriteAction> result = new ArrayList<>();
        getResultType(support.getQuery()).ifPresent(type -> {
            if (type == QueryBuilderFactory.QueryType.MODEL) {
                result.add(new RemoveFavoriteAction(shell, Babel.getInstance().getString("RemoveFavoriteAction.title"), support, values, store));
            }
        });
        return result;
    }

    private RemoveFavoriteAction(Shell shell, String name,  MTQueryActionProvider.Support support, final List<T> values, MTStore mtStore) {
        super(shell, name, new HiDpiIcon(URLS.createURL("icon:t24/star2.png")), support, values);
        this.store = mtStore;
    }

    MTStore getStore() {
        return store;
    }

    @Override
    public boolean isEnabled() {
        // Enabled as soon as one selected model is a favourite; an empty selection gives false
        // because anyMatch finds nothing. Every value is cast to MTModel.
        return getValues().stream()
                .map(MTModel.class::cast)
                .map(MTHistoryEnabled::getUUID)
                .anyMatch(modelUUID -> FavoriteModels.isFavorite(getStore(), modelUUID));
    }

    @Override
    public void performAction(Component invoker, Point p, MTRemoteChangeHandler errorHandler) {
        final List<String> models = new ArrayList<>();
        // Only the first value's type is tested; when it is a model, all values are treated as
        // models and removed in a single call.
        if (getValues().get(0) instanceof MTModel){
            getValues().forEach(x -> models.add(((MTModel) x).getUUID()));
            FavoriteModels.removeModelsFromFavorites(getStore(), models);
        }

        // The result is refreshed only when something was selected.
        if (!getValues().isEmpty()) {
            getSupport().resultUpdated();
        }
    }
}
