/*
 * Gathers, off the event thread, the data the browser dialog needs. It takes model and symbol
 * types from every model extension, category and status headers from the store's current
 * repository, and model and symbol queries from every query provider. Each list is sorted by name
 * or title, ignoring case, and bundled into one SupportData. Subclasses supply done() to use the
 * result on the event thread.
 */
package se.pelrabex.mt.browser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.SwingWorker;

import se.pelrabex.extensions.store.MTCategoryHeader;
import se.pelrabex.extensions.store.MTStatusHeader;
import se.pelrabex.extensions.store.query.MTNamedQuery;
import se.pelrabex.extensions.store.query.MTQueryProvider;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.mt.browser.model.SupportData;

public abstract class LoadWorker extends SwingWorker<SupportData, Void> {

  private Context ctx;

  public LoadWorker(Context ctx) {
    this.ctx = ctx;
  }

  @Override
  protected SupportData doInBackground() throws Exception {

    List<ModelType> modelTypes = new ArrayList<ModelType>();
    ctx.getModelExtensions().stream().forEach(ext -> modelTypes.addAll(ext.getModelTypes()));
    // Example: names beta, Alpha, alpha2 sort as Alpha, alpha2, beta; the sort is stable, so equal
    // names keep the order of the extensions.
    Collections.sort(modelTypes, (o1, o2) -> ((o1.getName().compareToIgnoreCase(o2.getName()))));

    List<SymbolType> symbolTypes = new ArrayList<>();
    for (ModelExtension ext : ctx.getModelExtensions()) {
      symbolTypes.addAll(ext.getSymbolTypes());
    }
    Collections.sort(symbolTypes, (o1, o2) -> ((o1.getName().compareToIgnoreCase(o2.getName()))));

    // Sorted in place, so the repository must return a mutable list; an unbound store makes this
    // line throw, and get() reports that as an ExecutionException.
    List<MTCategoryHeader> categories = ctx.getStore().getCurrentRepository().findCategoryHeaders();
    Collections.sort(categories, (o1, o2) -> o1.getTitle().compareToIgnoreCase(o2.getTitle()));

    List<MTStatusHeader> statuses = ctx.getStore().getCurrentRepository().findStatusHeaders();
    Collections.sort(statuses, (o1, o2) -> o1.getTitle().compareToIgnoreCase(o2.getTitle()));

    List<MTNamedQuery> modelQueries = ctx.getQueryProviders().stream()
        .flatMap(provider -> provider.getModelQueries().stream())
        .sorted((a, b) -> a.getName().compareToIgnoreCase(b.getName())).collect(Collectors.toList());

    // Same flattening and name ordering as the model queries, using each provider's symbol
    // queries.
    List<MTNamedQuery> symbolQueries = ctx.getQueryProviders().stream()
        .flatMap(provider -> provider.getSymbolQueries().stream())
        .sorted((a, b) -> a.getName().compareToIgnoreCase(b.getName())).collect(Collectors.toList());

    return new SupportData(modelTypes, symbolTypes, categories, statuses, modelQueries, symbolQueries);
  }

}
