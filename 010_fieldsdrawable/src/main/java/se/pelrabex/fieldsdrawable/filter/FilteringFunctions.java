/*
 * Decides whether a vertex passes a filter document built by FieldFilter. The filter root's
 * data-type, attribute-type, symbol and attribute children are checked in that order, each kind
 * only when present and only while the earlier kinds passed; a document with no children never
 * matches. Tags of the first three kinds hold '|'-separated alternatives compared with the given
 * attribute type headers or the vertex's symbol, while attribute tags hold expressions that BooM
 * parses and evaluates against a Context reading the vertex's own attribute data.
 */
package se.pelrabex.fieldsdrawable.filter;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTAttributeHeader;
import se.pelrabex.extensions.store.MTAttributeTypeHeader;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTNamedObject;
import se.pelrabex.mt.boom.BooM;
import se.pelrabex.mt.boom.Matcher;
import se.pelrabex.mt.boom.context.Context;

public class FilteringFunctions {

    /**
     * Finds '$' or '#' followed by a lowercase UUID in 8-4-4-4-12 hex form; group 1 is the UUID
     * without its prefix, and uppercase hex is not recognised.
     */
    private static final Pattern filterPattern = Pattern.compile("[$#]([a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12})");

    public static boolean matches(Document doc, MTCompleteVertex vertex, Collection<? extends MTAttributeTypeHeader> attributeTypeHeaders){
        if(!doc.children().isEmpty()) {
            // A filter root with none of these child kinds matches every vertex, since result
            // stays true.
            boolean result = true;
            Element filter = doc.getElementsByTag("filter").first();
            if(!filter.select(DataType.tag()).isEmpty()) {
                result = matchDataType(filter, attributeTypeHeaders);
            }
            if(result && !filter.select(AttributeType.tag()).isEmpty()) {
                result = matchAttributeType(filter, attributeTypeHeaders);
            }
            if(result && !filter.select(Symbol.tag()).isEmpty()) {
                result = matchSymbol(filter, vertex);
            }
            if(result && !filter.select(AttributeValue.tag()).isEmpty()) {
                result = matchAttributeValue(filter, vertex, attributeTypeHeaders);
            }
            return result;
        }
        return false;
    }

    private static boolean matchDataType(Element element, Collection<? extends MTAttributeTypeHeader> attributeTypeHeaders){
        Elements tags = element.select(DataType.tag());
        // Elements.hasAttr is true if any matched element has the key; then every element carrying
        // an id must share at least one alternative with the headers' data types, so id="a|b"
        // passes for data types [b, c]. Data-type tags with no id at all fail.
        if(tags.hasAttr(DataType.ID.attr())) {
            List<String> actualDataTypes = attributeTypeHeaders
                    .stream()
                    .map(MTAttributeTypeHeader::getDataType)
                    .collect(Collectors.toList());
            return tags.select("[" + DataType.ID.attr() + "]")
                    .stream()
                    .allMatch(orMatcherFor(DataType.ID.attr(), actualDataTypes));
        }
        return false;
    }
    private static boolean matchAttributeType(Element element, Collection<? extends MTAttributeTypeHeader> attributeTypeHeaders){
        Elements tags = element.select(AttributeType.tag());
        boolean result = false;
        // The same scheme against the headers' UUIDs; tags lacking uuid leave result false.
        if(tags.hasAttr(AttributeType.UUID.attr())) {
            List<String> actualAttributeTypes = attributeTypeHeaders
                    .stream()
                    .map(MTNamedObject::getUUID)
                    .collect(Collectors.toList());
            result = tags.select("[" + AttributeType.UUID.attr() + "]")
                    .stream()
                    .allMatch(orMatcherFor(AttributeType.UUID.attr(), actualAttributeTypes));
        }
        return result;
    }

