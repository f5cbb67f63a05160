package se.pelrabex.mt.xml;

import java.awt.Color;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.xml.ElementInfo;
import se.pelrabex.extensions.xml.ReferenceResolver;
import se.pelrabex.extensions.xml.TypeResolver;
import se.pelrabex.mt.tools.colors.Colors;

/**
 * Base class of the entity readers. readEntity walks the events of one root element and hands
 * them to the handler on top of a stack: peek at each start tag, read at each end tag with the
 * start tag's attributes and the element's text. The reader itself is the bottom handler;
 * nested blocks push their own handler, which pops itself at its closing tag.
 *
 * @param <T> the entity type read
 */
public abstract class AbstractEntityReader<T> implements XMLEventHandler {

    /**
     * Callbacks for the entries of a language-data block.
     */
    public interface LanguageHandler extends se.pelrabex.mt.xml.LanguageHandler {
    }

    private final MTStore store;
    private final Map<String, Object> hints;
    private final Map<String, MTLanguage> languageMap;
    private final ReferenceResolver referenceResolver;
    private final TypeResolver typeResolver;
    private final Deque<XMLEventHandler> handlers = new ArrayDeque<>();
    private T entity;

    /**
     * @param store the current store
     * @param hints the hints shared by all readers of one XMLReaderImpl
     * @param languageMap archive language UUIDs mapped to the store's languages
     * @param referenceResolver resolves references to other entities
     * @param typeResolver resolves model, symbol and edge types
     */
    public AbstractEntityReader(MTStore store, Map<String, Object> hints, Map<String, MTLanguage> languageMap,
            ReferenceResolver referenceResolver, TypeResolver typeResolver) {
        this.store = store;
        this.hints = hints;
        this.languageMap = languageMap;
        this.referenceResolver = referenceResolver;
        this.typeResolver = typeResolver;
    }

    /**
     * @return the kind of entity read, which names the root element
     */
    abstract ElementInfo.EntityType getElementType();

    /**
     * Called before the entity's element is read.
     */
    void setupEntity() {
    }

    /**
     * Called after the entity's closing tag has been read.
     */
    void finishEntity() {
    }

    /**
     * Read the next root element from the reader into the entity. Reading stops after the root
     * element's end tag, so the reader can go on with what follows.
     * @param reader the event reader, positioned before the root element
     * @param entity the entity to fill
     * @throws XMLStreamException if the XML cannot be read
     */
    public void readEntity(XMLEventReader reader, T entity) throws XMLStreamException {
        this.entity = entity;
        handlers.clear();
        handlers.push(this);
        setupEntity();

        Deque<Map<String, String>> attributeStack = new ArrayDeque<>();
        Deque<StringBuilder> textStack = new ArrayDeque<>();
        while (reader.hasNext()) {
            XMLEvent evt = reader.nextEvent();
            if (evt.isStartElement()) {
                StartElement start = evt.asStartElement();
                Map<String, String> attributes = new HashMap<>();
                Iterator<Attribute> it = start.getAttributes();
                while (it.hasNext()) {
                    Attribute attr = it.next();
                    attributes.put(attr.getName().getLocalPart(), attr.getValue());
                }
                attributeStack.push(attributes);
                textStack.push(new StringBuilder());
                handlers.peek().peek(start.getName().getLocalPart(), attributes);
            } else if (evt.isCharacters()) {
                if (!textStack.isEmpty()) {
                    textStack.peek().append(evt.asCharacters().getData());
                }
            } else if (evt.isEndElement()) {
                Map<String, String> attributes = attributeStack.pop();
                String text = textStack.pop().toString();
                handlers.peek().read(evt.asEndElement().getName().getLocalPart(), attributes, text);
                if (attributeStack.isEmpty()) {
                    break;
                }
            }
        }

        finishEntity();
        handlers.clear();
    }

    /**
     * Let a handler take the events that follow, until it pops itself.
     */
    protected void push(XMLEventHandler handler) {
        handlers.push(handler);
    }

    /**
     * Give the events back to the handler below the top one.
     */
    protected void pop() {
        handlers.pop();
    }

    /**
     * Create a handler for a language-data block. Entries with a language attribute that maps to
     * a store language go to readEntry, entries without one to readDefaultLanguage, and entries
     * of an unmapped language are skipped. The handler pops itself at the block's end tag.
     */
    protected XMLEventHandler createLanguageHandler(final LanguageHandler handler) {
        return new XMLEventHandler() {
            @Override
            public void peek(String tagName, Map<String, String> attributes) {
            }

            @Override
            public void read(String tagName, Map<String, String> attributes, String value) {
                if ("language-data".equals(tagName)) {
                    pop();
                    return;
                }
                String languageUUID = attributes.get("language");
                if (languageUUID == null) {
                    handler.readDefaultLanguage(tagName, value);
                } else {
                    MTLanguage language = languageMap.get(languageUUID);
                    if (language != null) {
                        handler.readEntry(language, tagName, value);
                    }
                }
            }
        };
    }

    /**
     * Read a colour written by AbstractEntityWriter.writeColor.
     */
    Color readColor(String value) {
        return Colors.fromHexString(value);
    }

    T getEntity() {
        return entity;
    }

    MTStore getStore() {
        return store;
    }

    Map<String, MTLanguage> getLanguageMap() {
        return languageMap;
    }

    ReferenceResolver getReferenceResolver() {
        return referenceResolver;
    }

    TypeResolver getTypeResolver() {
        return typeResolver;
    }

    @SuppressWarnings("unchecked")
    <H> H getHint(String hint) {
        return (H) hints.get(hint);
    }

    /**
     * @return true when the hint is set to exactly the given value
     */
    boolean isHint(String hint, String value) {
        return value.equals(hints.get(hint));
    }
}
