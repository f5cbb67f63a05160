/*
 * Serves square PNG icons at a requested pixel size and converts between stored "icon:..." names
 * and public "/api/v1/icons/..." URLs that carry size, collection and style query parameters.
 * Requests pass from the getPNGIcon overloads through toInternalIconName to findInternalPNGIcon.
 * That method sends symbol, model and edge names to class path PNGs and loads other names through
 * a custom URL stream handler, first at the nearest stored size that is not smaller. Each icon
 * found is redrawn to the requested size. A missing icon becomes either a NotFoundException or a
 * generated white square with a red cross, and styles travel in URLs as "s_"-prefixed Base64
 * tokens of a sorted key=value list.
 */
package se.pelrabex.mt.backend.ejb.beans;

import jakarta.ejb.Stateless;
import jakarta.inject.Inject;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.NotFoundException;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import se.pelrabex.common.resources.IconURLConnectionFactory;
import se.pelrabex.mt.backend.dto.configurationtemplate.types.AlternativeObjectType;
import se.pelrabex.mt.backend.dto.configurationtemplate.types.ObjectType;

@Stateless
public class IconBean {
    /**
     * Public URL paths must begin with this prefix: toStoredIconName rejects any other path and
     * buildPublicIconUrl prepends it.
     */
    private static final String PUBLIC_ICON_PREFIX = "/api/v1/icons/";
    /**
     * Marks an encoded style token; decodeStyleToken rejects any token that lacks it.
     */
    private static final String STYLE_TOKEN_PREFIX = "s_";

    /**
     * These patterns match only the start of a name, so "icon:o24/home" matches with size group
     * "24", while an unlisted size such as "icon:o20/home" matches none and upscaleIcon leaves it
     * unchanged.
     */
    private static final Pattern ICON_TYPE_O = Pattern.compile("^icon:o(16|24|32|48|64)/");
    private static final Pattern ICON_TYPE_I = Pattern.compile("^icon:i(16|24|32|48|64)/");
    private static final Pattern ICON_TYPE_CLASSIC = Pattern.compile("^icon:(16|24|32|48)/");
    /**
     * Used only by isRenderedIconType, which supplies a dummy size so that just the type part is
     * tested.
     */
    private static final Pattern ICON_TYPE_RENDERED = Pattern.compile("^icon:(symbol|model|edge)/(16|24|32|48)/");

    /**
     * One handler per bean instance is reused for every URL that createIconURL builds.
     */
    private final IconURLStreamHandler iconURLStreamHandler = new IconURLStreamHandler();

    @Inject
    private Logger logger;

    public byte[] getPNGIcon(String iconName, int size) {
        // Defaults to returning the placeholder image rather than throwing.
        return getPNGIcon(iconName, size, true);
    }

    /**
     * iconName is already an internal "icon:" name here; no conversion from collection or style
     * takes place.
     */
    public byte[] getPNGIcon(String iconName, int size, boolean showUnknownIcon) {
        Optional<byte[]> iconData = findInternalPNGIcon(iconName, size);
        if (showUnknownIcon) {
            return iconData.orElseGet(() -> getUnknownIcon(size));
        }
        return iconData.orElseThrow(() -> new NotFoundException("Icon not found: " + iconName));
    }

    public byte[] getPNGIcon(String iconName, int size, boolean showUnknownIcon, String iconType, String collection, String style) {
        // toInternalIconName can throw BadRequestException before any lookup happens, for example
        // on a style given for the "i" collection.
        Optional<byte[]> iconData = findPNGIcon(iconName, size, iconType, collection, style);
        if (showUnknownIcon) {
            return iconData.orElseGet(() -> getUnknownIcon(size));
        }

        // The error message names the public URL form, so the client sees the address it asked
        // for.
        String requestedIcon = toPublicIconUrl(iconName, size, iconType, collection, style);
        return iconData.orElseThrow(() -> new NotFoundException("Icon not found: " + requestedIcon));
    }

