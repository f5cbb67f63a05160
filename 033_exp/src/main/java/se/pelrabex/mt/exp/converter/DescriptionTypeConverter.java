/*
 * Converts description types in two passes over data.xml. The first pass scans every
 * DescriptionTypeEntry element in the document and records, for each description type UUID, the
 * object type IDs it connects to. The inherited streaming pass then builds each type from its
 * DescriptionType element. It collects the UUID and modification time, and a nested handler adds
 * per-language titles and summaries. When the element closes, the type is added to the result and
 * the recorded connections are applied. The scan must finish before the second pass, because the
 * connections are applied on each closing tag.
 */
package se.pelrabex.mt.exp.converter;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipFile;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.type.SymbolType;

public class DescriptionTypeConverter extends AbstractConverter<MTAttributeType> {

    /**
     * Maps a description type UUID to the object type IDs it applies to; the Set merges duplicate
     * entries.
     */
    private Map<String, Set<String>> connections = new HashMap<String, Set<String>>();
    
    /**
     * The type being built right now, replaced on each DescriptionType start tag; read always
     * works on the one most recently started.
     */
    private ConverterDataTypes.DescriptionType descriptionType;
    
    public DescriptionTypeConverter(MTStore store, ZipFile bmtFile,
            Map<String, MTLanguage> languages, ConverterLookup lookup) {
        super(store, bmtFile, "DescriptionTypes", languages, lookup);
    }

    @Override
    public Map<String, MTAttributeType> convertToEntities() throws XMLStreamException, IOException {
        XMLEventReader reader = createXMLReader();
        try {
        while (reader.hasNext()) {
            XMLEvent evt = reader.nextEvent();
            // The scan covers the whole document, not just the DescriptionTypes element.
            if (evt.isStartElement() && "DescriptionTypeEntry".equals(tagName(evt))) {
                StartElement e = evt.asStartElement();
                String typeID = null;
                String typeUUID = null;
                
                Iterator it = e.getAttributes();
                while (it.hasNext()) {
                    Attribute attr = (Attribute) it.next();
                    if ("objectType".equals(attr.getName().getLocalPart())) {
                        typeID = attr.getValue();
                    } else if ("descriptionType".equals(attr.getName().getLocalPart())) {
                        typeUUID = attr.getValue();
                    }
                }

                // An entry that lacks either attribute is ignored.
                if (typeID != null && typeUUID != null) {
                    Set<String> set = connections.get(typeUUID);
                    if (set == null) {
                        set = new HashSet<String>();
                        connections.put(typeUUID, set);
                    }
                    set.add(typeID);
                }
            }
        }
        } finally {
            reader.close();
        }
        
        // The base pass opens a fresh reader from the start of data.xml, so the scan above does
        // not consume its events.
        return super.convertToEntities();
    }
    
    @Override
    String getKey(MTAttributeType entity) {
        // Keyed by UUID, the same key that connections uses.
        return entity.getUUID();
    }

    @Override
    public void peek(String name, Map<String, String> attributes) {
        if ("DescriptionType".equals(name)) {
            descriptionType = new ConverterDataTypes.DescriptionType(getLanguages());
        } else if ("DescTypeLanguages".equals(name)) {
            // The base loop sends elements to this handler until DescTypeLanguages closes, then
            // pops it and control returns here.
            push(new LanguageHandler());
        }
    }

    @Override
    public void read(String name, Map<String, String> attributes, String value) {
        if ("UUID".equals(name)) {
            descriptionType.setUuid(value);
        } else if ("LastModified".equals(name)) {
            // The value is read as milliseconds since the epoch. A non-numeric value throws
            // NumberFormatException and aborts the whole conversion.
            descriptionType.setLastModified(new Date(Long.valueOf(value).longValue()));
        } else if ("DescriptionType".equals(name)) {
            // The type is added before the connections are made, and the changes still reach the
            // result because the map holds the same object.
            addToResult(descriptionType);
            Set<String> connected = connections.get(descriptionType.getUUID());
            if (connected != null) {
                for (String typeID : connected) {
                    // "MODEL" is not a symbol type ID; it connects the description type to models.
                    if ("MODEL".equals(typeID)) {
                        descriptionType.connectToModels();
                        continue;
                    }
                    // With ConverterExportContent as the lookup, an unmatched ID gives an
                    // UnknownType placeholder, so the connection is still made.
                    SymbolType type = getLookup().getSymbolType(typeID);
                    if (type != null) {
                        descriptionType.connectToSymbolType(type);
                    }
                }
            }
        }
    }
    
    private class LanguageHandler implements Handler {

        @Override
        public String getRootElementName() {
            return "DescTypeLanguages";
        }

        @Override
        public void peek(String name, Map<String, String> attributes) {
        }

        /**
         * Called on end tags, with the attributes taken from the matching start tag, so each
         * DescTypeLanguage element is handled once.
         */
        @Override
        public void read(String name, Map<String, String> attributes, String value) {
            if ("DescTypeLanguage".equals(name)) {
                // The language attribute is a language UUID. An unknown or missing language skips
                // the element, and an absent title or summary leaves the current value unchanged.
                MTLanguage lang = getLanguage(attributes.get("language"));
                if (lang != null) {
                    if (attributes.containsKey("title")) {
                        descriptionType.setTitle(lang, attributes.get("title"));
                    }
                    if (attributes.containsKey("summary")) {
                        descriptionType.setSummary(lang, attributes.get("summary"));
                    }
                }
            }
        }
        
    }
    
}
