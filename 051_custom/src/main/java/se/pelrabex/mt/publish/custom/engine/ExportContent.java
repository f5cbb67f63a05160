/*
 * Turns export settings into the content of one export run: which models, documents and symbol
 * headers are read from the store's current workspace, and which models and vertex layers pass the
 * filters. The constructor reads the settings once into the fields below, and the find methods
 * then build and run queries from those fields. A wrapping iterator first yields the models that
 * are always included. It then yields the query results, skipping any it has already yielded. When
 * the locked-revision filter is on, both the query and the always-included models are narrowed to
 * locked revisions. First revisions are also allowed when non-revised models are included.
 */
package se.pelrabex.mt.publish.custom.engine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.publish.custom.settings.ConfigContentAlwaysInclude;
import se.pelrabex.extensions.publish.custom.settings.ConfigContentFilter;
import se.pelrabex.extensions.publish.custom.settings.ConfigContentFilterCategories;
import se.pelrabex.extensions.publish.custom.settings.ConfigContentFilterLockedRevisions;
import se.pelrabex.extensions.publish.custom.settings.ConfigContentFilterStatuses;
import se.pelrabex.extensions.publish.custom.settings.ConfigContentLayers;
import se.pelrabex.extensions.publish.custom.settings.ConfigContentSelection;
import se.pelrabex.extensions.publish.custom.settings.ConfigContentSelectionList;
import se.pelrabex.extensions.publish.custom.settings.ConfigContentSelectionNamedQuery;
import se.pelrabex.extensions.publish.custom.settings.ConfigContentSelectionSubset;
import se.pelrabex.extensions.publish.custom.settings.ConfigSettings;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRevisionInfo;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.query.MTModelQuery;
import se.pelrabex.extensions.store.query.MTNamedQuery;
import se.pelrabex.extensions.store.query.MTQueryProvider;

public class ExportContent
{

  /**
   * Kinds of model filter read from the settings. In this class only LOCKED_REVISIONS changes
   * which models are accepted; the others are only recorded and exposed through getModelFilters.
   */
  public static enum ContentFilter
  {

    LOCKED_REVISIONS, CATEGORIES, STATUSES
  }


  private MTStore store;
  private Collection<MTQueryProvider> queryProviders;

  /**
   * How models are chosen; it stays ALL when the settings give no model selection.
   */
  private ConfigContentSelection.Type modelSelection = ConfigContentSelection.Type.ALL;

  /*
   * If modelSelection is NAMED_QUERY, ID of the selected query
   */
  private UUID queryUUID;

  /*
   * List of models that should always be included (UUID).
   */
  private final Set<String> alwaysInclude = new HashSet<>();

  /*
   * If modelSelection is set to LIST or SUBSET, a list of involved models
   */
  private final List<String> modelUUIDs = new ArrayList<>();

  private List<Long> modelIDs;

  /*
   * List of content filters
   */
  private final Set<ContentFilter> modelFilters = new HashSet<>();

  /**
   * Both stay NONE when the settings omit them, so by default no documents or symbols are
   * exported.
   */
  private ConfigContentSelection.Type documentSelection = ConfigContentSelection.Type.NONE;
  private ConfigContentSelection.Type symbolSelection = ConfigContentSelection.Type.NONE;

  /*
   * If documentSelection is set to LIST, a list of involved document source
   * IDs
   */
  private final List<Document.DocumentID> documentIDs = new ArrayList<>();

  /*
   * List of layer IDs that should not be considered in the export
   */
  private final Set<Long> removedLayers = new HashSet<>();

  /**
   * Set from the locked-revision filter. When true, a model on its first revision passes even if
   * that revision is not locked.
   */
  private boolean includeNonRevised = false;

  /**
   * The named query matched by the last getModelQuery call, or null if none was selected or none
   * matched.
   */
  private MTNamedQuery namedQuery;

  /**
   * Only the settings are checked for null. They are read once here, so the collections below are
   * filled before any find method runs.
   */
  public ExportContent(MTStore store, ConfigSettings settings, Collection<MTQueryProvider> queryProviders)
  {
    if (settings == null) {
      throw new IllegalArgumentException("ConfigSettings is null");
    }
    this.store = store;
    this.queryProviders = queryProviders;
    readSettings(settings);
  }

