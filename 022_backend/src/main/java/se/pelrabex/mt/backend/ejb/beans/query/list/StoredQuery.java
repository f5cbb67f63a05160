/*
 * Holds a stored list query parsed from a plugin data record: the query XML, an optional
 * colon-separated column id filter, a legacy id, a UUID, per-language titles and a result type
 * guessed from the query XML. The nested factory cleans the record's text and walks its XML with a
 * StAX event reader. Each field-value element goes to a switch that fills the matching property,
 * and title elements inside the custom element fill the title map. Afterwards getColumnFilter
 * turns the filter string into a lookup that gives each column id its position in the filter.
 */
package se.pelrabex.mt.backend.ejb.beans.query.list;

import java.io.StringReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import se.pelrabex.mt.backend.dto.query.MtbListDto;
import se.pelrabex.mt.backend.web.db.entities.LanguageEntity;
import se.pelrabex.mt.backend.web.db.entities.PluginDataEntity;
import se.pelrabex.mt.tools.text.StringUtil;

/**
 * Container class for a query. More or less only a wrapper around the XML-string + few helper methods.
 *
 */
public class StoredQuery  {
    /**
     * When the queryXML field has no value attribute, the factory fills this from
     * DEFAULT_QUERY_XML for the caller's language.
     */
    private String queryXML;
    /**
     * Colon-separated column ids in display order; null means no filtering, and getColumnFilter
     * then returns null.
     */
    private String columnIdFilter;
    private Long legacyId;
    private UUID uuid;
    /**
     * Set only by the factory, from substring checks on the query XML in parseResultType.
     */
    private MtbListDto.ResultType resultType;

    /**
     * Keyed by the language attribute of each title element; setTitle replaces an existing title
     * for the same key.
     */
    private final Map<String,String> titles = new HashMap<>();

    public StoredQuery() {
    }

    /**
     * Parsing errors come back as a RuntimeException carrying the cleaned XML text.
     */
    public static StoredQuery loadFromPluginData(PluginDataEntity pluginData, LanguageEntity language) {
        return StoredQueryFactory.loadFromPluginData(pluginData, language);
    }


    public MtbListDto.ResultType getResultType() {
        return resultType;
    }

    public String getQueryXML() {
        return queryXML;
    }

    public void setQueryXML(String queryXML) {
        this.queryXML = Objects.requireNonNull(queryXML);
    }

    public String getColumnIdFilter() {
        return columnIdFilter;
    }

    public void setColumnIdFilter(String columnIdFilter) {
        this.columnIdFilter = Objects.requireNonNull(columnIdFilter);
    }

    public Long getLegacyId() {
        return legacyId;
    }

    public void setLegacyId(Long legacyId) {
        this.legacyId = legacyId;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = Objects.requireNonNull(uuid);
    }

    public Map<String, String> getTitles() {
        // Read-only view of the live map, so later setTitle calls show through it.
        return Collections.unmodifiableMap(titles);
    }

    public String getTitle(String language) {
        // A missing language yields an empty string rather than null.
        return titles.getOrDefault(language, "");
    }

    public void setTitle(String language, String title) {
        titles.put(language, Objects.requireNonNull(title));
    }

    // Filters and sorts the columns according to the column id filter
    public Function<String,Optional<Integer>> getColumnFilter(){
        // Callers must handle this null result, which stands for no column filter.
        if(columnIdFilter ==null)
            return null;

        // Example: the filter "a:b:c" gives [a, b, c]; split drops trailing empty parts, so "a:b:"
        // gives [a, b].
        List<String> columns = Arrays.asList(columnIdFilter.split(":"))
                .stream().collect(Collectors.toList());

        // Gives a column's position in the filter: with [a, b, c], "b" maps to Optional.of(1) and
        // "x" to empty; a duplicated id maps to its first position.
        return columnId -> {
            int result =  columns.indexOf(columnId);
            if(result < 0)
                return Optional.empty();
            return Optional.of(result);
        };
    }

