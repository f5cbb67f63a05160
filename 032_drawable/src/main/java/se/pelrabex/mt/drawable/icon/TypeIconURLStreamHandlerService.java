/*
 * Answers URLs of the "icon" scheme. Paths in the categories symbol, edge and model produce PNG
 * bytes rendered through a DrawableIconFactory, or a plain-text list of the valid icon URLs. Every
 * other path is opened through URLS. The bind, unbind and model-extension methods and
 * openTypeConnection all synchronize on this instance. As a result the id-to-type maps and caches
 * are never read while a collaborator changes or the maps are rebuilt. Rendered and fallback
 * images are cached by URL path and by size.
 */
package se.pelrabex.mt.drawable.icon;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.swing.Icon;

import org.osgi.service.url.AbstractURLStreamHandlerService;

import se.pelrabex.extensions.drawable.DrawableFactory;
import se.pelrabex.extensions.renderer.RendererService;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.type.Type;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * URL handler for model element icons. URLs should be in one of the forms:
 * <ul>
 * <li>icon:category/size/type</li>
 * <li>icon:category/size</li>
 * </ul>
 * The category should be one of "symbol", "edge" or "model". The size should be
 * an integer indicating width (and height, icons are expected to be square) in
 * pixels. "type" should name the symbol variant, edge type or model type. The latter form is
 * used to get a list of valid icon URLs for the given category and size.
 *
 */
public class TypeIconURLStreamHandlerService extends AbstractURLStreamHandlerService {

    /**
     * The factory's store, renderer and drawable factories are fed only through this service's
     * bind methods.
     */
    private static final Logger LOG = Logger.getLogger(TypeIconURLStreamHandlerService.class.getName());
    private final DrawableIconFactory factory = new DrawableIconFactory();
    private final List<ModelExtension> modelExtensions = new CopyOnWriteArrayList<>();
    /**
     * Maps rebuilt by updateTypes from every model extension, keyed by type ID.
     */
    private final Map<String, ModelType> modelTypes = new HashMap<>();
    private final Map<String, SymbolVariant> symbolVariants = new HashMap<>();
    private final Map<String, EdgeType> edgeTypes = new HashMap<>();

    /**
     * Keyed by the full URL path, so "symbol/16/task" and "symbol/16/task@2x" are cached
     * separately.
     */
    private final Map<String, Object> imageCache = new WeakHashMap<>();
    /**
     * One transparent question-mark PNG per pixel size, shared by every unknown type of that size.
     */
    private final Map<Integer, byte[]> fallbackCache = new WeakHashMap<>();

    /**
     * The "icon" scheme names bundled images too ("icon:o16/name.png"): those are read from the
     * class path as URLS reads them, without waiting for an icon that is being rendered.
     */
    @Override
    public URLConnection openConnection(URL url) throws IOException {
        // The first path segment decides whether the URL is a type icon; for "icon:symbol/16/task"
        // it is "symbol".
        String category = url.getPath().split("/")[0];
        if (!"symbol".equals(category) && !"edge".equals(category) && !"model".equals(category)) {
            return URLS.createURL(url.toExternalForm()).openConnection();
        }
        return openTypeConnection(url);
    }

    private synchronized URLConnection openTypeConnection(URL url) throws IOException {
        String path = url.getPath();
        String[] parts = path.split("/");
        // Three segments name one icon image, two name a list of icons, and any other count is
        // rejected.
        if (parts.length == 3) {
            String category = parts[0];
            String sizeString = parts[1];
            String type = parts[2];
            // A non-numeric size, as in a styled theme icon, is a malformed type icon URL.
            if (!sizeString.matches("\\d+")) {
                throw new IOException("Malformed icon url: " + url);
            }
            int size = Integer.parseInt(sizeString);
            // A "@2x" suffix asks for double resolution. Example: "symbol/16/task@2x" renders type
            // "task" at 32x32.
            if (type.endsWith("@2x")) {
                type = type.substring(0, type.length() - 3);
                size *= 2;
            }

            Object cached = imageCache.get(path);
            byte[] imageData;
            if (cached != null) {
                imageData = (byte[]) cached;
            } else {
                // Failures while rendering propagate and leave nothing in the cache.
                imageData = createImage(category, size, type);
                imageCache.put(path, imageData);
            }
            return new IconURLConnection(url, imageData);
        } else if (parts.length == 2) {
            String category = parts[0];
            String size = parts[1];
            return createListConnection(url, category, size);
        }
        throw new IOException("Malformed icon url: " + url);
    }

    private byte[] createImage(String category, int size, String type) throws IOException {
        switch (category) {
            case "symbol":
                SymbolVariant variant = symbolVariants.get(type);
                // An unknown type ID does not fail but yields the fallback image of the requested
                // size.
                return variant == null 
                        ? createFallback(size)
                        : createImage(size, variant);
            case "edge":
                EdgeType edgeType = edgeTypes.get(type);
                return edgeType == null
                        ? createFallback(size)
                        : createImage(size, edgeType);
            case "model":
                ModelType modelType = modelTypes.get(type);
                return modelType == null
                        ? createFallback(size)
                        : createImage(size, modelType);
            default:
                throw new IOException("Unknown category in URL: " + category);
        }
    }

