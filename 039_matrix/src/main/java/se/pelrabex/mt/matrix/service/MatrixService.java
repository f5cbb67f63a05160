/*
 * Keeps the matrices stored as plugin data in the current workspace and tells listeners when they
 * are added, saved, removed, refreshed or closing. The store, data provider and factories are
 * injected through setters and held in atomic references. setStore must come before any matrix
 * lookup, because those methods read the store directly. Store and data provider events become
 * MatrixServiceListener notifications, which are delivered on the Swing event thread. Query events
 * received as a QueryListener are passed straight on to registered query listeners.
 */
package se.pelrabex.mt.matrix.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import org.osgi.service.component.ComponentContext;

import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.fop.FOPFactory;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTWorkspaceHeader;
import se.pelrabex.extensions.store.event.MTRepositoryStateListener;
import se.pelrabex.extensions.store.plugin.MTDataProvider;
import se.pelrabex.extensions.store.query.MTQueryProvider;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.mt.matrix.storage.Matrix;
import se.pelrabex.mt.matrix.storage.MatrixDataProvider;
import se.pelrabex.mt.matrix.storage.relation.RelationFactory;
import se.pelrabex.mt.queries.storage.QueryListener;
import se.pelrabex.mt.queries.storage.StoredQuery;

public class MatrixService implements QueryListener {

  private final ResourceBundle langBundle = ResourceBundle.getBundle("i18n");
  /**
   * Holds both MatrixServiceListener and QueryListener registrations, keyed by class, so each fire
   * method reaches only its own kind.
   */
  private final EventListenerList listeners = new EventListenerList();
  private final List<ModelExtension> modelExtensions;
  private final List<MTQueryProvider> queryProviders;
  private final RelationFactory relationFactory;
  /**
   * Set by setStore; most methods dereference it without a null check, so a store must have been
   * set first.
   */
  private final AtomicReference<MTStore> store = new AtomicReference<>();
  private final AtomicReference<DrawableIconFactory> drawableIconFactory
          = new AtomicReference<>();
  private final AtomicReference<FOPFactory> fopFactory = new AtomicReference<>();
  private final AtomicReference<MatrixDataProvider> dataProvider
          = new AtomicReference<>();

  public MatrixService() {
    // Copy-on-write lists let readers iterate a stable snapshot while extensions or providers are
    // added or removed from another thread.
    this.modelExtensions = new CopyOnWriteArrayList<>();
    this.queryProviders = new CopyOnWriteArrayList<>();
    this.relationFactory = new RelationFactory();
  }

  protected void activate(ComponentContext cc) {
  }

  /**
   * Unhooks listeners on deactivation; the injected references stay set.
   */
  protected void deactivate(ComponentContext cc) {
    dispose();
  }

  public void addModelExtension(final ModelExtension ext) {
    // Extensions are deduplicated by UUID, not identity: a second extension with an existing UUID
    // is ignored and never reaches the relation factory.
    final boolean exists
            = modelExtensions.stream().anyMatch(
                    extension -> extension.getUUID().equals(ext.getUUID()));
    if (!exists) {
      modelExtensions.add(ext);
      this.relationFactory.addModelExtension(ext);
    }
  }

  public void removeModelExtension(final ModelExtension ext) {
    // Removal matches by equals on the list, not by UUID, and the relation factory is told whether
    // or not anything was removed.
    modelExtensions.remove(ext);
    this.relationFactory.removeModelExtension(ext);
  }

  public void addQueryProvider(MTQueryProvider provider) {
    this.queryProviders.add(provider);
  }

  public void removeQueryProvider(MTQueryProvider provider) {
    this.queryProviders.remove(provider);
  }

  public void setDrawableIconFactory(final DrawableIconFactory drawableIconFactory) {
    this.drawableIconFactory.set(drawableIconFactory);
  }

  public void setStore(final MTStore newStore) {
    // The listener moves from the old store to the new one, so events from a replaced store stop
    // arriving.
    if (store.get() != null)
      store.get().removeRepositoryStateListener(repositoryStateListener);

       this.store.set(newStore);
       relationFactory.setStore(store.get());
       // newStore must be non-null, since a listener is registered on it; reloadMatrices then
       // fires a refresh if a workspace is already open.
       newStore.addRepositoryStateListener(repositoryStateListener);
       reloadMatrices();
  }

  public void setFOPFactory(final FOPFactory factory) {
    fopFactory.set(factory);
  }

  public MatrixDataProvider getDataProvider() {
    return dataProvider.get();
  }

  public void setDataProvider(final MTDataProvider dataProvider) {
    // The cast throws ClassCastException for any provider that is not a MatrixDataProvider; each
    // change it later reports becomes a serviceRefreshed notification.
    this.dataProvider.set((MatrixDataProvider)dataProvider);
    this.dataProvider.get().addChangeListener(dataProviderListener);
    this.dataProvider.get().setMatrixService(this);
  }

