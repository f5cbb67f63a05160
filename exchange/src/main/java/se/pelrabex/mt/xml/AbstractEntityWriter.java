package se.pelrabex.mt.xml;

import java.awt.Color;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTTimestamp;
import se.pelrabex.extensions.xml.ElementInfo;
import se.pelrabex.mt.tools.colors.Colors;

/**
 * Base class of the entity writers. Each writer turns one kind of entity into one root element
 * in the export namespace, with the helpers below for attributes and child elements.
 *
 * @param <T> the entity type written
 */
public abstract class AbstractEntityWriter<T> {

    /**
     * Namespace of every element written, the same one XMLWriterImpl reports.
     */
    static final String NAMESPACE = "http://www.vendor.example/ns/mt-export";

    private final MTStore store;
    private final Map<String, Object> hints;
    private final List<MTLanguage> languages;

    /**
     * @param store the current store
     * @param hints the hints shared by all writers of one XMLWriterImpl
     * @param languages the languages whose texts are written
     */
    public AbstractEntityWriter(MTStore store, Map<String, Object> hints, List<MTLanguage> languages) {
        this.store = store;
        this.hints = hints;
        this.languages = languages;
    }

    /**
     * @return the kind of entity written, which names the root element
     */
    protected abstract ElementInfo.EntityType getElementType();

    /**
     * Write the entity as one root element.
     * @param w the writer, positioned where the root element goes
     * @param entity the entity to write
     * @throws XMLStreamException if writing fails
     */
    public abstract void writeEntity(XMLStreamWriter w, T entity) throws XMLStreamException;

    MTStore getStore() {
        return store;
    }

    List<MTLanguage> getLanguages() {
        return languages;
    }

    /**
     * @return true when the hint is set to exactly the given value
     */
    boolean isHint(String hint, String value) {
        return value.equals(hints.get(hint));
    }

    /**
     * Start the root element and declare the export namespace as default namespace.
     */
    void writeStartRoot(XMLStreamWriter w) throws XMLStreamException {
        w.writeStartElement(getElementType().getTagName());
        w.writeDefaultNamespace(NAMESPACE);
    }

    /**
     * Write an attribute on the element just started. A null value writes nothing.
     */
    void writeAttribute(XMLStreamWriter w, String name, String value) throws XMLStreamException {
        if (value != null) {
            w.writeAttribute(name, value);
        }
    }

    /**
     * Write the ignore-changes attribute: true when an export of changes only is made
     * (hintChangedTimestamp) and the entity was not modified after that timestamp, so that an
     * import leaves the existing entity as it is.
     */
    void writeIgnoreChanges(XMLStreamWriter w, Date lastModified) throws XMLStreamException {
        boolean ignore = false;
        Object hint = hints.get("hintChangedTimestamp");
        if (hint instanceof MTTimestamp && lastModified != null) {
            Date since = ((MTTimestamp) hint).getTime();
            ignore = since != null && !lastModified.after(since);
        }
        w.writeAttribute("ignore-changes", Boolean.toString(ignore));
    }

    /**
     * Start a child element with attributes given as name/value pairs. Pairs with a null value
     * are left out.
     */
    void writeStartElement(XMLStreamWriter w, String name, String... attributes) throws XMLStreamException {
        w.writeStartElement(name);
        for (int i = 0; i + 1 < attributes.length; i += 2) {
            writeAttribute(w, attributes[i], attributes[i + 1]);
        }
    }

    /**
     * Write a child element holding only text, with attributes given as name/value pairs. A null
     * value writes no element at all.
     */
    void writeSimpleElement(XMLStreamWriter w, String name, String value, String... attributes) throws XMLStreamException {
        if (value == null) {
            return;
        }
        writeStartElement(w, name, attributes);
        w.writeCharacters(value);
        w.writeEndElement();
    }

    /**
     * Write a colour as hex text, read back by AbstractEntityReader.readColor.
     */
    void writeColor(XMLStreamWriter w, String name, Color color) throws XMLStreamException {
        writeSimpleElement(w, name, Colors.toHexString(color));
    }

    /**
     * Close the element started last.
     */
    void writeEndElement(XMLStreamWriter w) throws XMLStreamException {
        w.writeEndElement();
    }
}
