package se.pelrabex.mt.backend.ejb;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import se.pelrabex.mt.backend.dto.configurationtemplate.types.AlternativeObjectType;
import se.pelrabex.mt.backend.dto.configurationtemplate.types.ObjectType;
import se.pelrabex.mt.backend.dto.enums.CoreEdgeType;
import se.pelrabex.mt.backend.dto.live.MtbLiveStrokeDto;
import se.pelrabex.mt.backend.ejb.beans.live.LiveStyles;

/**
 * Provides a color scheme accessor for a project.<br/>
 * The format of the XML file in a project for the color scheme are as follows
 * <pre>
 * <code><![CDATA[
 * <colorProfile>
 *     <symbol key="BUSINESS_FUNCTION" color="-22528" type="FILLED_WITH_OUTLINE"/>
 *     <symbol key="EXTERNAL_SYSTEM_MOBILE_APPLICATION" color="-4944160" type="FILLED_WITH_OUTLINE"/>
 *     <symbol key="EXTERNAL_SYSTEM_MOBILE_APPLICATION_MOBILE_APPLICATION" color="-8760680" type="FILLED_WITH_OUTLINE"/>
 *     ...more symbols here...
 *     <border key="BUSINESS_FUNCTION" style="[]:2:#000000"/>
 *     ...more borders here...
 *     <relation-stroke key="TRIGGERING" style="[]:2:#000000"/>
 *     <relation-stroke key="ACCESS" style="[5:4]:2:#000000"/>
 *     ...more relation-strokes here...
 * </colorProfile>
 * ]]></code>
 * </pre>
 * The {@code symbol} element defines how a given {@code symbolType_alternateType} key
 * is rendered. <br/>
 * <ul>
 *     <li><strong>key</strong>: Either a single {@link ObjectType} or
 *         {@code <symbol_type>_<alternative_symbol_type>} where the alternativeType is defined in {@link AlternativeObjectType}</li>
 *     <li><strong>color</strong>: The color the class will be rendered as, in decimal format as a
 *         32-bit signed integer; only the low 24 RGB bits are used</li>
 *     <li><strong>type</strong>: Defines how to render the symbol of the given object type</li>
 * </ul>
 * The {@code border} element defines the border stroke of the symbol with the same key.<br/>
 * The {@code relation-stroke} element defines the stroke of an edge, keyed by the name of a {@link CoreEdgeType}.
 */
public final class ColorScheme {
    /**
     * Keyed by the symbol element's key attribute exactly as written; an element without a key
     * attribute is stored under "".
     */
    private final Map<String, ColorSchemeSymbol> symbols;
    /**
     * Keyed by the relation-stroke key attribute and looked up by CoreEdgeType name.
     */
    private final Map<String, ColorSchemeStroke> edgeStrokes;

    private ColorScheme(Map<String, ColorSchemeSymbol> symbols, Map<String, ColorSchemeStroke> edgeStrokes) {
        // Map.copyOf takes unmodifiable snapshots and rejects null keys or values, so the parser
        // must never store a null entry.
        this.symbols = Map.copyOf(symbols);
        this.edgeStrokes = Map.copyOf(edgeStrokes);
    }

    /**
     * Get all the predefined symbols
     * @return unmodifiable map of color scheme symbols
     */
    public Map<String, ColorSchemeSymbol> getSymbols() {
        return symbols;
    }

    /**
     * Gets a symbol by the symbol type<br/>
     * If there is no symbol defined for that type,
     * the color-scheme doesn't support that object type.
     *
     * @param symbolType the symbol type in use for the given object type.
     * @return {@code Optional.empty()} if that object type isn't supported
     * by the color scheme or the symbol is not defined.
     */
    public Optional<ColorSchemeSymbol> getSymbol(ObjectType symbolType) {
        // A null alternate makes the lookup key the symbol value doubled, not the bare symbol
        // value.
        return getSymbol(symbolType, null);
    }

    /**
     * Gets a symbol by the symbol type and alternate object type, if there isn't any symbol defined
     * for that type and/or alternate type, color-scheme doesn't support that object type.
     *
     * @param symbolType        the symbol type in use for the given object type.
     * @param alternateType the symbol type in use for any alternate type, can be {@code null}
     * @return {@code Optional.empty()} if that object type isn't supported by the color scheme or the
     * symbol is not defined. If the {@code alternateType} is supplied, the symbol for the combined key
     * is returned, otherwise the symbol for the given symbol type.
     */
    public Optional<ColorSchemeSymbol> getSymbol(ObjectType symbolType, AlternativeObjectType alternateType) {
        // Both parts are uppercased in the root locale. With a null alternate the symbol value
        // repeats, so a value "x" yields "X_X". A null symbolType throws NullPointerException.
        var searchKey = symbolType.toValue().toUpperCase(Locale.ROOT) + "_" + (alternateType == null ? symbolType.toValue().toUpperCase(Locale.ROOT) : alternateType.toValue().toUpperCase(Locale.ROOT));
        // These two search keys are answered from a different entry; every other key is looked up
        // unchanged.
        var lookupKey = switch (searchKey) {
            case "EXTERNAL_SYSTEM_APPLICATION" -> "APPLICATION_APPLICATION";
            case "EXTERNAL_SYSTEM_ARCHIVE" -> "ARCHIVE_ARCHIVE";
            default -> searchKey;
        };
        return Optional.ofNullable(symbols.get(lookupKey));
    }

