/*
 * Applies XML-configured decorators to vertex drawables and vertex labels, and supports no model
 * types, symbol variants or edges. On activation it copies the repository's attribute types and
 * registers listeners that keep that list and a per-vertex cache current. It then builds the store
 * on its single-thread executor and loads the configuration for the current color scheme. Parsing
 * runs on the executor, while replacing the decorator list and clearing the cache happen on the
 * Swing event thread. Lookups pick the matching decorator with the lowest index and memoise it per
 * vertex ID, recording vertices per symbol so symbol events can evict them.
 */
package se.pelrabex.fieldsdrawable;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.parser.Parser;
import org.osgi.service.component.ComponentContext;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.drawable.DrawableFactory;
import se.pelrabex.extensions.renderer.DrawableRenderer;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTAttributeTypeHeader;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.event.MTAttributeTypeListener;
import se.pelrabex.extensions.store.event.MTSymbolStoreListener;
import se.pelrabex.extensions.store.event.SymbolChangeEvent;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.fieldsdrawable.persistance.FDStore;
import se.pelrabex.mt.repository.session.RepositorySession;

public class FieldsDrawableFactory implements DrawableFactory {

    private RepositorySession session;

    private FDStore fdStore;

    private Shell shell;

    /**
     * Copy-on-write, so getDecorator can stream it while setDecoratorConfiguration clears and
     * refills it.
     */
    private final List<Decorator> decorators = new CopyOnWriteArrayList<>();

    /**
     * Runs configuration parsing, is handed to FDStore on activation, and is shut down in
     * deactivate.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Shared by reference with every Decorator built here, so listener updates reach their filters
     * without rebuilding decorators.
     */
    private final List<MTAttributeType> attributeTypes = new CopyOnWriteArrayList<>();

    /**
     * Daemon timer, so it does not keep the JVM alive; this file only cancels it on deactivation.
     */
    private final Timer cleaner = new Timer("attribute-value-cleaner", true);

    /**
     * Title of the color scheme of the last successful load; a failed load leaves it unchanged.
     */
    private String colorSchemeTitle;

    private final ConcurrentMap<Long, Decorator> cache = new ConcurrentHashMap<>();

    /**
     * Symbol ID to IDs of vertices with a cached decorator, used to evict those entries; this file
     * only adds to it.
     */
    private final ConcurrentMap<Long, Set<Long>> symbolIdToVertexIdsMap = new ConcurrentHashMap<>();

    private final MTAttributeTypeListener attributeTypeListener = new MTAttributeTypeListener() {
        @Override
        public void attributeTypeAdded(MTAttributeType mtAttributeType, MTRepository mtRepository) {
            attributeTypes.add(mtAttributeType);
        }

        @Override
        public void attributeTypeRemoved(MTAttributeType mtAttributeType, MTRepository mtRepository) {
            attributeTypes.remove(mtAttributeType);
        }

        @Override
        public void attributeTypeChanged(MTAttributeType mtAttributeType, MTRepository mtRepository) {
            // Replaces the first entry with the same UUID in place, keeping its position; a
            // changed type with no UUID match is not added.
            for (int i = 0; i < attributeTypes.size(); ++i) {
                MTAttributeTypeHeader header = attributeTypes.get(i);
                if (header.getUUID().equals(mtAttributeType.getUUID())) {
                    attributeTypes.set(i, mtAttributeType);
                    break;
                }
            }
        }
    };

    private final MTSymbolStoreListener symbolListener = new MTSymbolStoreListener() {
        @Override
        public void symbolChanged(MTSymbol symbol, SymbolChangeEvent symbolChangeEvent) {
            // Only event type 2 evicts; other symbol changes keep cached decorators.
            if (symbolChangeEvent.getEventType() == 2) {
                // A symbol with no recorded vertices is skipped; otherwise each of its vertices is
                // re-matched on next lookup.
                Optional.ofNullable(symbolIdToVertexIdsMap.get(symbol.getID()))
                        .ifPresent(vertexIds -> vertexIds.forEach(cache::remove));
            }
        }

        @Override
        public void symbolAdded(MTSymbol symbol, MTWorkspace mtWorkspace, MTRepository mtRepository) {

        }

        @Override
        public void symbolRemoved(MTSymbol symbol, MTWorkspace mtWorkspace, MTRepository mtRepository) {
            Optional.ofNullable(symbolIdToVertexIdsMap.get(symbol.getID()))
                    .ifPresent(vertexIds -> vertexIds.forEach(cache::remove));
        }

        @Override
        public void revisionCreated(MTSymbol symbol, Collection<MTModel> collection, MTWorkspace mtWorkspace, MTRepository mtRepository) {

        }

        @Override
        public void revisionLocked(MTSymbol symbol, MTWorkspace mtWorkspace, MTRepository mtRepository) {

        }

        @Override
        public void revisionChanged(MTSymbol symbol, MTWorkspace mtWorkspace, MTRepository mtRepository) {

        }
    };