  /**
   * Reverses the listener registrations made by setStore and setDataProvider; the store and
   * provider references are kept.
   */
  public void dispose() {
    if (store.get() != null)
      store.get().removeRepositoryStateListener(repositoryStateListener);

    if (dataProvider.get() != null) {
      dataProvider.get().removeChangeListener(dataProviderListener);
      dataProvider.get().setMatrixService(null);
    }
  }

  @Override
  public void queriesUpdated() {
    // Query events are forwarded synchronously on the calling thread, unlike matrix events, which
    // go through fire.
    fireQueriesUpdated();
  }

  @Override
  public void querySaved(StoredQuery query) {
    fireQuerySaved(query);
  }

  @Override
  public void queryRemoved(StoredQuery query) {
    fireQueryRemoved(query);
  }

  public void addMatrixModelListener(final MatrixServiceListener l) {
    listeners.add(MatrixServiceListener.class, l);
  }

  public void removeMatrixModelListener(final MatrixServiceListener l) {
    listeners.remove(MatrixServiceListener.class, l);
  }

  public void addQueryListener(final QueryListener l) {
    listeners.add(QueryListener.class, l);
  }

  public void removeQueryListener(final QueryListener l) {
    listeners.remove(QueryListener.class, l);
  }

  public List<Matrix> findMatrices() {
    // Without an open workspace an empty, modifiable list is returned and nothing is saved.
    if (store.get().getCurrentWorkspace() == null)
      return new ArrayList<>();

    List<Matrix> matrices = new ArrayList<>();
    // Selects plugin data with key matrix whose provider UUID matches a fresh MatrixDataProvider,
    // the same kind createMatrix stores.
    final MTIterator<MTPluginData> it = store.get().getCurrentWorkspace()
            .createQuery()
            .pluginData().selectAll()
            .withDataKey("matrix")
            .withProvider(new MatrixDataProvider().getProviderUUID().toString())
            .execute().getIterator(MTPluginData.class);
    for (final MTPluginData data : it) {
      matrices.add(createMatrix(data));
    }

    // a matrix may lack a title in some language; add one and save it
    final Set<Matrix> toSave = new HashSet<>();
    // Example: with languages en and sv and a matrix titled only in en, addTitle adds sv and the
    // set holds that matrix once, however many titles it lacked.
    final List<MTLanguage> langs = store.get().getCurrentLanguages();
    for (final MTLanguage lang : langs) {
      for (final Matrix matrix: matrices) {
        if (matrix.getTitle(lang) == null) {
          matrix.addTitle(lang);
          toSave.add(matrix);
        }
      }
    }

    // the matrix may have titles with deleted languages
    // remove those for consistency
    List<String> langUUIDs = langs.stream()
            .map(lang -> lang.getUUID())
            .collect(Collectors.toList());

    // Matrices for which retainTitles returns true join the save set; the filtered list is used
    // only for that.
    final List<Matrix> retained = matrices.stream()
            .filter(m -> m.retainTitles(langUUIDs))
            .collect(Collectors.toList());
    toSave.addAll(retained);

    // Saving here fires matrixAdded or matrixSaved, so merely listing matrices can notify
    // listeners.
    toSave.forEach(matrix -> saveMatrix(matrix));

    // Sorts in place by the no-argument title, ignoring case, so Beta comes after alpha.
    Collections.sort(matrices, (Matrix a, Matrix b) -> {
      return a.getTitle().compareToIgnoreCase(b.getTitle());
    });
    return matrices;
  }

  public Matrix findMatrixByUUID(final String uuid) {
    Objects.requireNonNull(uuid);
    // Each lookup reruns the full findMatrices query, including any title repair and saves; null
    // means no match.
    for (final Matrix matrix : findMatrices()) {
      if (uuid.equals(matrix.getUUID()))
        return matrix;
    }
    return null;
  }

  public Matrix createMatrix() {
    // The new matrix is backed by plugin data in the current repository but is not saved until
    // saveMatrix is called.
    return createMatrix(store.get().getCurrentRepository().createPluginData(
            new MatrixDataProvider(), "matrix"));
  }

  public Matrix createMatrix(final MTPluginData data) {
    return new Matrix(store.get(), data, relationFactory, queryProviders);
  }

  public Matrix copyMatrix(final Matrix source) {
    MTPluginData data = store.get().getCurrentRepository().createPluginData(
            new MatrixDataProvider(), "matrix");
    // Every occurrence of the source UUID in the text content is replaced by the new data's UUID,
    // so the copy does not carry its source's identity.
    data.setTextContent(source.getData().getTextContent()
            .replace(source.getUUID(), data.getUUID()));
    data.setBinaryContent(source.getData().getBinaryContent());
    Matrix copy = createMatrix(data);
    // Each current language title gets a space and the localized copySuffix appended; the copy is
    // returned unsaved.
    store.get().getCurrentLanguages().forEach(
            language -> copy.setTitle(language,
                    copy.getTitle(language) + " " +langBundle.getString("copySuffix")));
    return copy;
  }

