package se.pelrabex.mt.exp.converter;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.XMLEvent;
import javax.xml.stream.util.EventReaderDelegate;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;

/**
 * Base class for conversion implementations. The export data is read as a stream of events, so
 * only the converted entities are kept in memory.
 * 
 * In order to do the actual reading the process calls peek and read. Peek is used for deciding how 
 * to interpret the current element and read is used for handling the buffered character data of the 
 * element. They are delegated to the handlers that are wired together.
 * 
 * The final result is a map of the created entities mapped to the key given by getKey.
 */
public abstract class AbstractConverter<T> implements Handler {

    /** Map holding the constructed entities. */
    private Map<String, T> result = new HashMap<String, T>();

    /** Access to store. */
    private MTStore store;

    /** Access to files within the import file. */
    private ZipFile bmtFile;

    /** The name of the element this instance is parsing. */
    private String rootElement;

    /** Set to true once the element containing the import data is found. */
    private boolean inContainerElement = false;

    /** All character data buffered for the current element. */
    private StringBuilder currentText = new StringBuilder();

    /** Stack with attribute sets, one set for each and every element being parsed. */
    private Stack<Map<String, String>> attributeStack = new Stack<Map<String, String>>();

    /** All imported languages. */
    private Map<String, MTLanguage> languageMap;

    /** Stack of handlers. */
    private Stack<Handler> handlers = new Stack<Handler>();

    /** Lookup and reference handling. */
    private ConverterLookup lookup;

    public AbstractConverter(MTStore store, ZipFile bmtFile, String rootElement,
            Map<String, MTLanguage> languages, ConverterLookup lookup) {
        this.store = store;
        this.bmtFile = bmtFile;
        this.rootElement = rootElement;
        this.languageMap = languages;
        this.lookup = lookup;
    }

    abstract String getKey(T entity);

    @Override
    public String getRootElementName() {
        return rootElement;
    }

    public final ConverterLookup getLookup() {
        return lookup;
    }

    public final MTStore getStore() {
        return store;
    }

    /**
     * Executes the conversion and returning the resulting map.
     * 
     * @return created entities, map with the entity key as key and the corresponding entity 
     * as value. 
     */
    public Map<String, T> convertToEntities() throws XMLStreamException, IOException {
        // Resets per-run state so the same instance can be run again. The returned map is this
        // same instance, so a later run clears what an earlier caller holds.
        result.clear();
        handlers.clear();
        handlers.add(this);
        inContainerElement = false;

        XMLEventReader reader = createXMLReader();
        try {
        // Skips events until the start tag named by getRootElementName. The empty attribute map
        // pushed here is the one popped by the root's own end tag.
        while (!inContainerElement && reader.hasNext()) {
            XMLEvent evt = reader.nextEvent();
            if (evt.isStartElement()) {
                if (getRootElementName().equals(tagName(evt))) {
                    inContainerElement = true;
                    attributeStack.push(new HashMap<String, String>());
                }
            }
        }

        // Peeks before consuming so the current handler sees each start element first. It can then
        // push a nested handler that receives the element's children.
        while (reader.hasNext()) {
            XMLEvent evt = reader.peek();
            if (evt.isStartElement()) {
                String tagName = tagName(evt);

                // First we reset the character buffer and collect the attributes, then the
                // current handler gets to peek at the element
                currentText.delete(0, currentText.length());
                Map<String, String> attrs = new HashMap<String, String>();
                attributeStack.push(attrs);
                Iterator it = evt.asStartElement().getAttributes();
                while (it.hasNext()) {
                    Attribute attr = (Attribute) it.next();
                    attrs.put(attr.getName().getLocalPart(), attr.getValue());
                }
                getCurrentHandler().peek(tagName, attrs);
            }

            // then we continue to the next event
            evt = reader.nextEvent();
            if (evt.isEndElement()) {
                String tagName = tagName(evt);
                Map<String, String> attrs = attributeStack.pop();
                // An end tag matching the current handler's root element closes that handler. That
                // handler gets no read call for its own root.
                if (tagName.equals(getCurrentHandler().getRootElementName())) {
                    // the current handler is done
                    pop();
                    
                    // The converter itself was the last handler, so its root has ended and any
                    // later elements in the file are ignored.
                    if (handlers.isEmpty()) {
                        break;
                    }
                } else {
                    // hand over to the handler
                    getCurrentHandler().read(tagName, attrs, currentText.toString());
                }
            } else if (evt.isCharacters()) {
                currentText.append(evt.asCharacters().getData());
            }
        }
        } finally {
            reader.close();
        }

        return result;
    }

    final void push(Handler h) {
        handlers.push(h);
    }
    
    final void pop() {
        handlers.pop();
    }
    
    /**
     * Entities with an equal key overwrite earlier ones.
     */
    void addToResult(T entity) {
        result.put(getKey(entity), entity);
    }

    MTLanguage getLanguage(String uuid) {
        return languageMap.get(uuid);
    }
    
    Collection<MTLanguage> getLanguages() {
        return languageMap.values();
    }

    /**
     * Reads the entry "data.xml" with external entities disabled. Each call opens a new reader
     * from the start of the entry. Closing the reader also closes the entry stream.
     */
    XMLEventReader createXMLReader() throws XMLStreamException, IOException {
        ZipEntry dataEntry = bmtFile.getEntry("data.xml");
        XMLInputFactory factory = XMLInputFactory.newFactory();
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        final InputStream in = bmtFile.getInputStream(dataEntry);
        XMLEventReader delegate;
        try {
            delegate = factory.createXMLEventReader(in);
        } catch (XMLStreamException e) {
            in.close();
            throw e;
        }
        return new EventReaderDelegate(delegate) {
            @Override
            public void close() throws XMLStreamException {
                try {
                    super.close();
                } finally {
                    try {
                        in.close();
                    } catch (IOException e) {
                        throw new XMLStreamException(e);
                    }
                }
            }
        };
    }

    /**
     * Must only be called with a non-empty stack, because Stack.peek throws EmptyStackException
     * otherwise.
     */
    Handler getCurrentHandler() {
        Handler h = handlers.peek();
        return h == null ? this : h;
    }
    
    /**
     * Uses only the local part, so namespace prefixes do not affect matching.
     */
    String tagName(XMLEvent evt) {
        if (evt.isStartElement()) {
            return evt.asStartElement().getName().getLocalPart();
        } else if (evt.isEndElement()) {
            return evt.asEndElement().getName().getLocalPart();
        }

        throw new IllegalArgumentException("Not a start or end element "
                + "event type: " + evt.getEventType());
    }
    
    public ZipFile getBmtFile() {
        return bmtFile;
    }
    
}