    protected void setShell(Shell shell) {
        this.shell = shell;
    }

    protected void setSession(RepositorySession session) {
        this.session = session;
    }

    /**
     * Needs setSession and setShell first, since the session is used here and the shell in load.
     */
    protected void activate(ComponentContext cc) throws Exception {

        final MTStore store = session.getStore();

        // Initial snapshot; the listener registered next keeps it current.
        attributeTypes.addAll(store.getCurrentRepository().findAttributeTypes());

        store.addMTAttributeTypeListener(attributeTypeListener);

        store.getSymbolStore().addMTSymbolStoreListener(symbolListener);

        // Must precede load, which reads fdStore.
        fdStore = new FDStore(getExecutor());

        load();

    }

    /**
     * Loads the stored configuration for the current color scheme, substitutes a new one when the
     * store returns null, applies it and resolves to null. The shell is marked busy before the
     * work and cleared whatever the outcome.
     */
    public CompletableFuture<Void> load() {

        // A repository with no color scheme yields a null title, which is passed to the store as
        // is.
        final MTColorScheme currentColorScheme = session.getStore().getCurrentRepository().getCurrentColorScheme();

        final String currentColorSchemeTitle =
                currentColorScheme != null ?
                        currentColorScheme.getTitle() :
                        null;

        shell.setBusy(true);

        return fdStore.loadDecorators(session.getStore().getCurrentRepository(), currentColorSchemeTitle)
                .thenCompose(doc -> {
                    // A null document is replaced by whatever createNewDecorator yields.
                    if(doc == null)
                        return fdStore.createNewDecorator();

                    return CompletableFuture.completedFuture(doc);
                })
                .thenCompose(doc -> setDecoratorConfiguration(doc.toString()))
                .thenApply(decorators -> null)
                .whenComplete((result, error) -> {

                    shell.setBusy(false);

                    // On failure the error is logged, title and cache are left alone, and the
                    // returned future still completes exceptionally.
                    if (error != null) {
                        Logger.getLogger(getClass().getName()).log(Level.SEVERE, "", error);
                    } else {

                        this.colorSchemeTitle = currentColorSchemeTitle;

                        // Cleared again after recording the title, dropping decorators resolved
                        // between the swap and this point.
                        this.cache.clear();

                    }
                })
                .thenApply(v -> null);


    }

    /**
     * Cancels the timer, detaches both listeners, then waits at most five seconds for queued
     * executor work; the wait result is not checked.
     */
    protected void deactivate(ComponentContext cc) throws Exception {
        this.cleaner.cancel();

        session.getStore().removeMTAttributeTypeListener(attributeTypeListener);

        session.getStore().getSymbolStore().removeMTSymbolStoreListener(symbolListener);

        executor.shutdown();

        executor.awaitTermination(5L, TimeUnit.SECONDS);
    }

    @Override
    public String getIdentifier() {
        return "fields-drawable-factory";
    }

   @Override
    public String getType() {
        return "fields-drawable";
    }

    public List<MTAttributeType> getAttributeTypes() {
        // A copy, so callers cannot alter the list shared with the decorators.
        return new ArrayList<>(attributeTypes);
    }

    /**
     * Parses the configuration on the executor into one Decorator per decorator element, then on
     * the Swing event thread replaces the active list and clears the cache. Null is treated as
     * empty text, which yields an empty list and removes every decorator. The returned future
     * completes after the swap, with the parsed list or the parse failure.
     */
    public CompletableFuture<? extends List<Decorator>> setDecoratorConfiguration(String configuration) {

        return CompletableFuture.supplyAsync(() -> {
            final String nonNullConfig = configuration == null ?  "" : configuration;
            // XML parser mode keeps element and attribute names as written, so Decorator's
            // selectors match them exactly.
            final Document config = Jsoup.parse(nonNullConfig, "", Parser.xmlParser());
            return config.select("decorator")
                    .stream()
                    .map(decorator -> new Decorator(decorator, attributeTypes))
                    .collect(Collectors.toList());

        }, executor)
        .whenCompleteAsync((val, err) -> {
            // A parse failure is rethrown on the event thread and leaves the current decorators
            // and cache untouched.
            if(throwOnEDT(err))
                return;

            decorators.clear();
            decorators.addAll(val);
            // Cleared after the swap so every vertex is re-matched against the new decorators.
            cache.clear();

        }, SwingUtilities::invokeLater);
    }