    public Optional<byte[]> findPNGIcon(String iconName, int size, String iconType, String collection, String style) {
        String internalIconName = toInternalIconName(iconName, size, iconType, collection, style);
        return findInternalPNGIcon(internalIconName, size);
    }

    /**
     * Turns a stored name into a public URL. For example, "icon:o24/home" gives
     * "/api/v1/icons/home?size=24&collection=o" and "icon:symbol/16/X" gives
     * "/api/v1/icons/symbol/X?size=16".
     */
    public static String toCanvasIconUrl(String iconPath) {
        if (iconPath == null || iconPath.isBlank()) {
            throw new IllegalArgumentException("Invalid icon URL: " + iconPath);
        }

        if (!iconPath.startsWith("icon:")) {
            throw new IllegalArgumentException("Invalid icon URL: " + iconPath);
        }

        String path = iconPath.substring("icon:".length());
        String[] parts = path.split("/");
        if (parts.length < 2 || parts.length > 3) {
            throw new IllegalArgumentException("Invalid icon URL: " + iconPath);
        }

        String typeOrSizePart = parts[0];
        if (isRenderedIconType(typeOrSizePart)) {
            // A rendered type needs all three parts, so a two-part "icon:edge/X" has no size and
            // is rejected below.
            String sizePart = parts.length == 3 ? parts[1] : null;
            String name = parts.length == 3 ? parts[2] : parts[1];
            if (sizePart == null || sizePart.isBlank() || name == null || name.isBlank()) {
                throw new IllegalArgumentException("Invalid icon URL: " + iconPath);
            }
            return buildPublicIconUrl(
                name,
                Integer.parseInt(sizePart),
                typeOrSizePart,
                null,
                null
            );
        }

        // Digits are gathered from the whole first part, so "o24" and "24" both give "24". A digit
        // run too long for an int makes parseInt throw NumberFormatException, which is itself an
        // IllegalArgumentException.
        String sizePart = extractDigits(typeOrSizePart);
        if (sizePart.isBlank()) {
            throw new IllegalArgumentException("Invalid icon URL: " + iconPath);
        }

        // A classic part such as "24" gives null here, so a classic name with a style part is
        // rejected.
        String collection = normalizeCollection(typeOrSizePart);
        String name = parts[parts.length - 1];
        String style = null;
        // A middle part holds the legacy style, which is turned into a style token
        if (parts.length == 3) {
            if (collection == null) {
                throw new IllegalArgumentException("Invalid icon URL: " + iconPath);
            }
            // A blank middle part, as in "icon:o24//home", canonicalizes to null and leaves the
            // URL without a style. A malformed fragment surfaces as BadRequestException rather
            // than IllegalArgumentException.
            style = encodeStyleToken(canonicalizeLegacyStyle(parts[1]));
        }
        return buildPublicIconUrl(
            name,
            Integer.parseInt(sizePart),
            null,
            collection,
            style
        );
    }