    @Override
    public String toString() {
        return "StoredQuery{" +
                "queryXML='" + queryXML + '\'' +
                ", columnIdFilter='" + columnIdFilter + '\'' +
                ", legacyId=" + legacyId +
                ", uuid=" + uuid +
                ", titles=" + titles +
                '}';
    }

    public void execute(){

    }
    /**
     * Its static methods write the outer class's private fields directly.
     */
    private static class StoredQueryFactory {
        public static StoredQuery loadFromPluginData(PluginDataEntity pluginData, LanguageEntity language) {

            final StoredQuery query = new StoredQuery();

            // The cleaned string is both what is parsed and what appears in the error message.
            String xml = StringUtil.stripInvalidXMLCharacters(pluginData.getTextContent());

            // Any exception from parsing is wrapped with the XML text, including unknown field
            // names, a bad legacyId number and a malformed UUID.
            try {
                loadFromXML(xml, query, language);
            }
            catch (Exception ex){
                throw new RuntimeException("Failed to parse stored query: '"+xml+"'" , ex);
            }
            // Runs after parsing and outside the try, and requires queryXML to have been set by a
            // queryXML field.
            query.resultType = parseResultType(query.getQueryXML());

            return query;
        }

        private static void loadFromXML(String xmlData, StoredQuery query, LanguageEntity language) throws XMLStreamException {

            XMLInputFactory factory = XMLInputFactory.newInstance();
            // Do not resolve DTDs or external entities
            factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            // The two properties above must be set before this call, since they configure the
            // readers the factory creates.
            XMLEventReader reader = factory.createXMLEventReader(new StringReader(xmlData));

            // Get the XML-events
            XMLEvent evt = null;
            // Only field-value and custom start elements matter; other elements, text and end
            // events are skipped.
            while ( reader.hasNext() ) {
                evt = reader.nextEvent();

                if ( evt.isStartElement() ){
                    if(evt.asStartElement().getName().getLocalPart().equals("field-value")) {
                        parseFieldValue(evt.asStartElement(), query, language);
                    }
                    else if(evt.asStartElement().getName().getLocalPart().equals("custom")) {
                        // The overload consumes every remaining event of the same reader, so this
                        // loop ends when it returns. Field-value elements must appear before the
                        // custom element to be parsed as fields.
                        loadFromXML(reader, query);
                    }
                }

            }
        }

        /**
         * Reads title elements from the current position to the end of the document; each needs
         * both value and language attributes. This is the only caller of
         * validateColumnIdFilterInvariant, so the title rule applies only to queries that contain
         * a custom element.
         */
        private static void loadFromXML(XMLEventReader reader, StoredQuery query) throws XMLStreamException {

            // Get the XML-events
            XMLEvent evt = null;
            while ( reader.hasNext() ) {
                evt = reader.nextEvent();

                if ( evt.isStartElement() ) {
                    if (evt.asStartElement().getName().getLocalPart().equals("title")) {
                        String title = evt.asStartElement().getAttributeByName(QName.valueOf("value")).getValue();
                        String language = evt.asStartElement().getAttributeByName(QName.valueOf("language")).getValue();
                        query.setTitle(language, title);
                    }
                }
            }

            validateColumnIdFilterInvariant(query);
        }

