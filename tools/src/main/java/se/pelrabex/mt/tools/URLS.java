package se.pelrabex.mt.tools;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Creates URLs without checked exceptions, also for the application's own schemes.
 * <ul>
 * <li>{@code icon:category/size/type} (category "symbol", "edge" or "model") is opened through the
 * "icon" handler registered with the URL handlers service (the drawable part's type icon service)
 * when the OSGi client runs, and from {@code /icons/category/size/type.png} on the class path
 * otherwise.</li>
 * <li>{@code icon:collection/name} and {@code icon:collection/style/name} name a bundled image,
 * read from {@code /icons/collection/name} on the class path. Collection "t16", "t24", ... follows
 * the icon theme (system property {@code mt.icon.theme}: "I_COLLECTION" gives "i16", ...,
 * otherwise "o16", ...). A style such as {@code color1=ffffff&color2=ffffff}, as a path part or
 * as the query, recolours the image when no image is bundled for the styled path.</li>
 * <li>Any other scheme that the runtime does not know yet (such as {@code mt:}, registered by the
 * store once a repository is open) is looked up again when the URL is opened.</li>
 * </ul>
 */
public final class URLS {

    private static final String ICON = "icon";
    private static final URLStreamHandler ICON_HANDLER = new IconHandler();
    private static final URLStreamHandler DEFERRED_HANDLER = new DeferredHandler();

    private URLS() {
    }

    /**
     * @return the URL, or null for a null spec
     * @throws IllegalArgumentException when the spec names no scheme or cannot be parsed
     */
    public static URL createURL(String spec) {
        if (spec == null) {
            return null;
        }
        int colon = spec.indexOf(':');
        if (colon <= 0) {
            throw new IllegalArgumentException("No scheme in URL: " + spec);
        }
        String protocol = spec.substring(0, colon);
        try {
            if (ICON.equalsIgnoreCase(protocol)) {
                return new URL(null, spec, ICON_HANDLER);
            }
            try {
                return new URL(spec);
            } catch (MalformedURLException ex) {
                // A scheme whose handler is registered later, such as "mt:" from the store.
                return new URL(null, spec, DEFERRED_HANDLER);
            }
        } catch (MalformedURLException ex) {
            throw new IllegalArgumentException(ex.getMessage(), ex);
        }
    }

    /**
     * Opens a URL through the handler that the runtime has for its scheme when it is opened.
     */
    private static URLConnection openRegistered(URL url) throws IOException {
        return new URL(url.toExternalForm()).openConnection();
    }

    private static final class DeferredHandler extends URLStreamHandler {

        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            return openRegistered(url);
        }
    }

    private static final class IconHandler extends URLStreamHandler {

        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            String path = url.getPath();
            if (path.startsWith("/")) {
                path = path.substring(1);
            }
            String[] parts = path.split("/");
            if (parts.length == 3 && isRenderedCategory(parts[0])) {
                try {
                    return openRegistered(url);
                } catch (IOException | RuntimeException ex) {
                    // No type icon service: fall back to bundled images.
                }
                return openResource(url, "/icons/" + parts[0] + "/" + parts[1] + "/" + parts[2] + ".png");
            }
            if (parts.length == 2 && url.getQuery() != null && !url.getQuery().isEmpty()) {
                // "icon:o16/tag.png?color1=ff0000" is the same as "icon:o16/color1=ff0000/tag.png".
                URL plain = findResource("/icons/" + collection(parts[0]) + "/" + parts[1]);
                if (plain == null) {
                    throw new FileNotFoundException(url.toExternalForm());
                }
                return new ImageConnection(url, applyStyle(plain, url.getQuery()));
            }
            if (parts.length == 2) {
                return openResource(url, "/icons/" + collection(parts[0]) + "/" + parts[1]);
            }
            if (parts.length == 3) {
                String collection = collection(parts[0]);
                URL styled = findResource("/icons/" + collection + "/" + parts[1] + "/" + parts[2]);
                if (styled != null) {
                    return styled.openConnection();
                }
                URL plain = findResource("/icons/" + collection + "/" + parts[2]);
                if (plain == null) {
                    throw new FileNotFoundException(url.toExternalForm());
                }
                return new ImageConnection(url, applyStyle(plain, parts[1]));
            }
            throw new MalformedURLException("Malformed icon url: " + url);
        }

        private static boolean isRenderedCategory(String category) {
            return "symbol".equals(category) || "edge".equals(category) || "model".equals(category);
        }

        private static String collection(String collection) {
            if (collection.startsWith("t") && collection.length() > 1 && Character.isDigit(collection.charAt(1))) {
                String theme = "I_COLLECTION".equals(System.getProperty("mt.icon.theme")) ? "i" : "o";
                return theme + collection.substring(1);
            }
            return collection;
        }

        private static URLConnection openResource(URL url, String resource) throws IOException {
            URL found = findResource(resource);
            if (found == null) {
                throw new FileNotFoundException(url.toExternalForm());
            }
            return found.openConnection();
        }

        private static URL findResource(String resource) {
            URL found = URLS.class.getResource(resource);
            if (found == null) {
                ClassLoader context = Thread.currentThread().getContextClassLoader();
                if (context != null) {
                    found = context.getResource(resource.substring(1));
                }
            }
            return found;
        }

        /**
         * Recolours the visible pixels, keeping their alpha: with "color1" (or "color") alone every
         * visible pixel gets that colour; with "color2" too, pixels lighter than the image's mean
         * get color2.
         */
        private static byte[] applyStyle(URL image, String style) throws IOException {
            Map<String, String> values = new LinkedHashMap<>();
            for (String pair : style.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                }
            }
            BufferedImage source;
            try (InputStream in = image.openStream()) {
                source = ImageIO.read(in);
            }
            if (source == null) {
                throw new IOException("Not an image: " + image);
            }
            int w = source.getWidth();
            int h = source.getHeight();
            BufferedImage result = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Color color1 = parseColor(values.getOrDefault("color1", values.get("color")));
            Color color2 = parseColor(values.get("color2"));

            double meanLuminance = 0;
            int visible = 0;
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int argb = source.getRGB(x, y);
                    if ((argb >>> 24) != 0) {
                        meanLuminance += luminance(argb);
                        visible++;
                    }
                }
            }
            if (visible > 0) {
                meanLuminance /= visible;
            }
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int argb = source.getRGB(x, y);
                    int alpha = argb >>> 24;
                    Color target = null;
                    if (alpha != 0) {
                        target = color2 != null && luminance(argb) > meanLuminance ? color2 : color1;
                    }
                    result.setRGB(x, y, target == null ? argb : (alpha << 24) | (target.getRGB() & 0xffffff));
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(result, "png", out);
            return out.toByteArray();
        }

        private static double luminance(int argb) {
            return 0.299 * ((argb >> 16) & 0xff) + 0.587 * ((argb >> 8) & 0xff) + 0.114 * (argb & 0xff);
        }

        private static Color parseColor(String value) {
            if (value == null || value.isEmpty()) {
                return null;
            }
            switch (value.toLowerCase()) {
                case "white":
                    return Color.WHITE;
                case "black":
                    return Color.BLACK;
                default:
                    try {
                        return new Color(Integer.parseInt(value.startsWith("#") ? value.substring(1) : value, 16));
                    } catch (NumberFormatException ex) {
                        return null;
                    }
            }
        }
    }

    private static final class ImageConnection extends URLConnection {

        private final byte[] data;

        ImageConnection(URL url, byte[] data) {
            super(url);
            this.data = data;
        }

        @Override
        public void connect() {
        }

        @Override
        public InputStream getInputStream() {
            return new ByteArrayInputStream(data);
        }

        @Override
        public String getContentType() {
            return "image/png";
        }

        @Override
        public int getContentLength() {
            return data.length;
        }
    }
}