    /**
     * Compares type-id against the vertex symbol's type ID and variant-id against its variant's
     * ID; each one given must match. A symbol tag with neither fails.
     */
    private static boolean matchSymbol(Element element, MTCompleteVertex vertex){
        Elements tags = element.select(Symbol.tag());
        boolean result = false;
        if(tags.hasAttr(Symbol.TYPE_ID.attr()) || tags.hasAttr(Symbol.VARIANT_ID.attr())) {
            // A vertex has one symbol, so each side is a single-value list.
            List<String> actualSymbolType = Collections.singletonList(vertex.getSymbol().getTypeID());
            List<String> actualSymbolVariant = Collections.singletonList(vertex.getSymbol().getVariant().getID());
            // When one of the two keys is absent its select finds nothing and allMatch on an empty
            // stream is true, so a filter with only type-id ignores the variant.
            result = tags.select("[" + Symbol.TYPE_ID.attr() + "]")
                    .stream()
                    .allMatch(orMatcherFor(Symbol.TYPE_ID.attr(), actualSymbolType))
                    && tags.select("[" + Symbol.VARIANT_ID.attr() + "]")
                    .stream()
                    .allMatch(orMatcherFor(Symbol.VARIANT_ID.attr(), actualSymbolVariant));
        }
        return result;
    }

    /**
     * Splits the element's value on '|' and passes if any piece is among actualValues; an empty
     * value yields one empty piece, which matches only an empty actual value.
     */
    private static Predicate<Element> orMatcherFor(String attribute, Collection<String> actualValues){
        return elem -> Stream.of(elem.attr(attribute).split("\\|"))
                .anyMatch(actualValues::contains);
    }

    private static boolean matchAttributeValue(Element element, MTCompleteVertex vertex, Collection<? extends MTAttributeTypeHeader> attributeTypeHeaders){
        Elements tags = element.select(AttributeValue.tag());
        if(tags.hasAttr(AttributeValue.VALUE.attr())) {
            Context context = new Context() {
                @Override
                public Optional<String> asString(String uuid) {
                    // A vertex attribute that is missing or empty reads as the string "no-option"
                    // rather than as an empty Optional.
                    return getVertexAttribute(vertex, uuid)
                            .map(MTAttributeHeader::getData)
                            .or(() -> Optional.of("no-option"));
                }

                @Override
                public Optional<Double> asDouble(String uuid) {
                    // Yields a value only for se.pelrabex.number attributes whose data parses as
                    // a double.
                    return getVertexAttribute(vertex, uuid)
                            .filter(attribute -> attribute.getType().getDataType()
                                    .equals("se.pelrabex.number"))
                            .filter(attribute -> {
                                try {
                                    // Parsing here only validates, so the parse in the map step
                                    // below cannot throw.
                                    Double.parseDouble(attribute.getData());
                                    return true;
                                } catch (NumberFormatException ex){
                                    return false;
                                }
                            })
                            .map(attribute -> Double.parseDouble(attribute.getData()));
                }
            };
            // If every expression is dropped by the reference check below, allMatch on the empty
            // stream returns true.
            return tags.select("[" + AttributeValue.VALUE.attr() + "]")
                    .stream()
                    .map(elem -> elem.attr(AttributeValue.VALUE.attr()))
                    .filter(filter -> {
                        // Only the first UUID reference is checked: an expression naming a type
                        // absent from the headers is dropped here and so cannot fail the match,
                        // while one with no reference is kept.
                        java.util.regex.Matcher m = filterPattern.matcher(filter);
                        if(m.find()){
                            return attributeTypeHeaders
                                    .stream()
                                    .anyMatch(mtAttributeTypeHeader -> mtAttributeTypeHeader.getUUID().equals(m.group(1)));
                        }
                        return true;
                    })
                    .map(BooM::parseLogException)
                    .allMatch(parseResult -> {
                        // An expression that fails to parse fails the whole match; each parsed one
                        // is evaluated against the vertex context, and all must pass.
                        if(parseResult.isParseOK()) {
                                    Matcher m = BooM.matcher(parseResult);
                                    return m.match(context);
                                }
                                return false;
                                }
                    );
        }
        // Attribute tags without a value key impose no condition.
        return true;
    }

    /**
     * Only attributes for which isEmpty is false are searched, and the first whose type UUID
     * equals the given one is returned.
     */
    private static Optional<MTAttribute> getVertexAttribute(MTCompleteVertex vertex, String attributeTypeUUID){
        return vertex.getSymbol()
                .getAttributes(attr -> !attr.isEmpty()).stream()
                .filter(attr -> attr.getType().getUUID().equals(attributeTypeUUID))
                .findFirst();
    }
}
