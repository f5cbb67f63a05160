/*
 * Gives REST-layer callers access to an MTStoreImpl: it looks up model, symbol and edge types,
 * resolves image URLs, builds vertex drawables, and creates color transformers, edge paths,
 * routers and plugin data. Most methods hand the call straight to the store or to a constructor
 * that receives the store. getVertexDrawable does the real work in two passes. First, factories
 * that support the vertex's symbol variant create and transform a drawable. Then other factories
 * that support the model type transform it further, in priority order. The store's current
 * repository and renderer are read on every call, so the results depend on the store's state at
 * that moment.
 */
package se.pelrabex.mt.store.bridge;

import java.awt.Point;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.drawable.DrawableFactory;
import se.pelrabex.extensions.renderer.DrawableRenderer;
import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTColorTransformer;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTEdge;
import se.pelrabex.extensions.store.MTEdgePath;
import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.mt.rest.JsonData;
import se.pelrabex.mt.store.MTColorTransformerImpl;
import se.pelrabex.mt.store.MTEdgePathImpl;
import se.pelrabex.mt.store.MTHsbColorTransformerImpl;
import se.pelrabex.mt.store.MTPluginDataImpl;
import se.pelrabex.mt.store.MTStoreImpl;
import se.pelrabex.mt.store.types.UnknownVertexDrawable;
import se.pelrabex.mt.tools.URLS;

public class StoreRestBridge {
    private final MTStoreImpl store;

    public StoreRestBridge(MTStoreImpl store) {
        this.store = store;
    }

    public ModelType getModelType(String id) {
        return this.store.getModelType(id);
    }

    public SymbolType getSymbolType(String id) {
        return this.store.getSymbolType(id);
    }

    public EdgeType getEdgeType(String id) {
        return this.store.getEdgeType(id);
    }
    
    /**
     * A null variantId selects the first variant of the symbol type, so that type must have at
     * least one variant or get(0) throws.
     */
    public SymbolVariant getSymbolVariant(String typeId, String variantId) {
        if (variantId == null) {
            return getSymbolType(typeId).getVariants().get(0);
        }
    	return this.store.getSymbolVariant(typeId, variantId);
    }

    public URL getVertexImageURL(String urlString) {
        if (urlString == null) {
            return null;
        }

        // A string that parses as a UUID counts as an image id and becomes an "mt:image/<uuid>"
        // URL. Any other string fails to parse, the IllegalArgumentException is swallowed, and the
        // string is used as the URL unchanged.
        try {
            UUID.fromString(urlString);
            return URLS.createURL("mt:image/" + urlString);
        } catch (IllegalArgumentException ex) {}
        return URLS.createURL(urlString);
    }

    public Drawable getVertexDrawable(MTCompleteVertex vertex) {
        // The placeholder ensures a drawable is always returned, even when no factory supports the
        // variant.
        Drawable drawable = new UnknownVertexDrawable(vertex.getUUID());
        // Collects every factory that supports the variant, so the second pass does not apply it
        // again as a plain transformer.
        Set<DrawableFactory> visited = new HashSet<>();
        boolean createdDrawable = false;
        // Every supporting factory is tried, not just the first. A later factory's non-null
        // drawable replaces an earlier one's, so store order decides the result.
        for (DrawableFactory factory : this.store.getDrawableFactories()) {
            if (factory.supportsSymbolVariant(vertex.getVariant())) {
                Drawable d = factory.createDrawable(vertex.getVariant());
                if (d != null) {
                    drawable = d;
                    createdDrawable = true;
                    // In this pass the transform needs only a current repository. The renderer is
                    // passed as-is, even if it is null.
                    if (this.store.getCurrentRepository() != null) {
                        d = factory.transformDrawable(drawable, vertex, this.store.getDrawableRenderer(), this.store.getCurrentRepository().getCurrentColorScheme());
                        if (d != null) {
                            drawable = d;
                        }
                    }
                }
                visited.add(factory);
            }
        }
        // The second pass runs only when a factory built a real drawable, so the placeholder is
        // never transformed.
        if (createdDrawable) {
            List<DrawableFactory> transformFactories = new ArrayList<>();
            this.store.getDrawableFactories().stream()
                    .filter((factory) -> (!visited.contains(factory) && factory.supportsVertexTransform(vertex.getModel().getType())))
                    .forEach((factory) -> {
                        transformFactories.add(factory);
                    });
            // Sorts ascending by TransformPriority enum order, with a null priority counted as
            // DEFAULT. Collections.sort is stable, so factories with equal priority keep the
            // store's order.
            Collections.sort(transformFactories, (o1, o2) -> {
                DrawableFactory.TransformPriority prio1 = Optional.ofNullable(o1.getTransformPriority(vertex)).orElse(DrawableFactory.TransformPriority.DEFAULT);
                DrawableFactory.TransformPriority prio2 = Optional.ofNullable(o2.getTransformPriority(vertex)).orElse(DrawableFactory.TransformPriority.DEFAULT);
                return prio1.compareTo(prio2);
            });
            for (DrawableFactory f : transformFactories) {
                // The renderer and repository are re-read for each factory. If either is null,
                // that factory's transform is skipped and the drawable is left as it was.
                DrawableRenderer renderer = this.store.getDrawableRenderer();
                MTRepository repo = this.store.getCurrentRepository();
                if (renderer != null && repo != null) {
                    MTColorScheme colorScheme = repo.getCurrentColorScheme();
                    Drawable d = f.transformDrawable(drawable, vertex, renderer, colorScheme);
                    if (d != null) {
                        drawable = d;
                    }
                }
            }
        }
        return drawable;
    }

    /**
     * An rgb value takes precedence over HSB. For example, rgb=0xFF0000 together with all three
     * HSB values still yields an MTColorTransformerImpl. HSB needs all three components; with no
     * rgb and any component missing, the result is null.
     */
    public MTColorTransformer getColorTransformer(Integer rgb, Float hue, Float sat, Float br) {
        if (rgb != null) {
            return new MTColorTransformerImpl(rgb);
        }
        if (hue != null && sat != null && br != null) {
            return new MTHsbColorTransformerImpl(hue, sat, br);
        }
        return null;
    }

    /**
     * The controlPoints function is handed on unevaluated, so MTEdgePathImpl decides when to call
     * it for the edge.
     */
    public MTEdgePath createEdgePath(MTEdge edge, Function<MTEdge, List<Point>> controlPoints) {
        return new MTEdgePathImpl(this.store, edge, controlPoints);
    }

    public EdgeRouter getEdgeRouter(String id) {
        return this.store.getRouterLookup().getRouter(id);
    }

    /**
     * Builds plugin data from explicit ids. The overload below builds it from a JSON payload
     * instead, and both bind it to this store.
     */
    public MTPluginData createPluginData(final String provider, final String dataType, final Long modelID, final Long symbolID, final Long documentID, final Long repositoryID, final Long snapshotID, boolean root) {
        return new MTPluginDataImpl(this.store, provider, dataType, modelID, symbolID, documentID, repositoryID, snapshotID, root);
    }

    public MTPluginData createPluginData(JsonData json) {
        return new MTPluginDataImpl(this.store, json);
    }
}
