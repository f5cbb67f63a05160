/*
 * Holds one matrix in memory and moves it to and from the XML text of its plugin data entry. The
 * constructor reads that text through load, or, when the text is null or empty, gives each current
 * language of the store a default title. After that the setters change only fields, and nothing
 * reaches the store until save writes the XML built by toXML and saves the entry. Axis queries are
 * kept as UUID strings and looked up in the query providers on each read, so a query that no
 * provider still offers reads as empty. Relations are read and written through the relation
 * factory.
 */
package se.pelrabex.mt.matrix.storage;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.query.MTNamedQuery;
import se.pelrabex.extensions.store.query.MTQueryProvider;
import se.pelrabex.mt.matrix.storage.relation.ParseException;
import se.pelrabex.mt.matrix.storage.relation.Relation;
import se.pelrabex.mt.matrix.storage.relation.RelationFactory;

/**
 * A relationship matrix: a named query for each axis, how each axis is grouped and coloured, and
 * the relations that mark the cells. It is kept as XML in the text of one plugin data entry, whose
 * UUID is the matrix UUID. Titles are kept per language UUID.
 */
public class Matrix {

    /**
     * Used only by load, to report relations or text it can not read.
     */
    private static final Logger LOG = Logger.getLogger(Matrix.class.getName());

    private final MTStore store;
    private final MTPluginData data;
    private final RelationFactory relationFactory;
    private final List<MTQueryProvider> queryProviders;

    /**
     * Keyed by language UUID in insertion order, which is the order toXML writes the title
     * elements in and the order addTitle searches for a title to copy.
     */
    private final Map<String, String> titles = new LinkedHashMap<>();
    /**
     * An empty string means no query: the axis setters store "" for an empty Optional, and
     * findQuery treats null and "" alike.
     */
    private String xQueryUUID;
    private String yQueryUUID;
    /**
     * A null grouping means the axis has none; writeAxis then leaves the attribute out, and load
     * reads a missing attribute back as null.
     */
    private String xQueryGrouping;
    private String yQueryGrouping;
    /**
     * The setters and clear methods swap in new lists instead of changing these; only load appends
     * to them in place.
     */
    private List<String> xColorPattern = new ArrayList<>();
    private List<String> yColorPattern = new ArrayList<>();
    /**
     * Boolean.parseBoolean makes a missing or unrecognised hide-empty attribute read back as
     * false.
     */
    private boolean hideEmpty = false;
    /**
     * Kept in the order read or set; toXML writes them in that order, and validate reports the
     * first invalid one.
     */
    private List<Relation> relations = new ArrayList<>();

    public Matrix(MTStore store, MTPluginData data, RelationFactory relationFactory, List<MTQueryProvider> queryProviders) {
        this.store = store;
        this.data = data;
        this.relationFactory = relationFactory;
        this.queryProviders = queryProviders;
        // Text that can not be parsed does not stop construction: load logs the error and keeps
        // whatever it read before it.
        String text = data.getTextContent();
        if (text != null && !text.isEmpty()) {
            load(text);
        } else {
            // A new matrix gets the default title in every language.
            for (MTLanguage language : store.getCurrentLanguages()) {
                addTitle(language);
            }
        }
    }

    public String getUUID() {
        return data.getUUID();
    }

    public long getID() {
        return data.getID();
    }

    public MTPluginData getData() {
        return data;
    }

    public boolean isPersisted() {
        return data.isPersisted();
    }

    /**
     * @return the title in the store's current language, or "" when it has none
     */
    public String getTitle() {
        // When the store has no current language or the matrix has no title in it, the result is
        // "" instead of null, so toString never returns null.
        MTLanguage language = store.getCurrentLanguage();
        String title = language != null ? getTitle(language) : null;
        return title != null ? title : "";
    }

    /**
     * @return the title in the given language, or null when the matrix has none in it
     */
    public String getTitle(MTLanguage language) {
        return titles.get(language.getUUID());
    }

    /**
     * Sets the title in the store's current language.
     */
    public void setTitle(String title) {
        setTitle(store.getCurrentLanguage(), title);
    }

    public void setTitle(MTLanguage language, String title) {
        // A null title is allowed, and toXML writes it as empty text.
        titles.put(language.getUUID(), title);
    }

    /**
     * Gives the language a title: the title in another language when there is one, otherwise the
     * default title of a new matrix.
     */
    public void addTitle(MTLanguage language) {
        // Copies the first non-null title in insertion order; for example, with titles {A: null,
        // B: "Sales"} the new language gets "Sales". The bundle is read on every call, because
        // orElse takes an already evaluated value. A title the language already has is
        // overwritten.
        String title = titles.values().stream().filter(Objects::nonNull).findFirst()
                .orElse(ResourceBundle.getBundle("i18n").getString("Matrix.newTitle"));
        titles.put(language.getUUID(), title);
    }

