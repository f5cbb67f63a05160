/*
 * Builds DrawableIcon instances for edge types, symbol variants, model types and explicit
 * drawables, using the first registered DrawableFactory that supports the requested type. The
 * store and renderer are kept in atomic references and copied into each icon when it is created.
 * Every created icon is also remembered in a weak map, so a later setRenderer call reaches all
 * icons that are still in use. A later setStore call reaches only icons created after it.
 */
package se.pelrabex.mt.drawable.icon;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.Icon;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.drawable.DrawableFactory;
import se.pelrabex.extensions.renderer.DrawableRenderer;
import se.pelrabex.extensions.renderer.RendererService;
import se.pelrabex.extensions.store.MTColorTransformer;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolVariant;

public class DrawableIconFactory implements se.pelrabex.extensions.drawable.DrawableIconFactory {

    private final AtomicReference<MTStore> store = new AtomicReference<>();
    private final AtomicReference<DrawableRenderer> renderer = new AtomicReference<>();
    private final List<DrawableFactory> drawableFactories = new CopyOnWriteArrayList<>();
    /**
     * Used as a weak set: the values are ignored, and icons that are no longer referenced
     * elsewhere drop out on their own.
     */
    private final Map<DrawableIcon, Object> icons = Collections.synchronizedMap(new WeakHashMap<>());

    public void setRendererService(RendererService service) {
        if (service == null) {
            // Existing icons keep their renderer here; only icons created afterwards get the null
            // renderer.
            renderer.set(null);
        } else {
            // The renderer is created for the service's default flavor.
            renderer.set(service.createDrawableRenderer(service.getDefaultFlavor()));
        }
    }

    public void setStore(MTStore store) {
        this.store.set(store);
    }

    public void setRenderer(DrawableRenderer renderer) {
        this.renderer.set(renderer);
        // Iterating a synchronized map's view needs the map's own lock; without it a concurrent
        // put could break the stream.
        synchronized (icons) {
            icons.keySet()
                    .stream()
                    .forEach(icon -> icon.setRenderer(renderer));
        }
    }

    public void addDrawableFactory(DrawableFactory factory) {
        drawableFactories.add(factory);
    }

    public void removeDrawableFactory(DrawableFactory factory) {
        drawableFactories.remove(factory);
    }

    public Icon createDrawableIcon(EdgeType type, Dimension size) {
        // A null drawable is accepted; such an icon keeps its size but paints nothing.
        Drawable drawable = getDrawable(type);
        DrawableIcon result = new EdgeTypeDrawableIcon(store.get(), renderer.get(), drawable, size, type);
        icons.put(result, "");
        return result;
    }

    public Icon createDrawableIcon(SymbolVariant variant, Dimension size) {
        Drawable drawable = getDrawable(variant);
        DrawableIcon result = new SymbolVariantDrawableIcon(store.get(), renderer.get(), drawable, size, variant);
        icons.put(result, "");
        return result;
    }

    public Icon createDrawableIcon(SymbolVariant variant, Dimension size, final MTColorTransformer transf) {
        Drawable drawable = getDrawable(variant);
        // The given transformer replaces the colour scheme's transformer for this icon; the border
        // stroke and border colour still come from the scheme.
        DrawableIcon result = new SymbolVariantDrawableIcon(store.get(), renderer.get(), drawable, size, variant) {
            @Override
            protected MTColorTransformer getColorTransformer() {
                return transf;
            }
        };
        icons.put(result, "");
        return result;
    }

    public Icon createDrawableIcon(ModelType type, Dimension size) {
        Drawable drawable = getDrawable(type);
        // A plain DrawableIcon: no colour transformer, no border and no shadow.
        DrawableIcon result = new DrawableIcon(store.get(), renderer.get(), drawable, size);
        icons.put(result, "");
        return result;
    }

    /**
     * Scales the drawable evenly to fit the icon, keeping the width to height ratio of its natural
     * size, and centres it.
     */
    public Icon createDrawableIcon(Drawable drawable, Dimension size, final Dimension drawableSize) {
        DrawableIcon result = new DrawableIcon(store.get(), renderer.get(), drawable, size) {
            @Override
            protected Rectangle getDrawableBounds(Rectangle iconBounds, boolean shadow) {
                // Without a usable natural size the drawable is stretched over the whole icon.
                if (drawableSize == null || drawableSize.width <= 0 || drawableSize.height <= 0) {
                    return iconBounds;
                }
                // The smaller axis scale wins so both sides fit. Example: icon 32x32 and drawable
                // 64x32 give a scale of min(0.5, 1.0) = 0.5. The result is 32x16 at offset (0, 8).
                double scale = Math.min((double) iconBounds.width / drawableSize.width,
                        (double) iconBounds.height / drawableSize.height);
                int width = (int) Math.round(drawableSize.width * scale);
                int height = (int) Math.round(drawableSize.height * scale);
                return new Rectangle(iconBounds.x + (iconBounds.width - width) / 2,
                        iconBounds.y + (iconBounds.height - height) / 2, width, height);
            }
        };
        icons.put(result, "");
        return result;
    }

    /**
     * Factories are asked in the order they were added, and the first that supports the variant
     * creates the drawable. The method returns null when none does.
     */
    private Drawable getDrawable(SymbolVariant variant) {
        for (DrawableFactory factory : drawableFactories) {
            if (factory.supportsSymbolVariant(variant)) {
                return factory.createDrawable(variant);
            }
        }
        return null;
    }

    private Drawable getDrawable(EdgeType type) {
        for (DrawableFactory factory : drawableFactories) {
            if (factory.supportsEdgeType(type)) {
                return factory.createDrawable(type);
            }
        }
        return null;
    }

    private Drawable getDrawable(ModelType type) {
        for (DrawableFactory factory : drawableFactories) {
            if (factory.supportsModelType(type)) {
                return factory.createDrawable(type);
            }
        }
        return null;
    }

}
