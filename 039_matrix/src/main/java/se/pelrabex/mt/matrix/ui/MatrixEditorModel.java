/*
 * Wraps a Matrix for editing: each setter writes through to the matrix, raises the needSave flag
 * when the value really differs, and forwards the change to the registered MatrixModelListeners.
 * The constructor subscribes to list events from the store and query events from the service.
 * These drive relation replacement or removal and axis reselection, and dispose must be called to
 * unsubscribe. Slow work runs through SwingWorker-backed CompletableFutures that complete on the
 * event thread, whereas save must run off that thread and posts its flag reset back onto it. The
 * candidate axis queries are cached, and the cache is invalidated when a stored query is removed.
 */
package se.pelrabex.mt.matrix.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.store.MTCachedList;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.event.ListChangeEvent;
import se.pelrabex.extensions.store.event.MTListListener;
import se.pelrabex.extensions.store.query.MTNamedQuery;
import se.pelrabex.extensions.store.query.MTQueryProvider;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.mt.matrix.export.pdf.MatrixPDFExport;
import se.pelrabex.mt.matrix.service.MatrixService;
import se.pelrabex.mt.matrix.service.NativeMatrixStore;
import se.pelrabex.mt.matrix.storage.Matrix;
import se.pelrabex.mt.matrix.storage.relation.CustomRelations;
import se.pelrabex.mt.matrix.storage.relation.Relation;
import se.pelrabex.mt.matrix.storage.relation.RelationType;
import se.pelrabex.mt.queries.storage.QueryListener;
import se.pelrabex.mt.queries.storage.StoredQuery;

/**
 * Editor model wrapping a {@link Matrix}; tracks unsaved changes and notifies {@link MatrixModelListener}s
 * about edits and about changes to the lists and queries the matrix depends on.
 */
public class MatrixEditorModel {

    private final Matrix matrix;
    private final Set<ModelExtension> extensions;
    private final Collection<MTQueryProvider> queryProviders;
    private final MTListListener relationListener;
    private final QueryListener listListener;
    private final List<MatrixModelListener> listeners;
    private final MatrixService service;
    private final MTStore store;
    private final NativeMatrixStore nativeStore;
    /**
     * Sorted copy of the last computed axis candidates; reads and refills lock on the list itself.
     */
    private final List<MTNamedQuery> cachedQueries = new ArrayList<>();
    /**
     * When false, the next findXValues rebuilds cachedQueries from the providers.
     */
    private final AtomicBoolean isCacheFresh = new AtomicBoolean(false);
    private boolean isNew;
    /**
     * Sticky dirty flag: setters only ever OR into it, and only the invokeLater step in save
     * clears it.
     */
    private boolean needSave;

    public MatrixEditorModel(Matrix matrix, MatrixService service, MTStore store, Set<ModelExtension> extensions, Collection<MTQueryProvider> queryProviders, boolean isNew) {
        this.matrix = matrix;
        this.extensions = extensions;
        this.queryProviders = queryProviders;
        this.isNew = isNew;
        this.listeners = new ArrayList<>();
        // A new matrix counts as unsaved from the start.
        this.needSave = isNew;
        this.service = service;
        this.store = store;
        this.nativeStore = new NativeMatrixStore(store);
        // Store list events map to relation handling; listAdded reaches relationAdded, which does
        // nothing.
        relationListener = new MTListListener() {
            @Override
            public void listAdded(MTList list, MTRepository repository) {
                relationAdded(list);
            }

            @Override
            public void listRemoved(MTList list, MTRepository repository) {
                relationRemoved(list);
            }

            @Override
            public void listChanged(MTList list, ListChangeEvent evt) {
                relationChanged(list);
            }
        };
        // Only saved and removed queries are handled; queriesUpdated is ignored.
        listListener = new QueryListener() {
            @Override
            public void queriesUpdated() {
            }

            @Override
            public void querySaved(StoredQuery list) {
                listSaved(list);
            }

            @Override
            public void queryRemoved(StoredQuery list) {
                listRemoved(list);
            }
        };
        // Both registrations stay in place until dispose removes them, so every model must be
        // disposed.
        store.addListListener(relationListener);
        service.addQueryListener(listListener);
    }