    /**
     * Drops the titles of languages not in the list.
     *
     * @return true if any title was dropped
     */
    public boolean retainTitles(List<String> languageUUIDs) {
        // For example, titles for A, B and C with the list [A, C] drop B and return true, while a
        // list that covers all the keys returns false.
        return titles.keySet().retainAll(languageUUIDs);
    }

    public String getXQueryUUID() {
        return xQueryUUID;
    }

    public String getYQueryUUID() {
        return yQueryUUID;
    }

    /**
     * @return the named query of the X axis, if it is set and some provider still has it
     */
    public Optional<MTNamedQuery> getXQuery() {
        return findQuery(xQueryUUID);
    }

    public Optional<MTNamedQuery> getYQuery() {
        return findQuery(yQueryUUID);
    }

    public void setXQuery(Optional<MTNamedQuery> query) {
        xQueryUUID = query.map(q -> q.getUUID().toString()).orElse("");
    }

    public void setYList(Optional<MTNamedQuery> query) {
        // Same as setXQuery, for the Y axis.
        yQueryUUID = query.map(q -> q.getUUID().toString()).orElse("");
    }

    /**
     * Asks the providers again on every call, in list order and through each provider's queries in
     * order, and returns the first query whose UUID text matches.
     */
    private Optional<MTNamedQuery> findQuery(String uuid) {
        if (uuid == null || uuid.isEmpty()) {
            return Optional.empty();
        }
        for (MTQueryProvider provider : queryProviders) {
            for (MTNamedQuery query : provider.getQueries()) {
                if (uuid.equals(query.getUUID().toString())) {
                    return Optional.of(query);
                }
            }
        }
        return Optional.empty();
    }

    public String getXQueryGrouping() {
        return xQueryGrouping;
    }

    public void setXQueryGrouping(String grouping) {
        this.xQueryGrouping = grouping;
    }

    public String getYQueryGrouping() {
        return yQueryGrouping;
    }

    public void setYQueryGrouping(String grouping) {
        this.yQueryGrouping = grouping;
    }

    /**
     * @return the colours ("#rrggbb") that the groups of the X axis take in turn; empty when none
     *         are set
     */
    public List<String> getXColorPattern() {
        // The view is of the current list, so a view taken before setXColorPattern or
        // clearXColorPattern still shows the old list.
        return Collections.unmodifiableList(xColorPattern);
    }

    public void setXColorPattern(List<String> colors) {
        // Copies the argument, so later changes to the caller's list do not reach the matrix.
        this.xColorPattern = new ArrayList<>(colors);
    }

    public void clearXColorPattern() {
        this.xColorPattern = new ArrayList<>();
    }

    public List<String> getYColorPattern() {
        return Collections.unmodifiableList(yColorPattern);
    }

    public void setYColorPattern(List<String> colors) {
        this.yColorPattern = new ArrayList<>(colors);
    }

    public void clearYColorPattern() {
        this.yColorPattern = new ArrayList<>();
    }

    public boolean isHideEmpty() {
        return hideEmpty;
    }

    public void setHideEmpty(boolean hideEmpty) {
        this.hideEmpty = hideEmpty;
    }

    public List<Relation> getRelations() {
        return Collections.unmodifiableList(relations);
    }

    public void setRelations(List<Relation> relations) {
        // Copied like the colour patterns, so the caller's list stays separate from the matrix.
        this.relations = new ArrayList<>(relations);
    }

    /**
     * @return why the matrix can not be shown, or empty when it can
     */
    public Optional<String> validate() {
        ResourceBundle bundle = ResourceBundle.getBundle("i18n");
        // Checks run in a fixed order (X axis, Y axis, then each relation) and only the first
        // problem is returned; an axis counts as missing when its UUID is unset or no provider
        // offers the query any longer.
        if (!getXQuery().isPresent()) {
            return Optional.of(bundle.getString("Matrix.noXAxis"));
        }
        if (!getYQuery().isPresent()) {
            return Optional.of(bundle.getString("Matrix.noYAxis"));
        }
        for (Relation relation : relations) {
            Optional<String> message = relation.validate();
            if (message.isPresent()) {
                return message;
            }
        }
        return Optional.empty();
    }

    public void save() throws MTRemoteChangeException {
        try {
            // The XML is built before data.save, so a write failure throws IllegalStateException
            // and nothing is saved. If data.save itself fails, the data object still holds the new
            // text.
            data.setTextContent(toXML());
        } catch (XMLStreamException ex) {
            throw new IllegalStateException("Failed to write matrix " + getUUID(), ex);
        }
        data.save();
    }

    public void remove() throws MTRemoteChangeException {
        data.remove();
    }

    @Override
    public boolean equals(Object obj) {
        // Two matrices are equal when their plugin data has the same UUID, whatever their fields
        // hold, and hashCode follows the same rule.
        return obj instanceof Matrix && getUUID().equals(((Matrix) obj).getUUID());
    }

