/*
 * Offers one "add to favorites" action for a query whose result type is models. The action is
 * enabled while at least one selected model is not yet a favorite. Running it stores the selected
 * models' UUIDs as favorites in the shared store and then asks the query support to refresh its
 * result.
 */
package se.pelrabex.mt.queries.actions;

import java.awt.Component;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class AddFavoriteAction<T> extends AbstractQueryAction<T> {

  private final MTStore store;

  public static List<AddFavoriteAction> getCompatible(
      MTStore store,
      Shell shell,
      MTQueryActionProvider.Support support,
      List values)
  {
    List<AddFavoriteAction> acts = new ArrayList<>();
    // An absent result type, or any type other than MODEL, leaves the list empty, so callers can
    // addAll the result without checking it.
    getResultType(support.getQuery()).ifPresent((type) -> {
      if (type == QueryBuilderFactory.QueryType.MODEL) {
        acts.add(new AddFavoriteAction(shell,
            Babel.getInstance().getString("AddFavoriteAction.title"),
            support, values, store));
      }
    });
    return acts;
  }

  private AddFavoriteAction(Shell shell, String name,
      MTQueryActionProvider.Support support, List<T> values, MTStore mtStore)
  {
    super(shell, name, new HiDpiIcon(AddFavoriteAction.class.getResource(
        "/icons/star_filled.png")), support, values);
    this.store = mtStore;
  }

  MTStore getStore() {
    return store;
  }

  @Override
  public boolean isEnabled() {
    // Casts every value to MTModel, so a value of another type throws ClassCastException here;
    // returns true as soon as one selected model is not a favorite yet.
    return getValues().stream()
        .map(MTModel.class::cast)
        .map(MTModel::getUUID)
        .anyMatch(modelUUID -> !FavoriteModels.isFavorite(getStore(), modelUUID));
  }

  @Override
  public void performAction(
      Component invoker,
      Point p,
      MTRemoteChangeHandler errorHandler)
  {
    List<String> models = new ArrayList<>();
    if (getValues().get(0) instanceof MTModel) {
      getValues().forEach((x) -> models.add(((MTModel) x).getUUID()));
      FavoriteModels.addModelsToFavorites(getStore(), models);
    }
    // Any non-empty selection triggers a result update, so the query view shows the changed
    // favorites.
    if (!getValues().isEmpty()) {
      getSupport().resultUpdated();
    }
  }
}