  public Set<ContentFilter> getModelFilters()
  {
    // Returns the live set, not a copy, so a caller that changes it changes later filtering.
    return modelFilters;
  }

  public boolean isIncludeNonRevised()
  {
    return includeNonRevised;
  }

  public List<Long> getModelIDs()
  {
    return modelIDs;
  }

  /*
   * Returns true if the layer is included.
   */
  public boolean filter(MTCompleteVertex vertex)
  {
    // Checks the vertex layer's type ID; for example, with removed layers {3}, a vertex on a layer
    // of type 3 gives false and any other type gives true.
    return !removedLayers.contains(vertex.getLayer().getLayerType().getID());
  }

  /*
   * Returns true if the model is included.
   */
  public boolean filter(MTCompleteModel model)
  {
    // Always-included UUIDs pass regardless of every filter.
    if (alwaysInclude.contains(model.getUUID())) {
      return true;
    }
    for (ContentFilter filter : modelFilters) {
      switch (filter) {
        case LOCKED_REVISIONS:
          // Example: an unlocked first revision passes only when includeNonRevised is true; an
          // unlocked later revision is always rejected.
          if (!model.getRevision().isLocked()) {
            if (!(includeNonRevised && model.getRevision().isFirst())) {
              return false;
            }
          }
          break;
      }
    }
    return true;
  }

  /*
   * Returns a query for selecting content based on the settings
   */
  public MTModelQuery getModelQuery()
  {
    // Reset first so that getNamedQuery reports only this call's match.
    namedQuery = null;
    MTModelQuery query = store.getCurrentWorkspace().createQuery().models();
    switch (modelSelection) {
      case ALL:
        query = query.selectAll();
        break;

      case LIST:
        query = query.selectByUUID(modelUUIDs);
        break;

      case SUBSET:
        query = query.selectSubsetByUUID(modelUUIDs, false);
        break;

      case NAMED_QUERY:
        // Providers and their queries are searched in order, and the first UUID match wins. With
        // no match, the query is left as created, without any select call.
        if (queryUUID != null) {
          providers:
          for (MTQueryProvider provider : queryProviders) {
            for (MTNamedQuery q : provider.getModelQueries()) {
              if (queryUUID.equals(q.getUUID())) {
                namedQuery = q;
                // The cast requires the matched named query to wrap a model query.
                query = (MTModelQuery) q.getQuery();
                break providers;
              }
            }
          }
        }
        break;
    }
    // Applied after every selection type, including a named query, so the locked-revision rule
    // holds whatever the selection.
    if (modelFilters.contains(ContentFilter.LOCKED_REVISIONS)) {
      // Retrieve only locked revisions
      query = query.withLockedRevisions(includeNonRevised);
    }
    return query;
  }

  /*
   * Iterates over all models that should be included in the export
   */
  public MTIterator<MTModelHeader> findModelHeaders()
          throws MTAccessException
  {
    MTIterator<MTModelHeader> it = getModelQuery().execute().getHeaderIterator(MTModelHeader.class);
    // False means always-included models are returned as found rather than loaded, matching the
    // header results of the query.
    return new ExportModelIterator<MTModelHeader>(it, alwaysInclude, store.getCurrentWorkspace(), false);
  }

  /*
   * Iterates over all models that should be included in the export
   */
  public MTIterator<MTCompleteModel> findModels()
          throws MTAccessException
  {
    MTIterator<MTCompleteModel> it = getModelQuery().execute().getCompleteIterator(MTCompleteModel.class);
    // True makes the wrapper load always-included models in full, matching the complete models the
    // query returns.
    return new ExportModelIterator<MTCompleteModel>(it, alwaysInclude, store.getCurrentWorkspace(), true);
  }

  /*
   * Iterates over all documents that should be included in the export
   */
  public MTIterator<Document> findDocuments()
          throws MTAccessException
  {
    // Only ALL and LIST select documents; any other type, including NONE, gives an empty iterator.
    if (documentSelection == ConfigContentSelection.Type.ALL) {
      return store.getCurrentWorkspace().
              createQuery().documentSources().selectAll().
              execute().getIterator(Document.class);
    }
    else if (documentSelection == ConfigContentSelection.Type.LIST) {
      return store.getCurrentWorkspace().
              createQuery().documentSources().select(documentIDs).
              execute().getIterator(Document.class);
    }
    else // No docments selected
    {
      return MTIterator.empty(Document.class);
    }
  }