    @Override
    public int hashCode() {
        return getUUID().hashCode();
    }

    @Override
    public String toString() {
        return getTitle();
    }

    /**
     * Writes one matrix element with uuid and hide-empty attributes, followed by the titles, the
     * x-axis and y-axis elements, and a relations element that holds whatever the factory writes
     * for each relation. Load depends on each color element coming after its own axis element.
     */
    private String toXML() throws XMLStreamException {
        StringWriter sw = new StringWriter();
        XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(sw);
        writer.writeStartDocument();
        writer.writeStartElement("matrix");
        writer.writeAttribute("uuid", getUUID());
        writer.writeAttribute("hide-empty", Boolean.toString(hideEmpty));
        for (Map.Entry<String, String> title : titles.entrySet()) {
            writer.writeStartElement("title");
            writer.writeAttribute("lang", title.getKey());
            writer.writeCharacters(title.getValue() != null ? title.getValue() : "");
            writer.writeEndElement();
        }
        writeAxis(writer, "x-axis", xQueryUUID, xQueryGrouping, xColorPattern);
        writeAxis(writer, "y-axis", yQueryUUID, yQueryGrouping, yColorPattern);
        writer.writeStartElement("relations");
        for (Relation relation : relations) {
            relationFactory.writeRelation(relation, writer);
        }
        writer.writeEndElement();
        writer.writeEndElement();
        writer.writeEndDocument();
        writer.close();
        return sw.toString();
    }

    private static void writeAxis(XMLStreamWriter writer, String name, String queryUUID, String grouping,
            List<String> colors) throws XMLStreamException {
        writer.writeStartElement(name);
        // A null UUID is written as an empty attribute, which reads back as "" and so as no query.
        writer.writeAttribute("query", queryUUID != null ? queryUUID : "");
        if (grouping != null) {
            writer.writeAttribute("grouping", grouping);
        }
        for (String color : colors) {
            writer.writeStartElement("color");
            writer.writeCharacters(color);
            writer.writeEndElement();
        }
        writer.writeEndElement();
    }

    /**
     * A relation that can not be read is logged and left out; the rest of the matrix still loads.
     */
    private void load(String text) {
        try {
            XMLInputFactory factory = XMLInputFactory.newInstance();
            // DTD support and external entities are switched off, so only the text itself is read
            // and no outside documents are pulled in.
            factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            XMLEventReader reader = factory.createXMLEventReader(new StringReader(text));
            // Points at the colour list of the axis element seen last, so each color element is
            // added to the axis before it, and colours that come before any axis are dropped.
            List<String> axisColors = null;
            while (reader.hasNext()) {
                XMLEvent event = reader.nextEvent();
                if (!event.isStartElement()) {
                    continue;
                }
                StartElement element = event.asStartElement();
                switch (element.getName().getLocalPart()) {
                    case "matrix":
                        // The uuid attribute is not read back, because the UUID always comes from
                        // the plugin data.
                        hideEmpty = Boolean.parseBoolean(attribute(element, "hide-empty"));
                        break;
                    case "title":
                        // getElementText reads the title text and moves past its end element; a
                        // title with no lang attribute is stored under a null key.
                        titles.put(attribute(element, "lang"), reader.getElementText());
                        break;
                    case "x-axis":
                        xQueryUUID = attribute(element, "query");
                        xQueryGrouping = attribute(element, "grouping");
                        axisColors = xColorPattern;
                        break;
                    case "y-axis":
                        yQueryUUID = attribute(element, "query");
                        yQueryGrouping = attribute(element, "grouping");
                        axisColors = yColorPattern;
                        break;
                    case "color":
                        if (axisColors != null) {
                            axisColors.add(reader.getElementText().trim());
                        }
                        break;
                    case "relation":
                        try {
                            // Both ParseException and runtime failures of the factory are caught,
                            // so a bad relation is skipped and reading carries on with the next
                            // element.
                            relations.add(relationFactory.createRelation(element));
                        } catch (ParseException | RuntimeException ex) {
                            LOG.log(Level.WARNING, "Skipping a relation of matrix " + getUUID(), ex);
                        }
                        break;
                    // Unknown elements and the relations wrapper are passed over, but their child
                    // elements still arrive as events.
                    default:
                }
            }
        } catch (XMLStreamException ex) {
            // The fields keep whatever was read before the error, and the matrix is not marked as
            // failed.
            LOG.log(Level.SEVERE, "Failed to read matrix " + getUUID(), ex);
        }
    }

    /**
     * Returns null when the element has no attribute of that name, and callers treat that as
     * unset.
     */
    private static String attribute(StartElement element, String name) {
        Attribute attribute = element.getAttributeByName(QName.valueOf(name));
        return attribute != null ? attribute.getValue() : null;
    }
}