    public MatrixService getService() {
        return service;
    }

    public String getTitle(MTLanguage lang) {
        return matrix.getTitle(lang);
    }

    public CompletableFuture<Optional<MTNamedQuery>> findXAxis() {
        return this.execute(matrix::getXQuery);
    }

    public CompletableFuture<Optional<MTNamedQuery>> findYAxis() {
        return this.execute(matrix::getYQuery);
    }

    public void setTitle(String title) {
        // title must be non-null because equals is called on it.
        needSave = needSave || !title.equals(matrix.getTitle());
        matrix.setTitle(title);
        listeners.forEach(l -> l.titleChanged(title));
    }

    public void setXGrouping(String grouping) {
        // Null-aware comparison: null to "a" and "a" to null both mark dirty, null to null does
        // not.
        needSave = needSave || (matrix.getXQueryGrouping() == null && grouping != null) || (matrix.getXQueryGrouping() != null && !matrix.getXQueryGrouping().equals(grouping));
        matrix.setXQueryGrouping(grouping);
        listeners.forEach(l -> l.xGroupingChanged(grouping));
    }

    public void setYGrouping(String grouping) {
        needSave = needSave || (matrix.getYQueryGrouping() == null && grouping != null) || (matrix.getYQueryGrouping() != null && !matrix.getYQueryGrouping().equals(grouping));
        matrix.setYQueryGrouping(grouping);
        listeners.forEach(l -> l.yGroupingChanged(grouping));
    }

    public void setXColorPattern(List<String> colorPattern) {
        // Colour-pattern setters mark dirty but notify no listener.
        needSave = needSave || !matrix.getXColorPattern().equals(colorPattern);
        matrix.setXColorPattern(colorPattern);
    }

    public void setYColorPattern(List<String> colorPattern) {
        needSave = needSave || !matrix.getYColorPattern().equals(colorPattern);
        matrix.setYColorPattern(colorPattern);
    }

    public void setXAxis(MTNamedQuery selected) {
        // A missing X query UUID compares as "", so choosing any query when none was set marks
        // dirty; selected must be non-null.
        needSave = needSave || !Optional.ofNullable(matrix.getXQueryUUID()).orElse("").equals(selected.getUUID().toString());
        matrix.setXQuery(Optional.of(selected));
        listeners.forEach(l -> l.xAxisChanged(selected));
    }

    public void clearXAxis() {
        // The condition reduces to: dirty unless the stored UUID is the empty string, so null and
        // "abc" mark dirty and "" does not.
        needSave = needSave || (matrix.getXQueryUUID() != null && !matrix.getXQueryUUID().isEmpty()) || matrix.getXQueryUUID() == null;
        matrix.setXQuery(Optional.empty());
        listeners.forEach(l -> l.xAxisRemoved());
    }

    public void setYAxis(MTNamedQuery selected) {
        needSave = needSave || !Optional.ofNullable(matrix.getYQueryUUID()).orElse("").equals(selected.getUUID().toString());
        matrix.setYList(Optional.of(selected));
        listeners.forEach(l -> l.yAxisChanged(selected));
    }

    public void clearYAxis() {
        needSave = needSave || (matrix.getYQueryUUID() != null && !matrix.getYQueryUUID().isEmpty()) || matrix.getYQueryUUID() == null;
        matrix.setYList(Optional.empty());
        listeners.forEach(l -> l.yAxisRemoved());
    }

    public List<Relation> getRelations() {
        return matrix.getRelations();
    }

    public String getUUID() {
        return matrix.getUUID();
    }

    public boolean isNew() {
        return isNew;
    }