        /**
         * Each field-value element must carry a name attribute; the value attribute is optional
         * and its absence is handled per field.
         */
        private static void parseFieldValue(StartElement element, StoredQuery query, LanguageEntity language) {
            String fieldName = element.getAttributeByName( QName.valueOf("name") ).getValue();
            Attribute attr = element.getAttributeByName( QName.valueOf("value") );
            String rawValue = attr != null ? attr.getValue() : null;

            switch ( fieldName ){
                case "columnIdFilter": { // This is the column ids that will be shown, as a colon-separated list
                    // Without a value the filter keeps its previous value, null by default.
                    if(rawValue != null)
                        query.setColumnIdFilter(rawValue);
                    break;
                }
                case "sortColumn": {
                    // Custom sorting is not supported here
                    break;
                }
                case "queryXML": {
                    // Example: for a language whose UUID is U, both {{LANGUAGE_ID}} placeholders
                    // become U and both {{ISO}} placeholders become the locale's language code.
                    if(rawValue == null)
                        query.setQueryXML( DEFAULT_QUERY_XML
                            .replace("{{LANGUAGE_ID}}", language.getUuid())
                            .replace("{{ISO}}", language.getLocale().getLanguage())
                        );
                    else
                        query.setQueryXML( rawValue );
                    break;
                }
                case "legacyId": {
                    // Parsed as base 10; a non-numeric value throws NumberFormatException, which
                    // the caller wraps.
                    if (rawValue != null)
                        query.setLegacyId(Long.parseLong(rawValue, 10));
                    break;
                }
                case "uuid": {
                    // Unlike the other fields, uuid has no handling for a missing value attribute;
                    // UUID.fromString fails on a missing or malformed value.
                    query.setUuid(UUID.fromString(rawValue));
                    break;
                }
                default: {
                    // An unknown name aborts the whole load rather than being skipped.
                    throw new RuntimeException("Unknown field in stored query: '" + fieldName + "'");
                }
            }
        }

        // If we filter the result, we should ensure that the Title column always exist (if possible) since we cannot remove it from the final view..
        private static void validateColumnIdFilterInvariant(StoredQuery query){
            String columnIdFilter = query.getColumnIdFilter();
            if(columnIdFilter == null)
                return;


            // Example: for the filter "b:c" without the title id, the filter becomes the title id
            // followed by ":b:c". An empty filter becomes just the title id, and a filter already
            // containing it is left unchanged.
            List<String> columns = Arrays.asList(columnIdFilter.split(":"))
                    .stream().collect(Collectors.toList());

            if(columns.stream().noneMatch(str -> str.equals(PredefinedColumn.TITLE.getId())))
                query.setColumnIdFilter(PredefinedColumn.TITLE.getId() + (columnIdFilter.isEmpty() ? "" : ":" + columnIdFilter));
        }

        private static MtbListDto.ResultType parseResultType(String queryXML) {
            // Checks run in this order and the first match wins, so XML naming both the model and
            // symbol classes yields MODEL. DEFAULT_QUERY_XML names the model class and therefore
            // also yields MODEL.
            if (queryXML.contains("se.pelrabex.extensions.store.MTModel")) {
                return MtbListDto.ResultType.MODEL;

            } else if (queryXML.contains("se.pelrabex.extensions.store.MTSymbol")) {
                return MtbListDto.ResultType.SYMBOL;

            } else if (queryXML.contains("se.pelrabex.extensions.documents.Document")) {
                return MtbListDto.ResultType.DOCUMENT;

            } else {
                return MtbListDto.ResultType.UNKNOWN;
            }
        }

        // Placeholders are filled in from runtime data
        private static String DEFAULT_QUERY_XML =
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                        "<query>\n" +
                        "\t<sub-query query-type=\"se.pelrabex.mt.store.MTModelQueryImpl\" result-type=\"se.pelrabex.extensions.store.MTModel\">\n" +
                        "\t\t<contexts/>\n" +
                        "\t\t<select-all>true</select-all>\n" +
                        "\t\t<select-subset>false</select-subset>\n" +
                        "\t\t<owning-subset>false</owning-subset>\n" +
                        "\t\t<only-locked-revisions>false</only-locked-revisions>\n" +
                        "\t\t<include-initial-revisions>false</include-initial-revisions>\n" +
                        "\t\t<title-language>{{LANGUAGE_ID}}|{{ISO}}</title-language>\n" +
                        "\t\t<sort-column>TITLE</sort-column>\n" +
                        "\t\t<ascending>true</ascending>\n" +
                        "\t\t<sort-language>{{LANGUAGE_ID}}|{{ISO}}</sort-language>\n" +
                        "\t\t<sort-locale>sv-SE</sort-locale>\n" +
                        "\t</sub-query>\n" +
                        "</query>";
    }
}
