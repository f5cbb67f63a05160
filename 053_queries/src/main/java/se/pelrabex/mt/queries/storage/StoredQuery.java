/*
 * Keeps a named, per-language query definition whose persistent form is an XML string of the query
 * plus a colon-separated list of column ids. The live query is built from that string only when
 * first needed and is rebuilt when values are copied in. When it is built, stored XML whose first
 * sub-query has one specific query-type is rewritten into a document-source form, stored again and
 * saved. Titles are kept per language UUID and written to and read back from a titles element.
 * Every method that replaces the column list re-inserts the title column id if it is missing,
 * except the one that sets the default title column, which stores that id directly.
 */
package se.pelrabex.mt.queries.storage;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.Icon;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.XMLEvent;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import se.pelrabex.extensions.configuration.Configuration;
import se.pelrabex.extensions.store.MTLanguageHeader;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.mt.pluginutils.AbstractEntity;
import se.pelrabex.mt.pluginutils.EntityFactory;
import se.pelrabex.mt.pluginutils.EntityRoot;
import se.pelrabex.mt.pluginutils.XmlElement;
import se.pelrabex.mt.queries.ui.ActionPriorityFilter;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.queries.ui.models.Column;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class StoredQuery extends AbstractEntity implements EntityRoot, Comparable<StoredQuery> {

    public static final String ENTITY_KEY = "query";

    /**
     * Placeholder title looked up once when the class loads. While the current-language title
     * still equals it, the private setTitle writes a new title to all current languages.
     */
    private static final String NEW_FILTER = Babel.getInstance().getString("QuerySidebarPanel.newFilter");

    /**
     * Created on first call to entityFactory and then reused for this instance.
     */
    private EntityFactory entityCache;

    /**
     * Built lazily from queryXML by getQuery; null until then.
     */
    private MTQuery query;
    /**
     * Maps a language UUID to the title in that language.
     */
    private final Map<String, String> titles = new HashMap<>();
    /**
     * When true, saveToXML throws instead of writing.
     */
    private boolean fixed = false;

    // Transient helpers, not persisted
    private ActionPriorityFilter priorityFilter;
    /**
     * Copied into by setDefaultQueryFilters and exposed only as a read-only view.
     */
    private final List<Class> defaultQueryFilters = new ArrayList<>();

    // Icon's key
    private String icon;

    /**
     * Serialised query. It is the source from which the live query is rebuilt, and it is rewritten
     * when an older document sub-query is converted.
     */
    @XmlElement
    private String queryXML;

    /**
     * Colon-separated ordered column ids; null means no column filter at all.
     */
    @XmlElement
    private String columnIdFilter;

    @XmlElement
    private Long legacyId;

    /**
     * Seeds every current language with the placeholder title before load, so titles present in
     * the loaded data replace it. The trailing getQuery builds the query at once, which can
     * convert and save the stored XML.
     */
    public StoredQuery(MTStore store, MTPluginData data) {
        super(store, null, ENTITY_KEY);
        getStore().getCurrentLanguages().stream().forEach((lang) -> {
            titles.put(lang.getUUID(), NEW_FILTER);
        });
        load(data);
        getQuery();
    }

    /**
     * Builds a fixed query with one title for all current languages. setQuery runs after load, so
     * the given query replaces whatever query XML the loaded data held.
     */
    public StoredQuery(MTStore store, MTPluginData dummy, MTQuery query, String title) {
        super(store, null, ENTITY_KEY);
        load(dummy);
        setQuery(query);
        getStore().getCurrentLanguages().stream().forEach((lang) -> {
            titles.put(lang.getUUID(), title);
        });
        fixed = true;
    }

    /**
     * Builds a fixed query whose query XML and column list come from the configuration keys that
     * updateSearchConfig writes back.
     */
    public StoredQuery(MTStore store, MTPluginData dummy, Configuration config) {
        super(store, null, ENTITY_KEY);
        load(dummy);
        getStore().getCurrentLanguages().stream().forEach((lang) -> {
            titles.put(lang.getUUID(), Babel.getInstance().getString("QuerySidebar.newList"));
        });
        fixed = true;

        // The query itself is not built here; the first getQuery call parses this string.
        queryXML = (String)config.get("search.query");
        columnIdFilter = (String)config.get("search.columnIds");
        validateColumnIdFilterInvariant();
    }

    /**
     * Writes the same two keys that the configuration constructor reads, so a later construction
     * can restore this state.
     */
    public void updateSearchConfig(Configuration config) {
        config.put("search.query", queryXML);
        config.put("search.columnIds", columnIdFilter);
    }

    /**
     * @return legacy id, or nothing
     */
    public Optional<Long> getLegacyId() {
        // Empty when no id was set.
        return Optional.ofNullable(legacyId);
    }

    /**
     * Package-private:
     *
     * set legacy id
     * @param legacyId legacy id
     */
    void setLegacyId(Long legacyId) {
        this.legacyId = legacyId;
    }

    public boolean isFixed() {
        return fixed;
    }

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    public String getTitle() {
        // Resolves the title through the store's current language.
        return getTitle(getStore().getCurrentLanguage());
    }

    public String getTitle(MTLanguageHeader language) {
        // A null language gives an empty string; a language with no stored title gives null.
        return language == null ? "" : titles.get(language.getUUID());
    }

    public void setTitle(String title) {
        setTitle(getStore().getCurrentLanguage(), title);
    }

    public void setTitle(MTLanguageHeader language, String title) {
        setTitle(language.getUUID(), title);
    }

    public void removeTitle(MTLanguageHeader language) {
        titles.remove(language.getUUID());
    }

    @Override
    public int compareTo(StoredQuery o) {
        // Orders by current-language title, ignoring case.
        return getTitle().compareToIgnoreCase(o.getTitle());
    }

    @Override
    public EntityFactory entityFactory() {
        // Lazy creation; one factory per query instance.
        if (entityCache == null) {
            entityCache = new EntityFactory(this);
        }
        return entityCache;
    }

    public MTQuery getQuery() {
        // The first call parses queryXML; later calls return the cached query until
        // updateQueryFromXml runs again.
        if (query == null) {
            updateQueryFromXml();
        }
        return query;
    }

    public void setQuery(MTQuery query) {

        // A null query leaves queryXML as it was and only installs a fresh workspace query.
        if (query != null) {
            try {

                // Serialise to XML
                Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
                // The query writes itself under a root element named query, the same shape that
                // updateQueryFromXml parses back.
                Element root = doc.createElement("query");
                doc.appendChild(root);
                query.serialize(root);

                StringWriter sw = new StringWriter();
                TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc),
                        new StreamResult(sw));

                queryXML = sw.toString();

            } catch (DOMException | ParserConfigurationException | TransformerException | TransformerFactoryConfigurationError ex) {
                Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
            }
        }

        // construct the query as-is now
        this.query = query == null ? getStore().getCurrentWorkspace().createQuery() : query;
    }

    /**
     * The returned function maps a column id to its position in the list. For example, with
     * "a:b:c", "b" gives 1 and "x" gives empty.
     */
    public Function<String, Optional<Integer>> getColumnFilter() {
        // No filter => null function
        if (columnIdFilter == null) {
            return null;
        }

        // The split yields one empty id for an empty filter string.
        final List<String> columns = Arrays.asList(columnIdFilter.split(":"))
                .stream().collect(Collectors.toList());
        // Each call performs a linear indexOf over the captured list.
        return column -> {
            int result = columns.indexOf(column);
            return result < 0 ? Optional.empty() : Optional.of(result);
        };
    }

    public void setColumnFilter(List<String> columns, Function<String, Optional<Integer>> newFilter) {

        // Null or empty input resets the filter to the title column alone, without the invariant
        // check.
        if (columns == null || columns.isEmpty()) {
            columnIdFilter = Column.TITLE.getId();
        } else {
            // Keeps ids that newFilter maps and orders them by their mapped position. For example,
            // [a, b, c] with a→2, b→empty and c→0 gives "c:a", and the invariant then puts the
            // title id first if it is absent.
            columnIdFilter = columns.stream()
                    .filter(id -> newFilter.apply(id).isPresent())
                    .sorted(Comparator.comparing(id -> newFilter.apply(id).orElse(Integer.MAX_VALUE)))
                    .collect(Collectors.joining(":"));
            validateColumnIdFilterInvariant();
        }
    }

    /**
     * Set the column filter to include the columns selected from those in
     * parameter
     *
     * @param availableColumns List of column IDs that are acceptable
     */
    public void setColumnFilter(List<String> availableColumns) {
        // Joins the ids in the given order; an empty list gives an empty string, which the
        // invariant turns into the title id alone.
        columnIdFilter = availableColumns.stream().collect(Collectors.joining(":"));
        validateColumnIdFilterInvariant();
    }

    /**
     * Copy the properties (titles, query string) from the parameter
     *
     * @param other Source of values - should be another StoredQuery
     */
    public void copyValuesFrom(StoredQuery other) {
        // Replaces titles wholesale, so languages missing from the other query lose their titles
        // here.
        titles.clear();
        titles.putAll(other.titles);
        // The column string is shared by value; the invariant then adds the title id if the source
        // lacked it.
        columnIdFilter = other.columnIdFilter;
        validateColumnIdFilterInvariant();
        // Copying the XML and rebuilding drops the previous live query in favour of one parsed
        // from the other query's XML.
        queryXML = other.queryXML;
        updateQueryFromXml();
    }

    /**
     * Copy the columns selected in the list to the column filter
     *
     * @param list Source list to be converted to columns
     */
    public void copyColumnFilterFromList(MTList list) {

        // Maps list column ids to filter ids in list order, dropping those it cannot map. For
        // example, "entity.modified" and "entity.modified_by" both become the last-modified id.
        columnIdFilter = list.getColumns().stream()
                .map(id -> {
                    switch (id) {
                        case "entity.created":
                            return Column.CREATED.getId();
                        case "entity.modified":
                        case "entity.modified_by":
                            return Column.LAST_MODIFIED.getId();
                        case "entity.title":
                        case "id":
                            return Column.TITLE.getId();
                        default:
                            // The length check drops a bare "desc." prefix. For example,
                            // "desc.Width" becomes "attr.width".
                            if (id.startsWith("desc.") && id.length() > 5) {
                                return "attr." + id.substring(5).toLowerCase();
                            }
                            return null;
                    }
                }).filter(id -> id != null)
                .collect(Collectors.joining(":"));

        // An empty or fully dropped list leaves "", which becomes the title id alone.
        validateColumnIdFilterInvariant();

    }

    //<editor-fold defaultstate="collapsed" desc="Helper methods">
    /**
     *
     * @return The type of this query, or empty
     */
    public Optional<QueryBuilderFactory.QueryType> getResultType() {
        // Forces the query to be built if it has not been already.
        if (getQuery().getResultTypes().isEmpty()) {
            return Optional.empty();
        }
        // Uses the first result type returned by the collection's iterator, the same choice that
        // getTypedQuery makes.
        return Optional.of(QueryBuilderFactory.QueryType.valueOf(getQuery().getResultTypes().iterator().next()));
    }

    /**
     *
     * @return a helper (transient) filter for actions
     */
    public Optional<ActionPriorityFilter> getPriorityFilter() {
        return Optional.ofNullable(priorityFilter);
    }

    /**
     * A helper to set the (transient) priority filter of this query
     *
     * @param priorityFilter Default destination filter
     */
    public void setPriorityFilter(ActionPriorityFilter priorityFilter) {
        this.priorityFilter = priorityFilter;
    }

    /**
     *
     * @return the default sub-query filters of this query
     */
    public List<Class> getDefaultQueryFilters() {
        // Read-only view; changes go through setDefaultQueryFilters.
        return Collections.unmodifiableList(defaultQueryFilters);
    }

    /**
     * Set the default filters for sub-queries
     *
     * @param defaultFilters The new default filters
     */
    public void setDefaultQueryFilters(List<Class> defaultFilters) {
        // Copies the given elements, so later changes to the caller's list do not show here.
        defaultQueryFilters.clear();
        defaultQueryFilters.addAll(defaultFilters);
    }

    /**
     *
     * @param size Size of the requested icon, if any
     * @return the icon of this query, if any
     */
    public Optional<Icon> getIcon(int size) {
        // The icon key and size form the URL. For example, size 16 and key "star" give
        // "icon:t16/star".
        return Optional.ofNullable(icon)
                .map(i -> new HiDpiIcon(URLS.createURL(String.format("icon:t%s/%s", size, i))));
    }

    /**
     * set the icon of this query.
     *
     * @param icon New icon or null to nuke
     */
    public void setIconName(String icon) {
        this.icon = icon;
    }
    //</editor-fold>

    @Override
    protected void saveToXML(XMLStreamWriter writer) throws XMLStreamException {
        // Fixed queries are never written, even though their titles can still change in memory.
        if (fixed) {
            throw new IllegalStateException("Cannot modify a fixed query");
        }

        // Only the titles are written here, one title element per map entry with value and
        // language attributes.
        writer.writeStartElement("titles");
        for (Map.Entry<String, String> titleEntry : titles.entrySet()) {
            writer.writeStartElement("title");
            writer.writeAttribute("value", titleEntry.getValue());
            writer.writeAttribute("language", titleEntry.getKey());
            writer.writeEndElement();
        }
        writer.writeEndElement();
    }

    @Override
    protected void loadFromXML(XMLEventReader reader) throws XMLStreamException {
        // Reads events until the reader is exhausted and picks up title elements at any depth.
        XMLEvent evt = null;
        while (reader.hasNext()) {
            evt = reader.nextEvent();
            if (evt.isStartElement()) {
                switch (evt.asStartElement().getName().getLocalPart()) {
                    case "title":
                        // A repeated language replaces the earlier title for that language.
                        String title = evt.asStartElement().getAttributeByName(QName.valueOf("value")).getValue();
                        String language = evt.asStartElement().getAttributeByName(QName.valueOf("language")).getValue();
                        titles.put(language, title);
                        break;
                }
            }
        }

        // All attributes set - update the column filter if necessary
        validateColumnIdFilterInvariant();

    }

    /**
     * Rebuilds the query from queryXML. Any exception from parsing, conversion or creation is
     * logged and replaced by an empty workspace query.
     */
    private void updateQueryFromXml() {

        // An empty string takes the same path as null and yields an empty query.
        if (queryXML != null && !queryXML.isEmpty()) {

            try {

                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // Rejects any input that contains a DOCTYPE declaration.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                Document doc = factory.newDocumentBuilder()
                        .parse(new InputSource(new StringReader(queryXML)));

                // May rewrite the parsed document in place, update queryXML and save, before the
                // query is created from that document.
                convertIfOldDocumentList(doc);

                // The query is created from the document element, which setQuery names query.
                this.query = getStore().getCurrentWorkspace()
                        .createQuery(doc.getDocumentElement());

            } catch (Exception ex) {
                Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
                this.query = getStore().getCurrentWorkspace().createQuery();
            }
        } else {
            this.query = getStore().getCurrentWorkspace().createQuery();
        }

        // Narrowing runs on every path, including the empty-query fallback.
        this.query = getTypedQuery(query);
    }

    /**
     * Narrows the query to the builder matching its first result type.
     *
     * @param query Query to narrow
     * @return Typed query if it can be set, otherwise the given query
     */
    private MTQuery getTypedQuery(MTQuery query) {
        // A query with no result types is returned unchanged.
        if (query.getResultTypes().isEmpty()) {
            return query;
        }
        // Only the first result type in iteration order selects the builder.
        Class resultType = query.getResultTypes().iterator().next();
        // Each case returns the matching typed view; a type with no case falls through to the
        // unchanged query.
        switch (QueryBuilderFactory.QueryType.valueOf(resultType)) {
            case ATTRIBUTE_TYPE:
                return query.attributeTypes();
            case COLOR_SCHEME:
                return query.colorSchemes();
            case DOCUMENT:
                return query.documents();
            case DOCUMENT_SOURCES:
                return query.documentSources();
            case DOCUMENT_TYPE:
                return query.documentTypes();
            case IMAGE:
                return query.images();
            case LAYER_TYPE:
                return query.layerTypes();
            case LIST:
                return query.lists();
            case MODEL:
                return query.models();
            case PUBLISH_PROFILE:
                return query.publishProfiles();
            case SYMBOL:
                return query.symbols();
            case TIMESTAMP:
                return query.timestamps();
            case VARIABLE:
                return query.variables();
            case PLUGIN_DATA:
                return query.pluginData();
            case SUBSCRIBER:
                return query.subscribers();
        }

        return query;
    }

    /**
     * Title update, keyed by language UUID.
     */
    private void setTitle(String languageUUID, String title) {

        // The check compares the current-language title, not the target language's. While it
        // equals the placeholder, all current languages get the new title, so a first rename
        // applies across languages.
        if (NEW_FILTER.equals(getTitle())) {
            getStore().getCurrentLanguages().stream().forEach((lang) -> {
                titles.put(lang.getUUID(), title);
            });
        } else {
            // After the first rename, only the target language changes.
            this.titles.put(languageUUID, title);
        }
    }

    /**
     * Keeps the title column id in any non-null filter; a null filter is left alone.
     */
    private void validateColumnIdFilterInvariant() {
        if (columnIdFilter == null) {
            return;
        }

        // Matches whole ids, so an id that only contains the title id as a substring does not
        // count.
        if (Stream.of(columnIdFilter.split(":")).noneMatch(str -> str.equals(Column.TITLE.getId()))) {
            // Prepends the title id. For example, "a:b" becomes title id plus ":a:b", and ""
            // becomes the title id alone.
            columnIdFilter = Column.TITLE.getId() + (columnIdFilter.isEmpty() ? "" : (":" + columnIdFilter));
        }
    }

    /**
     * A list query will look like:
     *
     * <sub-query query-type="..."></sub-query>
     *
     * @param doc Document to modify and save
     * @throws Exception if the document cannot be converted or serialised
     */
    private void convertIfOldDocumentList(Document doc) throws Exception {
        // Looks at the first sub-query element anywhere in the document.
        Element subQuery = (Element)doc.getElementsByTagName("sub-query").item(0);
        // Only this query-type is converted; any other document is left untouched and nothing is
        // saved.
        if (subQuery.getAttribute("query-type").equals("se.pelrabex.mt.store.MTDocumentQueryImpl")) {
            subQuery.setAttribute("query-type", "se.pelrabex.mt.store.MTDocumentSourceQueryImpl");
            subQuery.setAttribute("result-type", "se.pelrabex.extensions.documents.Document");
            // The new sources element names the document source the converted query reads from.
            Element sources = doc.createElement("sources");
            sources.setTextContent("mt.documents");
            subQuery.appendChild(sources);

            // Change sort ...
            element(subQuery, "sort-column").ifPresent(old -> {
                // Any existing sort column is dropped in favour of sorting by title.
                Element e = subQuery.getOwnerDocument().createElement("sort-by");
                e.setTextContent("mt.title");
                subQuery.removeChild(old);
                subQuery.appendChild(e);
            });

            // Select IDs
            convertDocumentTag(subQuery, "select-uuid-list", "document-ids", "source", "mt.documents", keepContent());

            // Existing documents
            convertDocumentFilter(subQuery, "with-changes-since", "mt.filter.changedSince", keepContent());

            // These four filters keep their id lists, with separators rewritten, and never add
            // "none".
            convertDocumentFilter(subQuery, "creators", "mt.filter.creator", rewriteList(false));
            convertDocumentFilter(subQuery, "owners", "mt.filter.owner", rewriteList(false));
            convertDocumentFilter(subQuery, "last-modified-by", "mt.filter.lastModifiedBy", rewriteList(false));
            convertDocumentFilter(subQuery, "groups", "mt.filter.group", rewriteList(false));

            // The translation filter keeps only its presence; its text becomes empty.
            convertDocumentFilter(subQuery, "with-missing-translations", "mt.filter.translation", discardContent());

            // The flag is true only when the element text parses as true, ignoring case; a missing
            // element gives false.
            boolean addNone = element(subQuery, "include-no-document-types")
                    .map(Node::getTextContent)
                    .map(Boolean::valueOf).orElse(false);
            // With the flag set, the type list gains a leading "none" entry.
            convertDocumentFilter(subQuery, "with-document-types", "mt.filter.docTypes", rewriteList(addNone));

            // The same flag handling applies to document roots, read from its own element.
            addNone = element(subQuery, "include-no-document-roots")
                    .map(Node::getTextContent)
                    .map(Boolean::valueOf).orElse(false);
            convertDocumentFilter(subQuery, "document-roots", "mt.filter.docroots", rewriteList(addNone));

            // Save the query
            StringWriter sw = new StringWriter();
            // Re-serialises the modified document so that queryXML matches what the query is about
            // to be built from.
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc),
                    new StreamResult(sw));

            // The column list is converted after the XML, and then save() runs so that both
            // rewritten values are stored.
            queryXML = sw.toString();

            // Convert column list
            convertOldDocumentColumns();

            // Stores the converted query right away, during the first getQuery call.
            save();
        }
    }

    /**
     * Wraps an old element as a document-filter element whose filter-type attribute names the
     * filter.
     */
    private void convertDocumentFilter(Element parent, String oldTag, String filterType,
            Function<String, String> contentMapping) {
        // The old tag's text passes through contentMapping before it becomes the new element's
        // text.
        convertDocumentTag(parent, oldTag, "document-filter", "filter-type", filterType, contentMapping);
    }

    /**
     * Replaces the first descendant with oldTag by newTag, carrying one attribute and the mapped
     * text; nothing happens when the tag is absent.
     */
    private void convertDocumentTag(Element parent, String oldTag, String newTag,
            String attributeName, String attributeValue,
            Function<String, String> contentMapping) {
        // Only the first match is replaced; further elements with the same tag stay as they are.
        element(parent, oldTag).ifPresent(old -> {
            Element e = parent
                    .getOwnerDocument().createElement(newTag);
            // The new element is created in the same document as parent so it can be appended
            // there.
            e.setAttribute(attributeName, attributeValue);
            // The mapped text replaces any children the new element might have.
            e.setTextContent(contentMapping.apply(old.getTextContent()));
            // The old element is removed from parent as a direct child.
            parent.removeChild(old);
            // The replacement is appended at the end of parent, so it need not take the old
            // element's position.
            parent.appendChild(e);
        });
    }

    /**
     * Finds the first descendant with the given tag, in document order.
     */
    private Optional<Element> element(Element parent, String name) {
        // The search covers all descendants, not only direct children.
        NodeList nl = parent.getElementsByTagName(name);
        // Empty when no descendant matches.
        return nl.getLength() > 0 ? Optional.of((Element)nl.item(0)) : Optional.empty();
    }

    /**
     * Mapping for filters whose presence alone matters.
     */
    private Function<String, String> discardContent() {
        return content -> "";
    }

    /**
     * Mapping that carries the old text over unchanged.
     */
    private Function<String, String> keepContent() {
        return content -> content;
    }

    /**
     * Rewrites a bar-separated list with colons and can add a leading "none". For example, "a|b"
     * gives "none:a:b" when addNone is true.
     */
    private Function<String, String> rewriteList(boolean addNone) {
        return content -> {
            // Every bar becomes a colon, including any bar inside an entry.
            content = content.replace("|", ":");
            if (addNone) {
                // Blank content gives just "none", so no trailing separator is left.
                content = content.isBlank() ? "none" : "none:" + content;
            }
            return content;
        };
    }

    /**
     * Runs only after a document sub-query has been converted, before save().
     */
    private void convertOldDocumentColumns() {
        // Replacement is by substring, so every occurrence inside any column id is rewritten. A
        // null column filter means no filter and stays null.
        if (columnIdFilter != null) {
            // The second replacement also runs on text that the first one produced.
            columnIdFilter = columnIdFilter.replace("content", "mt.default.link")
                    .replace("prefix", "mt.prefix");
        }
    }

}