  /*
   * Iterates over all symbol headers that should be included in the export
   */
  public MTIterator<MTSymbolHeader> findSymbols()
          throws MTAccessException
  {
    // Any symbol selection type other than ALL yields an empty iterator.
    if (symbolSelection == ConfigContentSelection.Type.ALL) {
      return store.getCurrentWorkspace().findSymbolHeaders();
    }
    else {
      return MTIterator.empty(MTSymbolHeader.class);
    }
  }

  public MTNamedQuery getNamedQuery()
  {
    // Null until getModelQuery has run, directly or through findModelHeaders or findModels.
    return namedQuery;
  }

  private void readSettings(ConfigSettings settings)
  {
    ConfigContentSelection confModelSelection = settings.getModelSelection();
    if (confModelSelection != null) {
      modelSelection = confModelSelection.getType();
      // Each cast relies on the selection object being the subclass that matches its type; a
      // mismatch throws ClassCastException.
      if (confModelSelection.getType() == ConfigContentSelection.Type.LIST) {
        ConfigContentSelectionList list = (ConfigContentSelectionList) confModelSelection;
        modelUUIDs.addAll(list.getModels());
      }
      else if (confModelSelection.getType() == ConfigContentSelection.Type.SUBSET) {
        ConfigContentSelectionSubset subset = (ConfigContentSelectionSubset) confModelSelection;
        modelUUIDs.addAll(subset.getModels());
      }
      else if (confModelSelection.getType() == ConfigContentSelection.Type.NAMED_QUERY) {
        ConfigContentSelectionNamedQuery mtQuery = (ConfigContentSelectionNamedQuery) confModelSelection;
        queryUUID = mtQuery.getQuery();
      }
    }
    ConfigContentAlwaysInclude confAlwaysInclude = settings.getAlwaysInclude();
    if (confAlwaysInclude != null) {
      alwaysInclude.addAll(confAlwaysInclude.getModels());
    }
    // If several locked-revision filters appear, the flag of the last one wins.
    for (ConfigContentFilter filter : settings.getContentFilters()) {
      if (filter instanceof ConfigContentFilterCategories) {
        modelFilters.add(ContentFilter.CATEGORIES);
      }
      else if (filter instanceof ConfigContentFilterStatuses) {
        modelFilters.add(ContentFilter.STATUSES);
      }
      else if (filter instanceof ConfigContentFilterLockedRevisions) {
        modelFilters.add(ContentFilter.LOCKED_REVISIONS);
        includeNonRevised = ((ConfigContentFilterLockedRevisions) filter).isIncludeNonRevised();
      }
    }
    ConfigContentSelection confSymbolSelection = settings.getSymbolSelection();
    if (confSymbolSelection != null) {
      symbolSelection = confSymbolSelection.getType();
      if (symbolSelection == ConfigContentSelection.Type.LIST) {
        // TODO
      }
    }
    ConfigContentSelection confDocumentSelection = settings.getDocumentSelection();
    if (confDocumentSelection != null) {
      documentSelection = confDocumentSelection.getType();
      if (documentSelection == ConfigContentSelection.Type.LIST) {
        ConfigContentSelectionList list = (ConfigContentSelectionList) confDocumentSelection;
        documentIDs.addAll(list.getDocuments());
      }
    }
    ConfigContentLayers confLayerSelection = settings.getLayers();
    if (confLayerSelection != null) {
      removedLayers.addAll(confLayerSelection.getRemovedLayers());
    }
  }

  private MTModel replaceWithLockedRevision(MTModel model)
  {
    // Example: an unlocked revision whose parent is among the model's recorded revisions is
    // replaced by that parent, fetched by its ID from the model store. With no parent it gives
    // null, and the iterator then yields null.
    if (model != null) {
      if (model.getRevision().isLocked() || (includeNonRevised && model.getRevision().isFirst())) {
        return model;
      }
      else {
        Long parentID = getParentRevisionID(model);
        return parentID == null
               ? null
               : store.getModelStore().findModel(parentID);
      }
    }
    else {
      return null;
    }
  }