    /**
     * For a non-null throwable, schedules a later event-thread task that throws it wrapped in a
     * RuntimeException and returns true; returns false for null.
     */
    private boolean throwOnEDT(Throwable t) {
        if(t != null) {
            SwingUtilities.invokeLater(() -> {throw new RuntimeException(t);});
            return true;
        }

        return false;
    }

    @Override
    public boolean supportsVertexTransform(ModelType modelType) {
        return true;
    }

    @Override
    public Drawable transformDrawable(Drawable drawable, MTCompleteVertex vertex, DrawableRenderer<Graphics2D> drawableRenderer, MTColorScheme mtColorScheme) {
        // The renderer and color scheme are unused; a vertex with no matching decorator keeps its
        // drawable.
        final Decorator d = getDecorator(vertex);
        return d != null ? d.transform(drawable) : drawable;
    }

    @Override
    public Drawable decorateDrawable(Drawable drawable, MTCompleteVertex mtCompleteVertex) {
        return drawable;
    }

    @Override
    public boolean supportsModelType(ModelType modelType) {
        return false;
    }

    @Override
    public Drawable createDrawable(ModelType modelType) {
        throw new UnsupportedOperationException("No support for model types");
    }

    @Override
    public boolean supportsSymbolVariant(SymbolVariant symbolVariant) {
        return false;
    }

    @Override
    public boolean supportsVertexLabelTransform() {
        return true;
    }

    @Override
    public Drawable transformVertexLabelDrawable(Drawable drawable, MTCompleteVertex vertex) {
        final Decorator d = getDecorator(vertex);
        return d != null ? d.transformLabel(drawable) : drawable;
    }

    @Override
    public Drawable createDrawable(SymbolVariant symbolVariant) {
        throw new UnsupportedOperationException("No support for symbol variants");
    }

    @Override
    public boolean supportsEdgeType(EdgeType edgeType) {
        return false;
    }

    @Override
    public Drawable createDrawable(EdgeType edgeType) {
        throw new UnsupportedOperationException("No support for edge types");
    }

    @Override
    public Drawable createDrawable(MTCompleteEdge mtCompleteEdge) {
        throw new UnsupportedOperationException("No support for edges");
    }

    @Override
    public TransformPriority getTransformPriority(MTCompleteVertex mtCompleteVertex) {
        // Vertex transforms report LOW and prototype transforms LOWEST.
        return TransformPriority.LOW;
    }

    @Override
    public TransformPriority getTransformPriority(MTCompleteModel mtCompleteModel, SymbolVariant symbolVariant) {
        return TransformPriority.LOWEST;
    }

    @Override
    public Drawable transformPrototypeDrawable(Drawable drawable, SymbolVariant symbolVariant, MTCompleteModel mtCompleteModel, DrawableRenderer<Graphics2D> drawableRenderer, MTColorScheme mtColorScheme) {
        return drawable;
    }

    public Executor getExecutor() {
        return executor;
    }

    public FDStore getFdStore() {
        return fdStore;
    }

    /**
     * Among decorators whose filter matches, the smallest index wins, e.g. matches with indexes 5,
     * unset and 2 give the one with 2.
     */
    private Decorator getDecorator(MTCompleteVertex vertex) {
        // ConcurrentHashMap stores nothing when the function returns null, so a vertex with no
        // match is re-evaluated on every call.
        final Decorator decorator = cache.computeIfAbsent(vertex.getID(), v ->
                decorators
                        .stream()
                        .filter(dec -> dec.match(vertex))
                        .min(Comparator.comparingInt(Decorator::getIndex))
                        .orElse(null));

        if(decorator != null) {
            // Only vertices with a decorator are recorded, matching what the cache holds, so
            // symbol events can evict them.
            symbolIdToVertexIdsMap.computeIfAbsent(vertex.getSymbolID(), k -> ConcurrentHashMap.newKeySet()).add(vertex.getID());
        }

        return decorator;
    }

}