    /**
     * Reverses toCanvasIconUrl: "/api/v1/icons/home?size=24&collection=o" gives "icon:o24/home". A
     * value that is already an "icon:" name is returned unchanged, and URI.create throws
     * IllegalArgumentException for malformed input.
     */
    public static String toStoredIconName(String iconUrl) {
        if (iconUrl == null || iconUrl.isBlank()) {
            throw new IllegalArgumentException("Invalid icon URL: " + iconUrl);
        }

        if (iconUrl.startsWith("icon:")) {
            return iconUrl;
        }

        URI uri = URI.create(iconUrl);
        String path = uri.getPath();
        if (path == null || !path.startsWith(PUBLIC_ICON_PREFIX)) {
            throw new IllegalArgumentException("Invalid icon URL: " + iconUrl);
        }

        String remainder = path.substring(PUBLIC_ICON_PREFIX.length());
        if (remainder.isBlank()) {
            throw new IllegalArgumentException("Invalid icon URL: " + iconUrl);
        }

        // Trailing empty segments are dropped by split, so a remainder made only of slashes yields
        // an empty array.
        String[] pathParts = remainder.split("/");
        if (pathParts.length == 0) {
            throw new IllegalArgumentException("Invalid icon URL: " + iconUrl);
        }

        List<String> queryParameters = new ArrayList<>();
        // The raw query is used, so values are not percent-decoded; style tokens use the URL-safe
        // Base64 alphabet and need no decoding.
        String query = uri.getRawQuery();
        if (query != null && !query.isBlank()) {
            Collections.addAll(queryParameters, query.split("&"));
        }

        Map<String, String> queryMap = new HashMap<>();
        for (String queryParameter : queryParameters) {
            if (queryParameter == null || queryParameter.isBlank()) {
                continue;
            }
            // "size=" yields an empty value that later falls back to 48, but a bare "size" without
            // '=' is rejected.
            String[] keyValue = queryParameter.split("=", 2);
            if (keyValue.length != 2 || keyValue[0].isBlank()) {
                throw new IllegalArgumentException("Invalid icon URL: " + iconUrl);
            }
            // Keys are trimmed before the duplicate check, so "size=1&size=2" fails here.
            if (queryMap.put(keyValue[0].trim(), keyValue[1].trim()) != null) {
                throw new IllegalArgumentException("Duplicate icon query parameter: " + keyValue[0]);
            }
        }

        // Known keys are removed from the map, so any key still left afterwards makes the URL
        // invalid.
        int size = parsePublicIconSize(queryMap.remove("size"), iconUrl);
        String collection = queryMap.remove("collection");
        String style = queryMap.remove("style");
        if (!queryMap.isEmpty()) {
            throw new IllegalArgumentException("Invalid icon URL: " + iconUrl);
        }

        // For example, "/api/v1/icons/symbol/X?size=16" gives "icon:symbol/16/X"; rendered icons
        // take neither collection nor style.
        if (pathParts.length == 2 && isRenderedIconType(pathParts[0])) {
            if (collection != null || style != null) {
                throw new IllegalArgumentException("Invalid icon URL: " + iconUrl);
            }
            return "icon:" + pathParts[0] + "/" + size + "/" + pathParts[1];
        }

        if (pathParts.length != 1) {
            throw new IllegalArgumentException("Invalid icon URL: " + iconUrl);
        }

        String name = pathParts[0];
        // A blank collection counts as absent, so a style given with it is then rejected as
        // needing a collection.
        if (collection != null && !collection.isBlank()) {
            String normalizedCollection = collection.trim();
            if (!normalizedCollection.equals("o") && !normalizedCollection.equals("i")) {
                throw new IllegalArgumentException("Invalid icon collection: " + collection);
            }
            // Unlike toInternalIconName, an empty "style=" value counts as present here and is
            // rejected for the "i" collection.
            if (style != null && !normalizedCollection.equals("o")) {
                throw new IllegalArgumentException("Icon style is only supported for the O collection.");
            }
            StringBuilder iconPath = new StringBuilder("icon:")
                .append(normalizedCollection)
                .append(size)
                .append("/");
            String legacyStyle = decodeStyleToken(style);
            if (legacyStyle != null && !legacyStyle.isBlank()) {
                iconPath.append(legacyStyle).append("/");
            }
            iconPath.append(name);
            return iconPath.toString();
        }

        if (style != null) {
            throw new IllegalArgumentException("Icon style requires an icon collection.");
        }
        // Classic form, for example "icon:48/home".
        return "icon:" + size + "/" + name;
    }

    /**
     * Names that do not start with "icon" are never loaded. For "icon:o16/home" at size 40, the
     * lookup tries "icon:o48/home", falls back to the original name if that fails or is fully
     * transparent, and redraws the result to 40x40.
     */
    private Optional<byte[]> findInternalPNGIcon(String iconName, int size) {
        if (iconName.startsWith("icon")) {
            if (iconName.startsWith("icon:symbol/") || iconName.startsWith("icon:model/") || iconName.startsWith("icon:edge/")) {
                return findRenderedIcon(iconName, size);
            }

            // loadIcon returns null rather than throwing, so a failed load simply moves on to the
            // fallback.
            byte[] iconData = loadIcon(upscaleIcon(iconName, size));
            if (iconData == null || isEmptyImage(iconData)) {
                iconData = loadIcon(iconName);
            }

            if (iconData != null && !isEmptyImage(iconData)) {
                return Optional.of(rescalePNG(iconData, size));
            }
        }

        return Optional.empty();
    }