    /**
     * Runs matrix.validate on a worker thread; the future completes in done() on the event thread,
     * and an exception from validate completes it exceptionally with the ExecutionException.
     */
    public CompletableFuture<Optional<String>> validate() {
        final CompletableFuture<Optional<String>> result = new CompletableFuture<>();
        new SwingWorker<Optional<String>, Object>() {
            @Override
            protected Optional<String> doInBackground() throws Exception {
                return matrix.validate();
            }

            @Override
            protected void done() {
                try {
                    result.complete(get());
                } catch (InterruptedException | ExecutionException ex) {
                    result.completeExceptionally(ex);
                }
            }
        }.execute();
        return result;
    }

    public void addPEMatrixModelListener(MatrixModelListener listener) {
        listeners.add(listener);
    }

    public void removePEMatrixModelListener(MatrixModelListener listener) {
        listeners.remove(listener);
    }

    public void invalidateCaches() {
        // Same effect as set(false): a fresh cache becomes stale, and a stale one stays stale.
        isCacheFresh.compareAndSet(true, false);
    }

    public CompletableFuture<List<MTNamedQuery>> findXValues() {
        return execute(() -> {
            // Returns a copy, so callers cannot alter the cache.
            if (isCacheFresh.get()) {
                synchronized (cachedQueries) {
                    return new ArrayList<>(cachedQueries);
                }
            }
            List<MTNamedQuery> result = new ArrayList<>();
            for (MTQueryProvider provider : queryProviders) {
                // Keeps queries whose result types include the model, symbol, document or user
                // class, compared by Class identity.
                result.addAll(provider.getQueries().stream().filter(query -> query.getQuery().getResultTypes().stream().anyMatch(clazz -> clazz == MTModel.class || clazz == MTSymbol.class || clazz == Document.class || clazz == MTUser.class)).collect(Collectors.toList()));
            }
            // Sorted by name, which also decides which query listRemoved picks as the replacement
            // axis.
            Collections.sort(result, Comparator.comparing(MTNamedQuery::getName));
            synchronized (cachedQueries) {
                cachedQueries.clear();
                cachedQueries.addAll(result);
                // The flag is set inside the lock only after the list is refilled.
                isCacheFresh.set(true);
            }
            return result;
        });
    }

    public CompletableFuture<List<MTNamedQuery>> findYValues() {
        // Y candidates are exactly the X candidates, served from the same cache.
        return findXValues();
    }

    public List<EdgeType> getEdgeTypes() {
        // Flattens the edge types of every extension in the set's iteration order.
        return extensions.stream().flatMap(mext -> mext.getEdgeTypes().stream()).collect(Collectors.toList());
    }

    public void removeModelExtension(ModelExtension ext) {
        // Changes the set passed to the constructor directly.
        extensions.remove(ext);
    }

    public void addModelExtension(ModelExtension ext) {
        extensions.add(ext);
    }