  private Long getParentRevisionID(MTModelHeader model)
  {
    // Scans the model's revision list for the entry whose revision is the current revision's
    // parent and returns that entry's ID. It returns null when there is no parent or no entry
    // matches.
    for (MTRevisionInfo info : model.findRevisions()) {
      if (model.getRevision().getParentRevision() != null
          && info.getRevision() == model.getRevision().getParentRevision()) {
        return info.getID();
      }
    }
    return null;
  }

  /**
   * Yields the always-included UUIDs first, each looked up in the workspace in turn, then the
   * query results without those UUIDs. It keeps at most one query result read ahead in pending.
   */
  private class ExportModelIterator<T> implements MTIterator<T>
  {

    private final MTWorkspace workspace;
    private final Set<String> alwaysInclude;
    /**
     * Counts always-included UUIDs consumed so far, including those that had no model.
     */
    private int pos = 0;
    private final Iterator<String> alwaysIncludeIterator;
    private final MTIterator<T> it;
    private final boolean complete;
    private T pending;

    public ExportModelIterator(MTIterator<T> it, Set<String> alwaysInclude, MTWorkspace workspace, boolean complete)
    {
      // The copy is used for membership checks, while the iterator walks the set that was passed
      // in.
      this.alwaysInclude = new HashSet(alwaysInclude);
      this.workspace = workspace;
      this.it = it;
      this.alwaysIncludeIterator = alwaysInclude.iterator();
      this.complete = complete;
    }

    @Override
    public void dispose()
    {
      it.dispose();
    }

    @Override
    public int getPosition()
    {
      // While UUIDs remain, the position is the count consumed. After that, for example, 2
      // always-included UUIDs plus query position 5 with one item read ahead gives 2 + 5 - 1 = 6.
      if (alwaysIncludeIterator.hasNext()) {
        return pos;
      }
      else {
        return alwaysInclude.size()
               + it.getPosition() - (pending != null ? 1 : 0);
      }
    }

    @Override
    public int getSize()
    {
      // Counts every always-included UUID, including any with no model, plus the query's size.
      return alwaysInclude.size() + it.getSize();
    }

    @Override
    public boolean hasNext()
    {
      // May read one item ahead from the query into pending.
      return alwaysIncludeIterator.hasNext() || fetchPending();
    }

    private boolean fetchPending()
    {
      // Skips null results and models already yielded from the always-included set, so no model
      // appears twice. The cast requires each element to be an MTModelHeader.
      while (pending == null && it.hasNext()) {
        T model = it.next();
        if (model != null && !alwaysInclude.contains(((MTModelHeader) model).getUUID())) {
          pending = model;
        }
      }
      return pending != null;
    }

    @Override
    public T next()
    {
      if (alwaysIncludeIterator.hasNext()) {
        try {
          MTModel model = null;
          do {
            // Each UUID counts toward pos even when the workspace has no model for it.
            pos++;
            String uuid = alwaysIncludeIterator.next();
            model = workspace.findModel(uuid);
          }
          while (model == null
              && alwaysIncludeIterator.hasNext());
          // If all remaining UUIDs lacked a model, control falls through to the query results, or
          // gives null when the query has nothing left.
          if (model == null && !it.hasNext()) {
            return null;
          }
          if (model != null) {
            // The model always should be included in the export
            if (modelFilters.contains(ContentFilter.LOCKED_REVISIONS)) {
              // Always-included models bypass the revision condition of the query, so they are
              // narrowed here.
              model = replaceWithLockedRevision(model);
            }
            if (model != null) {
              if (complete) {
                return (T) model.load();
              }
              else {
                return (T) model;
              }
            }
            else {
              return null;
            }
          }
        }
        catch (MTAccessException ex) {
          // Wrapped because Iterator.next cannot throw checked exceptions.
          throw new RuntimeException("Uncaught MTAccessException:", ex);
        }
      }
      // Reached once all UUIDs are used, or when the last UUIDs had no model but the query has
      // more results.
      fetchPending();
      T model = pending;
      pending = null;
      return model;
    }

    @Override
    public void remove()
    {
      // Removal is always passed to the query iterator, even after an always-included element was
      // returned.
      it.remove();
    }

    @Override
    public Iterator<T> iterator()
    {
      return this;
    }

  }
}