    /**
     * Does the same work as toStoredIconName's second half but from separate parameters: it throws
     * BadRequestException and treats a blank style as absent. iconType goes into the name
     * unchecked, and only symbol, model and edge reach the pre-rendered lookup.
     */
    private String toInternalIconName(String iconName, int size, String iconType, String collection, String style) {
        if (iconType != null && !iconType.isBlank()) {
            if (style != null && !style.isBlank()) {
                throw new BadRequestException("Icon style is only supported for generic collection icons.");
            }
            return "icon:" + iconType + "/" + size + "/" + iconName;
        }

        if (collection != null && !collection.isBlank()) {
            String normalizedCollection = collection.trim();
            if (!normalizedCollection.equals("o") && !normalizedCollection.equals("i")) {
                throw new BadRequestException("Invalid icon collection : " + collection);
            }
            if (style != null && !style.isBlank() && !normalizedCollection.equals("o")) {
                throw new BadRequestException("Icon style is only supported for the O collection.");
            }

            StringBuilder iconPath = new StringBuilder("icon:")
                .append(normalizedCollection)
                .append(size)
                .append("/");

            String legacyStyle = decodeStyleToken(style);
            if (legacyStyle != null && !legacyStyle.isBlank()) {
                iconPath.append(legacyStyle).append("/");
            }
            iconPath.append(iconName);
            return iconPath.toString();
        }

        if (style != null && !style.isBlank()) {
            throw new BadRequestException("Icon style requires an icon collection.");
        }
        return "icon:" + size + "/" + iconName;
    }

    /**
     * Public entry point to buildPublicIconUrl for callers outside this class.
     */
    public static String toPublicIconUrl(String iconName, int size, String iconType, String collection, String style) {
        return buildPublicIconUrl(iconName, size, iconType, collection, style);
    }

    /**
     * With an iconType the type goes in the path and any collection or style is dropped. Parts are
     * appended as given, without percent-encoding, so the style is expected in token form.
     */
    private static String buildPublicIconUrl(String iconName, int size, String iconType, String collection, String style) {
        if (iconType != null && !iconType.isBlank()) {
            return PUBLIC_ICON_PREFIX + iconType + "/" + iconName + "?size=" + size;
        }

        StringBuilder iconPath = new StringBuilder(PUBLIC_ICON_PREFIX)
            .append(iconName)
            .append("?size=")
            .append(size);

        if (collection != null && !collection.isBlank()) {
            iconPath.append("&collection=").append(collection.trim());
        }
        if (style != null && !style.isBlank()) {
            iconPath.append("&style=").append(style.trim());
        }
        return iconPath.toString();
    }

    /**
     * Returns true when the bytes cannot be decoded, when ImageIO has no reader for them (read
     * returns null), when the image has no pixels, when every pixel has alpha 0, or when any
     * exception occurs. The scan stops at the first pixel that is not transparent.
     */
    private boolean isEmptyImage(byte[] image) {
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(image));
            if (img == null) {
                return true;
            }

            if (img.getHeight() == 0 || img.getWidth() == 0) {
                return true;
            }

            for (int y = 0; y < img.getHeight(); y++) {
                for (int x = 0; x < img.getWidth(); x++) {
                    // getRGB returns default-ARGB ints, so bits 24 to 31 hold alpha. Images
                    // without an alpha channel report 255 and therefore count as non-empty.
                    int alpha = img.getRGB(x, y) >> 24 & 0xFF;
                    if (alpha != 0) {// not transparent
                        return false;
                    }
                }
            }