    private byte[] createImage(int size, SymbolVariant type) {
        return createImage(factory.createDrawableIcon(type, new Dimension(size, size)));
    }

    private byte[] createImage(int size, EdgeType type) {
        return createImage(factory.createDrawableIcon(type, new Dimension(size, size)));
    }

    private byte[] createImage(int size, ModelType type) {
        return createImage(factory.createDrawableIcon(type, new Dimension(size, size)));
    }

    private byte[] createImage(Icon icon) {
        try {
            // Paints onto a fully transparent ARGB canvas at the origin with no component, then
            // encodes it as PNG. The IOException from encoding is rethrown unchecked.
            BufferedImage img = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2 = img.createGraphics();
            g2.setBackground(new Color(0, 0, 0, 0));
            g2.clearRect(0, 0, icon.getIconWidth(), icon.getIconHeight());
            icon.paintIcon(null, g2, 0, 0);
            g2.dispose();

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    private byte[] createFallback(int size) {
        byte[] cachedFallback = fallbackCache.get(size);
        if (cachedFallback != null) {
            return cachedFallback;
        }
        try {
            BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            g.setBackground(new Color(0, 0, 0, 0));
            g.clearRect(0, 0, size, size);
            try {
                // The question-mark image is read through URLS at the requested size.
                Icon question = new HiDpiIcon(URLS.createURL("icon:t" + size + "/question.png"));
                question.paintIcon(null, g, 0, 0);
            } catch (Exception ex) {
                // A missing or unreadable question-mark image is only logged; the transparent
                // image is still encoded and cached.
                Logger.getLogger(TypeIconURLStreamHandlerService.class.getName()).log(Level.WARNING, "Failed to write question.png in size " + size + "x" + size, ex);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            byte[] data = out.toByteArray();
            fallbackCache.put(size, data);
            return data;
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    private void updateTypes() {
        // Rebuilt from scratch, so removing an extension drops its types. Extensions later in the
        // list overwrite earlier ones that share an ID. Duplicate IDs within one extension make
        // Collectors.toMap throw IllegalStateException.
        modelTypes.clear();
        symbolVariants.clear();
        edgeTypes.clear();

        for (ModelExtension me : modelExtensions) {
            Collector<ModelType, ?, Map<String, ModelType>> c1 = Collectors.toMap(Type::getID, t -> t);
            modelTypes.putAll(me.getModelTypes().stream().collect(c1));

            Collector<EdgeType, ?, Map<String, EdgeType>> c2 = Collectors.toMap(Type::getID, t -> t);
            edgeTypes.putAll(me.getEdgeTypes().stream().collect(c2));

            // Symbol types themselves are not registered, only their variants, which are flattened
            // into one map keyed by variant ID.
            symbolVariants.putAll(me.getSymbolTypes().stream()
                    .flatMap(t -> t.getVariants().stream())
                    .collect(Collectors.toMap(Type::getID, v -> v)));
        }
    }

    /**
     * Hands over a copy of the key set, so the list reflects the types present when the
     * connection is opened.
     */
    private URLConnection createListConnection(URL url, String category, String size) throws IOException {
        Set<String> types;
        switch (category) {
            case "symbol":
                // All three categories accept any size string here, since the size is only copied
                // into the listed URLs.
                types = symbolVariants.keySet();
                break;
            case "edge":
                types = edgeTypes.keySet();
                break;
            case "model":
                types = modelTypes.keySet();
                break;
            default:
                throw new IOException("Unknown category in URL: " + category);
        }
        return new ListURLConnection(url, category, size, new HashSet<>(types));
    }

    protected synchronized void bindDrawableFactory(DrawableFactory df) {
        factory.addDrawableFactory(df);
    }

    protected synchronized void unbindDrawableFactory(DrawableFactory df) {
        factory.removeDrawableFactory(df);
    }

    protected synchronized void bindStore(MTStore store) {
        factory.setStore(store);
    }

    protected synchronized void unbindStore(MTStore store) {
        // Icons created after this hold a null store, while already created icons keep the store
        // they were given.
        factory.setStore(null);
    }

    protected synchronized void bindRendererService(RendererService service) {
        // The new renderer is also pushed into every icon the factory still tracks.
        factory.setRenderer(service.createDrawableRenderer(service.getDefaultFlavor()));
    }

    protected synchronized void unbindRendererService(RendererService renderer) {
        // Tracked icons paint nothing until a renderer is bound again.
        factory.setRenderer(null);
    }

    protected synchronized void addModelExtension(ModelExtension me) {
        modelExtensions.add(me);
        // Cached images are kept, so previously rendered paths keep their bytes after the types
        // change.
        updateTypes();
    }

    protected synchronized void removeModelExtension(ModelExtension me) {
        modelExtensions.remove(me);
        updateTypes();
    }

}