    /**
     * Retrieves the stroke style for the supplied {@link CoreEdgeType}
     *
     * @param edgeType the edge type in use
     * @return the style in use.
     */
    public ColorSchemeStroke getEdgeStroke(CoreEdgeType edgeType) {
        // Returns null, not an empty Optional, when no relation-stroke has this name. A null
        // edgeType throws NullPointerException.
        return edgeStrokes.get(edgeType.name());
    }

    /**
     * Construct a new immutable color scheme
     *
     * @param colorSchemeDocument the source XML-document
     * @return a new immutable {@link ColorScheme}
     */
    public static ColorScheme parse(String colorSchemeDocument) {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Turns on JAXP secure-processing limits and leaves entity references and XInclude
            // directives unexpanded.
            dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            dbf.setExpandEntityReferences(false);
            dbf.setXIncludeAware(false);
            // Namespace-unaware parsing lets the unprefixed XPath expressions below match elements
            // by their literal names.
            dbf.setNamespaceAware(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            // Malformed XML surfaces as SAXException and is rethrown below as
            // IllegalArgumentException.
            Document doc = db.parse(new InputSource(new StringReader(colorSchemeDocument)));
            XPath xPath =  XPathFactory.newInstance().newXPath();
            String relationStrokeXpath = "/colorProfile/relation-stroke";
            NodeList edgeStrokeNodes = (NodeList) xPath.evaluate(relationStrokeXpath, doc, XPathConstants.NODESET);
            Map<String, ColorSchemeStroke> relationStrokeStyles = new HashMap<>();
            // A duplicate key overwrites the earlier entry, so the last element with that key
            // wins.
            for (int i = 0; i < edgeStrokeNodes.getLength(); i++) {
                Element n = (Element) edgeStrokeNodes.item(i);
                String key = n.getAttribute("key");
                String styleString = n.getAttribute("style");
                MtbLiveStrokeDto liveStrokeDto = LiveStyles.parseStroke(styleString);
                relationStrokeStyles.put(key, new ColorSchemeStroke(liveStrokeDto.getDashes(), liveStrokeDto.getWidth(), liveStrokeDto.getColor()));
            }
            // Borders are collected before symbols because each symbol looks up its border by the
            // same key.
            String borderXpath = "/colorProfile/border";
            NodeList borderNodes = (NodeList) xPath.evaluate(borderXpath, doc, XPathConstants.NODESET);
            Map<String, ColorSchemeStroke> borderStrokes = new HashMap<>();
            for (int i = 0; i < borderNodes.getLength(); i++) {
                Element n = (Element) borderNodes.item(i);
                String key = n.getAttribute("key");
                String style = n.getAttribute("style");
                MtbLiveStrokeDto liveStrokeDto = LiveStyles.parseStroke(style);
                borderStrokes.put(key, new ColorSchemeStroke(liveStrokeDto.getDashes(), liveStrokeDto.getWidth(), liveStrokeDto.getColor()));
            }
            String symbolXpath = "/colorProfile/symbol";
            NodeList nl = (NodeList) xPath.evaluate(symbolXpath, doc, XPathConstants.NODESET);
            Map<String, ColorSchemeSymbol> symbols = new HashMap<>();
            for (int i = 0; i < nl.getLength(); i++) {
                Element n = (Element) nl.item(i);
                String color = n.getAttribute("color");
                String key = n.getAttribute("key");
                String type = n.getAttribute("type");
                color = color.trim();
                // Null when no border element shares this key; the symbol is still stored.
                ColorSchemeStroke border =  borderStrokes.getOrDefault(key, null);
                // A blank or absent color becomes null. Non-numeric or out-of-int-range text
                // throws NumberFormatException, which escapes the catch below unwrapped.
                String colorHex = (!color.isEmpty()) ? hexFrom(Integer.valueOf(color)) : null;
                symbols.put(key, new ColorSchemeSymbol(colorHex, key, type, border));
            }
            return new ColorScheme(symbols, relationStrokeStyles);
        } catch (ParserConfigurationException | SAXException | IOException | XPathExpressionException e) {
            throw new IllegalArgumentException("Invalid color scheme XML", e);
        }

    }

    /**
     * Gets the hex-color representation of the color from the internal java.awt representation or an input
     * decimal value of the color.
     *
     * @param rgbColor the color as decimal value, as it is used in the color schemes
     * @return a hex-string of the rgb-value
     */
    public static String hexFrom(Integer rgbColor) {
        // The mask drops the alpha byte and %06X zero-pads, so -22528 (0xFFFFA800) gives "#FFA800"
        // and 255 gives "#0000FF". A null argument throws NullPointerException on unboxing.
        return String.format("#%06X", rgbColor & 0x00FFFFFF);
    }

    /**
     * Represents a color scheme symbol.
     *
     * @param color  the color in use in hexadecimal representation
     * @param key    the symbol-type key
     * @param type   the symbol type
     * @param border the border style for the symbol
     */
    public record ColorSchemeSymbol(String color, String key, String type, ColorSchemeStroke border) {

    }

    /**
     * Represents a stroke style, used either for edge strokes or symbol borders.
     *
     * @param dashPattern the dash pattern to use
     * @param width       the stroke width
     * @param color       the color of the stroke
     */
    public record ColorSchemeStroke(Float[] dashPattern, Float width, String color) {

    }
}