            return true;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Stretches the image onto a size x size ARGB canvas whatever its aspect ratio, and returns
     * the original bytes if an IOException occurs. A size below 1 makes the BufferedImage
     * constructor throw IllegalArgumentException, which this method does not catch.
     */
    private byte[] rescalePNG(byte[] iconData, int size) {
        try (ByteArrayInputStream bais = new ByteArrayInputStream(iconData)) {
            BufferedImage sourceImage = ImageIO.read(bais);
            BufferedImage resizedImage = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);

            Graphics2D g2 = resizedImage.createGraphics();
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.drawImage(sourceImage, 0, 0, size, size, null);
            g2.dispose();

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ImageIO.write(resizedImage, "PNG", baos);
            return baos.toByteArray();
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Failed to scale icon", e);
            return iconData;
        }
    }

    /**
     * Replaces the size in {@code iconName} with the smallest available size that is at least
     * {@code requestedSize}, or with the largest available size if none is.
     */
    static String upscaleIcon(String iconName, int requestedSize) {
        Matcher matcher = ICON_TYPE_O.matcher(iconName);
        if (matcher.find()) {
            // "icon:" contains no slash, so the first '/' ends the size prefix and everything
            // after it, style included, is kept. For example, "icon:o16/home" at 40 gives
            // "icon:o48/home", and at 100 it gives "icon:o64/home".
            int idx = iconName.indexOf('/');
            int size = closest(requestedSize, List.of(16, 24, 32, 48, 64));
            return "icon:o" + size + iconName.substring(idx);
        }

        matcher = ICON_TYPE_I.matcher(iconName);
        if (matcher.find()) {
            int idx = iconName.indexOf('/');
            int size = closest(requestedSize, List.of(16, 24, 32, 48, 64));
            return "icon:i" + size + iconName.substring(idx);
        }

        matcher = ICON_TYPE_CLASSIC.matcher(iconName);
        if (matcher.find()) {
            int idx = iconName.indexOf('/');
            // The classic list stops at 48, so "icon:16/x" requested at 64 becomes "icon:48/x".
            int size = closest(requestedSize, List.of(16, 24, 32, 48));
            return "icon:" + size + iconName.substring(idx);
        }

        return iconName;
    }

    /**
     * Expects the list in ascending order. It returns the first entry that is at least size,
     * otherwise the last entry, and 0 for an empty list; for example, closest(20, [16, 24, 32, 48,
     * 64]) returns 24.
     */
    private static int closest(int size, List<Integer> existing) {
        int largest = 0;
        for (int existingSize : existing) {
            if (existingSize >= size) {
                return existingSize;
            }
            largest = existingSize;
        }
        return largest;
    }

    private static boolean isRenderedIconType(String typeOrSizePart) {
        // The probe "icon:" + part + "/16/" lets the anchored pattern check the part alone:
        // "symbol" matches and "o24" does not.
        return ICON_TYPE_RENDERED.matcher("icon:" + typeOrSizePart + "/16/").find();
    }

    private static String extractDigits(String value) {
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (Character.isDigit(c)) {
                digits.append(c);
            }
        }
        return digits.toString();
    }

    /**
     * Chooses the collection from the first letter. "t" follows the mt.icon.theme system property,
     * giving "i" only for "I_COLLECTION" and "o" otherwise, and a part starting with a digit gives
     * null.
     */
    private static String normalizeCollection(String typeOrSizePart) {
        if (typeOrSizePart == null || typeOrSizePart.isBlank()) {
            return null;
        }
        if (typeOrSizePart.startsWith("o")) {
            return "o";
        }
        if (typeOrSizePart.startsWith("i")) {
            return "i";
        }
        if (typeOrSizePart.startsWith("t")) {
            String iconTheme = System.getProperty("mt.icon.theme");
            if ("I_COLLECTION".equals(iconTheme)) {
                return "i";
            }
            return "o";
        }
        return null;
    }

    /**
     * Because the style is canonicalized first, "Color1=RED&rotate=90" and "rotate=90&color1=red"
     * both encode "color1=red&rotate=90" and so yield the same token. A null or blank style gives
     * null.
     */
    static String encodeStyleToken(String legacyStyle) {
        String canonicalStyle = canonicalizeLegacyStyle(legacyStyle);
        if (canonicalStyle == null) {
            return null;
        }
        return STYLE_TOKEN_PREFIX + Base64.getUrlEncoder().withoutPadding()
            .encodeToString(canonicalStyle.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Decodes a token and canonicalizes the result again; a null or blank token gives null. The
     * Base64 decoder throws IllegalArgumentException on bad input, which becomes
     * BadRequestException, while canonicalization's own BadRequestException passes through.
     */
    static String decodeStyleToken(String styleToken) {
        if (styleToken == null || styleToken.isBlank()) {
            return null;
        }

        String normalizedToken = styleToken.trim();
        if (!normalizedToken.startsWith(STYLE_TOKEN_PREFIX)) {
            throw new BadRequestException("Invalid icon style token: " + styleToken);
        }

        try {
            byte[] decoded = Base64.getUrlDecoder().decode(normalizedToken.substring(STYLE_TOKEN_PREFIX.length()));
            return canonicalizeLegacyStyle(new String(decoded, StandardCharsets.UTF_8));
        } catch (IllegalArgumentException ex) {
            throw new BadRequestException("Invalid icon style token: " + styleToken, ex);
        }
    }

    private static String canonicalizeLegacyStyle(String legacyStyle) {
        if (legacyStyle == null) {
            return null;
        }

        String trimmed = legacyStyle.trim();
        if (trimmed.isBlank()) {
            return null;
        }

        // Empty fragments, such as those from "a=1&&b=2", are skipped. A fragment with no '=' or
        // with a blank key or value fails the whole style.
        String[] parts = trimmed.split("&");
        ArrayList<String> normalized = new ArrayList<>();
        for (String part : parts) {
            if (part == null || part.isBlank()) {
                continue;
            }
            String[] keyValue = part.split("=", 2);
            if (keyValue.length != 2 || keyValue[0].isBlank() || keyValue[1].isBlank()) {
                throw new BadRequestException("Invalid icon style fragment: " + legacyStyle);
            }
            String key = normalizeStyleKey(keyValue[0].trim());
            String value = keyValue[1].trim();
            if ("color1".equals(key) || "color2".equals(key) || "badgeColor".equals(key)) {
                // Only the colour keys are lowercased, and they use the default locale; other
                // values keep their case.
                value = value.toLowerCase();
            }
            normalized.add(key + "=" + value);
        }

        if (normalized.isEmpty()) {
            return null;
        }

        // Sorting whole "key=value" strings makes the order of the input irrelevant. Repeated keys
        // are kept as separate entries.
        Collections.sort(normalized);
        return String.join("&", normalized);
    }

    /**
     * Known keys are matched without regard to case and given one fixed spelling; unknown keys
     * pass through as written.
     */
    private static String normalizeStyleKey(String key) {
        return switch (key.toLowerCase(Locale.ROOT)) {
            case "color1" -> "color1";
            case "color2" -> "color2";
            case "badge" -> "badge";
            case "badgecolor" -> "badgeColor";
            case "rotate" -> "rotate";
            default -> key.trim();
        };
    }

    /**
     * A missing or blank size means 48. A non-numeric value is wrapped as
     * IllegalArgumentException, and the below-1 error is thrown inside try but is not caught by
     * the NumberFormatException handler.
     */
    private static int parsePublicIconSize(String sizeValue, String iconUrl) {
        if (sizeValue == null || sizeValue.isBlank()) {
            return 48;
        }

        try {
            int size = Integer.parseInt(sizeValue.trim());
            if (size < 1) {
                throw new IllegalArgumentException("Icon size must be positive: " + iconUrl);
            }
            return size;
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("Invalid icon size: " + iconUrl, ex);
        }
    }

    private byte[] loadIcon(String iconName) {
        // createIconURL runs inside the resource expression, so its RuntimeException is caught
        // here too, and any failure gives null.
        try (InputStream in = this.createIconURL(iconName).openConnection().getInputStream()) {
            return in.readAllBytes();
        } catch (Exception ex) {
            return null;
        }
    }

    private URL createIconURL(String iconName) {
        try {
            // Binding the custom handler through URL.of lets the "icon:" scheme open without a
            // registered protocol handler. URI.create fails on invalid syntax such as spaces.
            return URL.of(URI.create(iconName), iconURLStreamHandler);
        } catch (Exception ex) {
            throw new RuntimeException("Failed to create URL from '" + iconName + "'", ex);
        }
    }

    private Optional<byte[]> findRenderedIcon(String iconName, int size) {
        return this.findPreRenderedIcon(iconName, size);
    }

    /**
     * Loads a pre-rendered icon from the class path, rescaling it when no resource of the requested size exists.
     *
     * @param iconName      e.g. "icon:symbol/16/INDIVIDUAL"
     * @param requestedSize the size of the returned icon
     * @return png image bytes
     */
    private Optional<byte[]> findPreRenderedIcon(String iconName, int requestedSize) {
        String path = iconName.substring("icon:".length());
        String[] parts = path.split("/");
        String type;
        String name;
        // Any size segment is ignored; requestedSize alone picks the resource.
        if (parts.length == 3) {
            // type/size/name
            type = parts[0];
            name = parts[2];
        } else if (parts.length == 2) {
            // type/name
            type = parts[0];
            name = parts[1];
        } else {
            logger.warning("Failed to parse icon '" + iconName + "'");
            return Optional.empty();
        }

        // A request for INDIVIDUAL is served by the UNISEX image.
        name = ObjectType.INDIVIDUAL.name().equals(name) ? AlternativeObjectType.UNISEX.name() : name;

        // Only 16, 24 and 48 exist on disk: a request for 32 loads 48 and scales it down, and a
        // request for 100 loads 48 and scales it up.
        int size = closest(requestedSize, List.of(16, 24, 48));

        // For example, "icon:symbol/16/INDIVIDUAL" at size 16 reads
        // "/pre-rendered-icons/16/symbol/UNISEX.png" from the class path root.
        String resource = "/pre-rendered-icons/" + size + "/" + type + "/" + name + ".png";
        try (InputStream input = this.getClass().getResourceAsStream(resource)) {
            // getResourceAsStream returns null when the resource does not exist, and that case
            // yields an empty result.
            if (input == null) {
                logger.warning("Could not find pre-rendered icon '" + resource + "'");
                return Optional.empty();
            }

            if (size != requestedSize) {
                return Optional.of(rescalePNG(input.readAllBytes(), requestedSize));
            }

            return Optional.of(input.readAllBytes());
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Failed to load pre-rendered icon '" + resource + "'", ex);
            return Optional.empty();
        }
    }

    /**
     * Draws a white square with red diagonals from corner to corner; at size 16 the lines run from
     * (0,0) to (15,15) and from (15,0) to (0,15). Any failure, such as a size below 1, is logged
     * and an empty array is returned.
     */
    private byte[] getUnknownIcon(int size) {
        try {
            BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, size, size);
            g.setColor(Color.RED);
            final int lastPixel = size - 1;
            g.drawLine(0, 0, lastPixel, lastPixel);
            g.drawLine(lastPixel, 0, 0, lastPixel);
            g.dispose();

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ImageIO.write(img, "png", baos);

            return baos.toByteArray();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Failed to render unknown symbol of size " + size, ex);
            return new byte[0];
        }
    }

    /**
     * Opening a connection is delegated to IconURLConnectionFactory, which receives both the URL
     * and this handler.
     */
    private static class IconURLStreamHandler extends URLStreamHandler {
        private final IconURLConnectionFactory iconURLConnectionFactory;

        public IconURLStreamHandler() {
            this.iconURLConnectionFactory = new IconURLConnectionFactory();
        }

        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            return iconURLConnectionFactory.createConnection(u, this);
        }
    }
}