  public void removeMatrix(final Matrix matrix) {
    try {
      // matrixRemoved is fired only if remove does not throw; a remote change is logged at SEVERE
      // and swallowed, and listeners are not told.
      matrix.remove();
      fireMatrixRemoved(matrix);
    } catch (MTRemoteChangeException ex) {
      Logger.getLogger(MatrixService.class.getName()).log(Level.SEVERE, null, ex);
    }
  }

  public void saveMatrix(final Matrix matrix) {
    try {
      // Persistence is checked before save, so the first save of a matrix fires matrixAdded and
      // each later one fires matrixSaved; on failure neither fires.
      if (!matrix.isPersisted()) {
        matrix.save();
        fireMatrixAdded(matrix);
      } else {
        matrix.save();
        fireMatrixSaved(matrix);
      }
    } catch (MTRemoteChangeException ex) {
      Logger.getLogger(MatrixService.class.getName()).log(Level.SEVERE, null, ex);
    }
  }

  public void reloadMatrices() {
    if (store.get().getCurrentWorkspace() != null)
      openWorkspace();
  }

  public MTLanguage getCurrentLanguage() {
    return store.get().getCurrentLanguage();
  }

  public List<MTLanguage> getLanguages() {
    return store.get().getCurrentLanguages();
  }

  public DrawableIconFactory getDrawableIconFactory() {
    return drawableIconFactory.get();
  }

  public FOPFactory getFOPFactory() {
    return fopFactory.get();
  }

  public MTStore getStore() {
    return store.get();
  }

  public Set<ModelExtension> getModelExtensions() {
    // Returns a copy, so callers cannot change the registered extensions.
    return new HashSet<>(modelExtensions);
  }

  public List<MTQueryProvider> getQueryProviders() {
    // A read-only view of the live list, so it reflects later additions and removals.
    return Collections.unmodifiableList(queryProviders);
  }

  public String getMatrixTitle(final MTPluginData matrixData) {
    // Builds a throwaway Matrix just to read its title.
    return new Matrix(store.get(), matrixData, relationFactory, queryProviders).getTitle();
  }

  private void openWorkspace() {
    fireRefreshRequest();
  }

  private void closeRepository() {
    fireClosing();
  }

  private void fireMatrixRemoved(Matrix m) {
    fire(l -> l.matrixRemoved(m.getUUID()));
  }

  private void fireMatrixAdded(Matrix m) {
    fire(l -> l.matrixAdded(m));
  }

  private void fireMatrixSaved(Matrix m) {
    fire(l -> l.matrixSaved(m.getUUID()));
  }

  /**
   * Runs listeners at once when already on the Swing event thread and otherwise queues them there,
   * so listeners always run on that thread; with queued delivery the caller returns before they
   * run.
   */
  private void fire(Consumer<MatrixServiceListener> c) {
    Runnable r = () -> {
      // getListeners returns an array snapshot, so listeners added or removed during delivery do
      // not affect this round.
      Stream.of(listeners.getListeners(MatrixServiceListener.class)).forEach(c);
    };
    if (SwingUtilities.isEventDispatchThread()) {
      r.run();
    } else {
      SwingUtilities.invokeLater(r);
    }
  }

  private void fireQueriesUpdated() {
    for (final QueryListener l : listeners.getListeners(QueryListener.class))
      l.queriesUpdated();
  }

  private void fireQueryRemoved(final StoredQuery query) {
    for (final QueryListener l : listeners.getListeners(QueryListener.class))
      l.queryRemoved(query);
  }

  private void fireQuerySaved(final StoredQuery query) {
    for (final QueryListener l : listeners.getListeners(QueryListener.class))
      l.querySaved(query);
  }

  private final MTRepositoryStateListener repositoryStateListener =
          new MTRepositoryStateListener() {
    // Opening a repository alone triggers nothing; a refresh follows only when a workspace opens.
    @Override public void repositoryOpened(MTRepositoryHeader repository, MTWorkspaceHeader workspace) {
      // no action
    }

    @Override public void workspaceOpened(MTWorkspaceHeader workspace) {
      openWorkspace();
    }

    @Override public void repositoryClosing(MTRepositoryHeader repository, MTWorkspaceHeader workspace) {
      closeRepository();
    }
  };

  private final ChangeListener dataProviderListener = new ChangeListener() {
    @Override public void stateChanged(ChangeEvent e) {
      // Any change the data provider reports refreshes listeners rather than naming a specific
      // matrix.
      fireRefreshRequest();
    }
  };

  private void fireRefreshRequest() {
    fire(listener -> listener.serviceRefreshed());
  }

  private void fireClosing() {
    fire(listener -> listener.serviceClosing());
  }

}