    void save() {
        // Precondition: saveMatrix may block, so callers must invoke save from a background
        // thread.
        if (SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("Cannot save on the event thread");
        }
        try {
            service.saveMatrix(matrix);
            // Flags are reset on the event thread only after saveMatrix returned, and listeners
            // hear saved only if something was actually dirty.
            SwingUtilities.invokeLater(() -> {
                boolean neededSave = needSave;
                needSave = false;
                isNew = false;
                if (neededSave) {
                    listeners.forEach(l -> l.saved());
                }
            });
        } catch (Exception ex) {
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "", ex);
            // Logged and rethrown; needSave and isNew stay unchanged, so the editor still reports
            // changes.
            throw ex;
        }
    }

    boolean hasChanges() {
        return needSave || isNew;
    }

    void dispose() {
        store.removeListListener(relationListener);
        service.removeQueryListener(listListener);
        listeners.clear();
    }

    void changeRelation(Relation oldRelation, Relation newRelation) {
        // Changes made by the user mark dirty; relationChanged passes false for refreshes driven
        // by the store.
        changeRelation(oldRelation, newRelation, true);
    }

    MatrixPDFExport createPDFExport() {
        return new MatrixPDFExport(service.getFOPFactory());
    }

    /**
     * Works on a copy and writes it back with setRelations, so the matrix only ever sees a whole
     * new list.
     */
    private void changeRelation(Relation oldRelation, Relation newRelation, boolean isSaveNeeded) {
        List<Relation> rels = new ArrayList<>(matrix.getRelations());
        int index = -1;
        for (int i = 0; i < rels.size(); i++) {
            Relation current = rels.get(i);
            // Matches by identity, not equals; if oldRelation is absent, nothing changes and no
            // listener is called.
            if (current == oldRelation) {
                index = i;
                break;
            }
        }
        if (index != -1) {
            rels.remove(index);
            // Replacing at the same index keeps the relation order.
            rels.add(index, newRelation);
            matrix.setRelations(rels);
            needSave = needSave || isSaveNeeded;
            listeners.stream().forEach(l -> l.relationChanged(oldRelation, newRelation));
        }
    }

    void removeRelation(Relation toRemove) {
        List<Relation> rels = new ArrayList<>(matrix.getRelations());
        for (int i = 0; i < rels.size(); i++) {
            if (rels.get(i) == toRemove) {
                // Only the first identical occurrence is removed; an absent relation is silently
                // ignored.
                rels.remove(i);
                matrix.setRelations(rels);
                needSave = true;
                listeners.stream().forEach(l -> l.relationRemoved(toRemove));
                return;
            }
        }
    }

    void addRelation(Relation relation) {
        List<Relation> rels = new ArrayList<>(matrix.getRelations());
        // An instance already present by identity is not added a second time.
        boolean exists = rels.stream().filter(r -> r == relation).findAny().isPresent();
        if (!exists) {
            rels.add(relation);
            matrix.setRelations(rels);
            needSave = true;
            listeners.stream().forEach(l -> l.relationAdded(relation));
        }
    }

    boolean isHideEmpty() {
        return matrix.isHideEmpty();
    }

    void setHideEmpty(boolean hide) {
        boolean old = matrix.isHideEmpty();
        matrix.setHideEmpty(hide);
        needSave = needSave || old != hide;
        // Listeners get (!hide, hide) even when the value did not change.
        listeners.forEach(l -> l.hideEmptyChanged(!hide, hide));
    }

    Matrix getMatrix() {
        return matrix;
    }

    MTCachedList createCachedList(MTList list) {
        return store.getCurrentRepository().createCachedList(list);
    }

    MTRepository getCurrentRepository() {
        return store.getCurrentRepository();
    }

    NativeMatrixStore getNativeStore() {
        return nativeStore;
    }

    List<MTList> findRelativeLists() {
        return store.getCurrentRepository().findRelativeLists();
    }

    /**
     * Runs the callable in a SwingWorker and completes the future in done() on the event thread,
     * so stages attached before completion also run there. Failures complete the future
     * exceptionally and are logged.
     */
    static <T> CompletableFuture<T> execute(Callable<T> supplier) {
        final CompletableFuture<T> result = new CompletableFuture<>();
        new SwingWorker<T, Void>() {
            @Override
            protected T doInBackground() throws Exception {
                return supplier.call();
            }

            @Override
            protected void done() {
                try {
                    result.complete(get());
                } catch (InterruptedException | ExecutionException ex) {
                    result.completeExceptionally(ex);
                    Logger.getLogger(MatrixEditorModel.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }.execute();
        return result;
    }

    private void listSaved(StoredQuery list) {
        // On the event thread, each listener is first offered the saved query as a change, and it
        // is treated as an addition only if the listener reports that it did not know it.
        findListQuery(list.getUUID()).ifPresent(query -> SwingUtilities.invokeLater(() -> {
            listeners.stream().forEach(l -> {
                if (!l.xValueChanged(query)) {
                    l.xValueAdded(query);
                }
                if (!l.yValueChanged(query)) {
                    l.yValueAdded(query);
                }
            });
        }));
    }

    private void relationAdded(MTList relation) {
    }

    private void listRemoved(StoredQuery list) {
        // Cleared first so the reselection below cannot return the removed query from the cache.
        invalidateCaches();
        // True only when the X axis holds a non-empty UUID equal to the removed query's UUID.
        boolean needNewXList = Optional.ofNullable(matrix.getXQueryUUID()).filter(uuid -> !uuid.isEmpty()).map(x_uuid -> x_uuid.equals(list.getUUID())).orElse(false);
        boolean needNewYList = Optional.ofNullable(matrix.getYQueryUUID()).filter(uuid -> !uuid.isEmpty()).map(y_uuid -> y_uuid.equals(list.getUUID())).orElse(false);
        if (needNewXList || needNewYList) {
            // Both affected axes get the first candidate by name, or are cleared when no
            // candidates remain. This runs later, after listeners below have heard of the removal.
            findXValues().thenAccept(lists -> {
                Optional<MTNamedQuery> first = lists.stream().findFirst();
                if (needNewXList && first.isPresent()) {
                    setXAxis(first.get());
                } else if (needNewXList) {
                    clearXAxis();
                }
                if (needNewYList && first.isPresent()) {
                    setYAxis(first.get());
                } else if (needNewYList) {
                    clearYAxis();
                }
            });
        }
        // Every listener hears the removal for both axes, whether or not the matrix used that
        // query.
        listeners.stream().forEach(l -> {
            l.xValueRemoved(list.getUUID());
            l.yValueRemoved(list.getUUID());
        });
    }

    private void relationRemoved(MTList relation) {
        // On the event thread, removes every custom relation whose relative list has the removed
        // list's UUID; removeRelation marks dirty.
        SwingUtilities.invokeLater(() -> matrix.getRelations().stream().filter(rel -> rel.getType() == RelationType.CUSTOM_RELATIONS).map(CustomRelations.class::cast).filter(rel -> relation.getUUID().equals(rel.getRelativeList().getUUID())).forEach(rel -> removeRelation(rel)));
    }

    private void relationChanged(MTList relation) {
        SwingUtilities.invokeLater(() -> {
            // Matches are collected before any replacement, so changeRelation, which swaps the
            // matrix's relation list, does not interfere with the filtering.
            List<CustomRelations> oldRelations = matrix.getRelations().stream().filter(rel -> rel.getType() == RelationType.CUSTOM_RELATIONS).map(CustomRelations.class::cast).filter(rel -> relation.getUUID().equals(rel.getRelativeList().getUUID())).collect(Collectors.toList());
            oldRelations.forEach(old -> {
                MTCachedList cachedList = store.getCurrentRepository().createCachedList(relation);
                // The rebuilt relation keeps the old icon settings but wraps a fresh cached list
                // of the changed list.
                CustomRelations newr = new CustomRelations(cachedList, old.isDefaultIcon(), old.getCustomIconURLs(), () -> store.getCurrentRepository().findRelativeLists());
                // false: a refresh coming from the store does not itself mark the matrix dirty.
                changeRelation(old, newr, false);
            });
        });
    }

    private Optional<MTNamedQuery> findListQuery(String uuid) {
        // Searches the model, symbol, document and user queries of every provider for a matching
        // UUID string; findAny returns any one match.
        return queryProviders.stream().flatMap(provider -> Stream.concat(provider.getModelQueries().stream(), Stream.concat(provider.getSymbolQueries().stream(), Stream.concat(provider.getDocumentQueries().stream(), provider.getUserQueries().stream())))).filter(query -> query.getUUID().toString().equals(uuid)).findAny();
    }

    public void clearXColorPattern() {
        // Clearing a colour pattern neither marks dirty nor notifies listeners.
        matrix.clearXColorPattern();
    }

    public void clearYColorPattern() {
        matrix.clearYColorPattern();        
    }

}
