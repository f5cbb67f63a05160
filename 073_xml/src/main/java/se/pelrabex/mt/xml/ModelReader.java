/*
 * Reads a model element from an XML stream into an MTCompleteModel, using a stack of event
 * handlers. The reader's own peek and read see the model's top-level tags, and each section tag
 * (vertices, edges, descriptions, documents and others) pushes a nested handler that reads that
 * section and pops itself on the section's closing tag. peek gets a tag with its attributes and
 * read gets it with its text, so handlers find or create an object in peek and apply buffered
 * values in read. Edges look up their endpoints among vertices already in the model, so vertices
 * must be read first. With the copy hint, vertices and edges get fresh UUIDs recorded in
 * uuidMapping, so edge endpoints follow their renamed vertices.
 */
package se.pelrabex.mt.xml;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.xml.stream.XMLStreamException;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.store.DocumentBridge;
import se.pelrabex.extensions.store.EdgeTypeWithDirection;
import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTColorTransformer;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTExtensionDocument;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTPluginDataOperations;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSwimlaneModel;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.SwimlaneRelationDirection;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.xml.ElementInfo;
import se.pelrabex.extensions.xml.ReferenceResolver;
import se.pelrabex.extensions.xml.TypeResolver;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.colors.Colors;
import se.pelrabex.mt.tools.text.Base64;

/**
 * Entity reader for MODEL elements. The nested handler classes are inner classes that write into
 * getEntity() and pop through ModelReader.this, so they all share this reader's entity, store,
 * resolvers, hints and uuidMapping.
 */
public class ModelReader extends AbstractEntityReader<MTCompleteModel> {
    /**
     * Maps a UUID from the stream to the fresh UUID issued for it while copying. It is filled for
     * vertices and edges, cleared when a vertices section opens, and read by getMappedUUID for
     * edge endpoints. Without the copy hint it stays empty, so UUIDs pass through unchanged.
     */
    private final Map<String,String> uuidMapping = new HashMap<>();
    
    public ModelReader(MTStore store, Map<String,Object> hints,
            Map<String,MTLanguage> languageMap,
            ReferenceResolver referenceResolver,
            TypeResolver typeResolver) {
        super(store, hints, languageMap, referenceResolver, typeResolver);
    }

    /**
     * Selects the tag that peek treats as the model's own element; that element's type attribute
     * sets the model type.
     */
    @Override
    protected ElementInfo.EntityType getElementType() {
        return ElementInfo.EntityType.MODEL;
    }

    /**
     * Empties the model before its content is read, so values missing from the stream don't
     * survive next to those read from it.
     */
    @Override
    void setupEntity() {
        // Removes every property under every provider of the model; PropertiesHandler adds back
        // the ones in the stream.
        for (String provider : getEntity().getPropertyProviders()) {
            for (String key : getEntity().getPropertyKeys(provider)) {
                getEntity().removeProperty(provider, key);
            }
        }
        // Vertex properties are cleared too; a properties element inside a vertex adds them back
        // through VertexPropertiesHandler.
        for (MTCompleteVertex vertex : getEntity().getVertices()) {
            for (String provider : vertex.getPropertyProviders()) {
                for (String key : vertex.getPropertyKeys(provider)) {
                    vertex.removeProperty(provider, key);
                }
            }
        }
        // Document links are dropped here and rebuilt by DocumentHandler.
        for (Document.DocumentID doc : getEntity().getConnectedDocumentIDs()) {
            getEntity().disconnectDocument(doc);
        }
        // Only non-empty attributes are cleared; DescriptionHandler, StatusHandler and
        // CategoryHandler then fill the ones present in the stream.
        for (MTAttribute desc : getEntity().getAttributes((MTAttribute attr) -> !attr.isEmpty())) {
            desc.clear();
        }
    }

    /**
     * Dispatches on the tag that has just opened. The model tag sets the model type, and each
     * known section tag pushes the handler that reads that section. Other tags are ignored here,
     * and simple value tags are left to read.
     */
    @Override
    public void peek(String tagName, Map<String, String> attributes) throws XMLStreamException {
        if (getElementType().getTagName().equals(tagName)) {
            // The type attribute is resolved through the TypeResolver; if the attribute is absent,
            // null is passed to it.
            getEntity().setType(getTypeResolver().getModelType(attributes.get("type")));
        } else if ("removal-history".equals(tagName)) {
            this.push(new RemovalHistoryHandler());
        } else if ("swimlane-settings".equals(tagName)) {
            this.push(new SwimlaneHandler());
        } else if ("extension-documents".equals(tagName)) {
            this.push(new ExtensionDocumentHandler());
        } else if ("plugin-data".equals(tagName)) {
            // An anonymous PluginDataHandler binds the generic plugin-data reading to this model:
            // its pop goes to this reader's stack, and data and relations are stored as the
            // model's new plugin data.
            this.push(new PluginDataHandler() {
                @Override
                protected String getRootTagName() {
                    return "plugin-data";
                }

                @Override
                protected void pop() {
                    ModelReader.this.pop();
                }

                @Override
                protected boolean isReadPluginData() {
                    // Whether plugin data is read at all depends on the hintReadPluginData hint.
                    return ModelReader.this.isHint("hintReadPluginData","hintReadPluginDataTrue");
                }

                @Override
                protected void setPluginData(List<MTPluginDataOperations.Data> data) {
                    ModelReader.this.getEntity().setNewPluginData(data);
                }

                @Override
                protected void setPluginRelations(List<MTPluginDataOperations.Relation> relations) {
                    ModelReader.this.getEntity().setNewPluginRelations(relations);
                }
            });
        } else if ("descriptions".equals(tagName)) {
            this.push(new DescriptionHandler());
        } else if ("status".equals(tagName)) {
            this.push(new StatusHandler());
        } else if ("categories".equals(tagName)) {
            this.push(new CategoryHandler());
        } else if ("vertices".equals(tagName)) {
            // The mapping is reset at each vertices section, so edge endpoints are mapped only
            // through UUIDs issued while reading this section's vertices.
            uuidMapping.clear();
            this.push(new VertexHandler());
        } else if ("edges".equals(tagName)) {
            this.push(new EdgeHandler());
        } else if ("properties".equals(tagName)) {
            this.push(new PropertiesHandler());
        } else if ("documents".equals(tagName)) {
            this.push(new DocumentHandler());
        } else if ("language-data".equals(tagName)) {
            // Language data of the model is routed to its title and translated flag.
            this.push(this.createLanguageHandler(new ModelReader.LanguageHandler() {
                @Override
                public void readDefaultLanguage(String entryType, String value) {
                    // A default-language title is copied to every current language of the store
                    // only while the model's ID is 0. For any other ID, titles come only from
                    // readEntry.
                    if (getEntity().getID() == 0) {
                        for (MTLanguage language : getStore().getCurrentLanguages()) {
                            // Only the title entry type has a default-language fallback; other
                            // entry types are ignored here.
                            switch (entryType) {
                                case "title":
                                    getEntity().setTitle(language, value);
                                    break;
                            }
                        }
                    }
                }

                @Override
                public void readEntry(MTLanguage language, String entryType, String value) {
                    // Per-language entries set the title or the translated flag, and other entry
                    // types are ignored. Boolean.parseBoolean gives false for anything but a
                    // case-insensitive true.
                    switch (entryType) {
                        case "title":
                            getEntity().setTitle(language, value);
                            break;
                        case "translated":
                            getEntity().setTranslated(language, Boolean.parseBoolean(value));
                            break;
                    }
                }
            }));
        }
    }

    /**
     * Handles value tags of the model itself, meaning those not consumed by a pushed handler;
     * unknown tags are ignored.
     */
    @Override
    public void read(String tagName, Map<String, String> attributes, String value) {
        switch (tagName) {
            case "history" :
                getEntity().getHistory().update(value, false);
                break;
            case "created" :
                // The value is milliseconds since the epoch, as Date(long) expects; a non-numeric
                // value throws NumberFormatException.
                getEntity().setCreated(new Date(Long.parseLong(value)));
                break;
            case "created-by" :
                // The user is resolved by reference, and the result is cast to MTUserHeader, so
                // the resolved entity must be one.
                getEntity().setCreatedBy((MTUserHeader)getReferenceResolver().getReferencedEntity(MTUser.class, value));
                break;
            case "last-modified-by" :
                getEntity().setLastModifiedBy((MTUserHeader)getReferenceResolver().getReferencedEntity(MTUser.class, value));
                break;
            case "reference-id" :
                // With the copy hint active, the reference id, the short-id prefix and its lock
                // flag are not taken from the stream, and the model's existing values for them
                // stay untouched.
                if (!isHint("hintCopyModelsAndObjects", "hintCopyModelsAndObjectsTrue")) {
                    getEntity().setReferenceID(value);
                }
                break;
            case "short-id" :
                if (!isHint("hintCopyModelsAndObjects", "hintCopyModelsAndObjectsTrue")) {
                    getEntity().setPrefix(value);
                }
                break;
            case "short-id-locked" :
                if (!isHint("hintCopyModelsAndObjects", "hintCopyModelsAndObjectsTrue")) {
                    getEntity().setPrefixLocked(Boolean.valueOf(value));
                }
                break;
        }
    }
    
    /**
     * Parses a stroke written as colon-separated width, end cap, line join, miter limit and dash
     * phase, optionally followed by a comma-separated dash array. Example: 2.0:0:1:10.0:0.0:5,3,
     * gives width 2, cap 0, join 1, miter 10, phase 0 and dash {5,3}. Without a sixth part the
     * dash array stays null, which gives a solid line. Fewer than five parts throw
     * ArrayIndexOutOfBoundsException, and a non-numeric part throws NumberFormatException.
     */
    private BasicStroke parseStroke(String s) {
        String[] parts = s.split(":");
        int idx = 0;
        float lineWidth = Float.parseFloat(parts[idx++]);
        int endCap      = Integer.parseInt(parts[idx++]);
        int lineJoin    = Integer.parseInt(parts[idx++]);
        float miterLimit = Float.parseFloat(parts[idx++]);
        float dashPhase = Float.parseFloat(parts[idx++]);
        float[] dash = null;
        if (idx < parts.length) {
            List<Float> dashList = new ArrayList<>();
            String[] dashParts = parts[idx++].split(",");
            for (String dashPart : dashParts) {
                // Empty entries from leading, trailing or doubled commas are dropped instead of
                // being parsed, so the trailing comma in 5,3, adds nothing.
                if (!dashPart.isEmpty()) {
                    dashList.add(Float.parseFloat(dashPart));
                }
            }
            dash = new float[dashList.size()];
            for (int i = 0; i < dashList.size(); i++) {
                dash[i] = dashList.get(i);
            }
        }
        // BasicStroke takes the dash array before the dash phase, which is the reverse of their
        // order in the string.
        return new BasicStroke(lineWidth,endCap,lineJoin,miterLimit,dash,dashPhase);
    }

    /**
     * Reconnects the documents listed in a documents section. Each document tag's text is an id,
     * and its source attribute says where that id belongs.
     */
    private class DocumentHandler implements XMLEventHandler {

        @Override
        public void peek(String tagName, Map<String, String> attributes) throws XMLStreamException {
        }

        @Override
        public void read(String tagName, Map<String, String> attributes, String value) throws XMLStreamException {
            switch (tagName) {
                case "document" :
                    String source = attributes.get("source");
                    // A missing source, or the mt.documents source, means an internal document. It
                    // is resolved by reference and wrapped by DocumentBridge.mockDocument, and a
                    // reference that doesn't resolve is skipped without error.
                    if (source == null || source.equals("mt.documents")) {
                        MTDocument doc = getReferenceResolver().getReferencedEntity(MTDocument.class, value);
                        if (doc != null) {
                            getEntity().connectDocument(DocumentBridge.mockDocument(doc));
                        }                        
                    } else {
                        // Any other source is connected as a DocumentID of source and text,
                        // without resolving it.
                        getEntity().connectDocument(new Document.DocumentID(source, value));
                    }
                    break;
                case "documents" :
                    // The closing documents tag ends the section and hands control back to the
                    // reader.
                    ModelReader.this.pop();
                    break;
            }
        }
    }

    /**
     * Reads provider, key and value properties of the model until the closing properties tag.
     * setupEntity emptied the properties, so these make up the full set.
     */
    private class PropertiesHandler implements XMLEventHandler {

        @Override
        public void peek(String tagName, Map<String, String> attributes) throws XMLStreamException {
        }

        @Override
        public void read(String tagName, Map<String, String> attributes, String value) throws XMLStreamException {
            switch (tagName) {
                case "property" :
                    String provider = attributes.get("provider");
                    String key      = attributes.get("key");
                    getEntity().setProperty(provider,key,value);
                    break;
                case "properties" :
                    ModelReader.this.pop();
                    break;
            }
        }
        
    }


    /**
     * Works like PropertiesHandler but is bound to one vertex. VertexHandler pushes it when a
     * properties tag opens inside a vertex, and it pops back to VertexHandler on the closing
     * properties tag.
     */
    private class VertexPropertiesHandler implements XMLEventHandler {
        private final MTCompleteVertex vertex;
        
        public VertexPropertiesHandler(MTCompleteVertex vertex) {
            this.vertex = vertex;
        }

        @Override
        public void peek(String tagName, Map<String, String> attributes) throws XMLStreamException {
            
        }

        @Override
        public void read(String tagName, Map<String, String> attributes, String value) throws XMLStreamException {
            switch (tagName) {
                case "property" :
                    String provider = attributes.get("provider");
                    String key      = attributes.get("key");
                    vertex.setProperty(provider,key,value);
                    break;
                case "properties" :
                    ModelReader.this.pop();
                    break;
            }
        }
    }

    /**
     * Turns a single status value into a description attribute. The status text is looked up in
     * the hintStatusKeyMap hint, and a mapped key is written as that attribute's text in every
     * language of the language map.
     */
    private class StatusHandler implements XMLEventHandler {

        @Override
        public void peek(String tagName, Map<String, String> attributes) throws XMLStreamException {
        }

        @Override
        public void read(String tagName, Map<String, String> attributes, String value) throws XMLStreamException {
            switch (tagName) {
                case "status" :
                    @SuppressWarnings("unchecked")
                    Map<String,String> keyMap = (Map<String,String>)getHint("hintStatusKeyMap");
                    // With no hint map, or with a status missing from it, nothing is written, but
                    // the handler still pops.
                    String key = keyMap == null ? null : keyMap.get(value);
                    if (key != null) {
                        // Rather than setting the attribute directly, it drives a
                        // DescriptionHandler with the same events a descriptions section would
                        // produce: an opening description with the attribute type, one text per
                        // language, then the closing description that writes the buffered texts.
                        DescriptionHandler attributeHandler = new DescriptionHandler();
                        
                        Map<String,String> attr = new HashMap<>();
                        // The type attribute holds a fixed attribute type id, which
                        // DescriptionHandler.peek resolves by reference.
                        attr.put("type", "24f0233a-a965-4fb9-8966-e2606eedb181");
                        attributeHandler.peek("description", attr);
                        attr.clear();
                        // Each key of the language map is passed as the language attribute, so
                        // each text resolves to a language in DescriptionHandler.
                        for (String lang : getLanguageMap().keySet()) {
                            attr.put("language", lang);
                            attributeHandler.read("text", attr, key);
                        }
                        attr.clear();
                        // The closing description tag copies the buffered texts into the attribute
                        // and empties the buffer.
                        attributeHandler.read("description", attr, "");
                    }
                    // The handler was pushed when status opened, so this closing status tag both
                    // writes the value and pops.
                    ModelReader.this.pop();
                    break;
            }
        }
    }

    
    /**
     * Collects category values mapped through the hintCategoryKeyMap hint. On the closing
     * categories tag it writes them as one pipe-delimited text into a category description
     * attribute.
     */
    private class CategoryHandler implements XMLEventHandler {
        /**
         * This is a set, so a category listed twice is written once; unmapped categories never
         * enter it.
         */
        private Set<String> keys = new HashSet<>();
        
        @Override
        public void peek(String tagName, Map<String, String> attributes) throws XMLStreamException {
        }

        @Override
        public void read(String tagName, Map<String, String> attributes, String value) throws XMLStreamException {
            switch (tagName) {
                case "category" :
                    @SuppressWarnings("unchecked")
                    Map<String,String> keyMap = (Map<String,String>)getHint("hintCategoryKeyMap");
                    String key = keyMap == null ? null : keyMap.get(value);
                    if (key != null) {
                        keys.add(key);
                    }
                    break;
                case "categories" :
                    // With no mapped categories, the attribute is left as setupEntity cleared it.
                    if (!keys.isEmpty()) {
                        DescriptionHandler attributeHandler = new DescriptionHandler();
                        
                        Map<String,String> attr = new HashMap<>();
                        attr.put("type", "bd896b28-e40f-48bb-af24-5228c9fc6a1c");
                        attributeHandler.peek("description", attr);
                        attr.clear();
                        // Keys are joined with a pipe before, between and after them, so keys a
                        // and b give |a|b|. The order is the set's iteration order, which a
                        // HashSet doesn't fix.
                        String data = keys.stream().collect(Collectors.joining("|","|","|"));
                        for (String lang : getLanguageMap().keySet()) {
                            attr.put("language", lang);
                            attributeHandler.read("text", attr, data);
                        }
                        attr.clear();
                        attributeHandler.read("description", attr, "");

                        keys.clear();
                    }
                    ModelReader.this.pop();
                    break;
            }
        }
    }

    /**
     * Reads the model's description attributes. Each opening description tag selects an attribute
     * by type, the text children are buffered per language, and the closing description tag writes
     * them.
     */
    private class DescriptionHandler implements XMLEventHandler {
        /**
         * Set on each opening description tag; the text, translated and closing description tags
         * that follow all act on it.
         */
        private MTAttribute currentDescription;
        /**
         * Texts buffered per language until the closing description tag.
         */
        private final Map<MTLanguage,String> values = new HashMap<>();
        
        @Override
        public void peek(String tagName, Map<String, String> attributes) throws XMLStreamException {
            if ("description".equals(tagName)) {
                MTAttributeType type = getReferenceResolver().getReferencedEntity(MTAttributeType.class, attributes.get("type"));
                // The attribute for the resolved type is fetched from the model.
                currentDescription = getEntity().getAttribute(type);
            }
        }

        @Override
        public void read(String tagName, Map<String, String> attributes, String value) throws XMLStreamException {
            switch (tagName) {
                case "text" :
                    MTLanguage language = getLanguageMap().get(attributes.get("language"));
                    // Texts in languages missing from the language map are dropped.
                    if (language != null) {
                        // When the attribute's ID is 0, a default-language text is written at once
                        // to every current language of the store as a fallback. The buffered texts
                        // written at the closing tag then override it for the languages actually
                        // present. Example: with store languages English, German and French, a
                        // default English text and a German text give French the English text and
                        // German its own.
                        if (currentDescription.getID() == 0 && language.isDefaultLanguage()) {
                            for (MTLanguage l : getStore().getCurrentLanguages()) {
                                currentDescription.setData(l,value);
                            }
                        }
                        values.put(language,value);
                    }
                    break;
                case "translated" :
                    language = getLanguageMap().get(attributes.get("language"));
                    if (language != null) {
                        // Translated flags are applied at once, not buffered.
                        currentDescription.setTranslated(language, Boolean.parseBoolean(value));
                    }
                    break;
                case "description" :
                    // Texts are written only here, after the whole description has been read, so a
                    // later text for the same language replaces an earlier one in the buffer.
                    for (Map.Entry<MTLanguage,String> entry : values.entrySet()) {
                        currentDescription.setData(entry.getKey(),entry.getValue());
                    }
                    // Clearing keeps these texts from being written again into the next
                    // description's attribute.
                    values.clear();
                    break;
                case "descriptions" :
                    ModelReader.this.pop();
                    break;
            }
        }
    }
    
    /**
     * Records each removed-entity tag's uuid and history attributes in the model's removal history
     * until the closing removal-history tag.
     */
    private class RemovalHistoryHandler implements XMLEventHandler {

        @Override
        public void peek(String tagName, Map<String, String> attributes) throws XMLStreamException {
        }

        @Override
        public void read(String tagName, Map<String, String> attributes, String value) throws XMLStreamException {
            switch (tagName) {
                case "removed-entity" :
                    String uuid = attributes.get("uuid");
                    String history = attributes.get("history");
                    getEntity().addToRemovalHistory(uuid,history);
                    break;
                case "removal-history" :
                    ModelReader.this.pop();
                    break;
            }
        }
    }
    
    /**
     * Builds, for each swimlane symbol type, a map from inner symbol type to the edge type and
     * direction that relate them. When the section closes, the whole table is handed to the model.
     */
    private class SwimlaneHandler implements XMLEventHandler {
        private final Map<SymbolType, Map<SymbolType, EdgeTypeWithDirection>> settings = new HashMap<>();
        /**
         * Swimlane type of the latest opening swimlane-setting tag; relations read before any such
         * tag are ignored.
         */
        private SymbolType currentSwimlaneType;

        @Override
        public void peek(String tagName, Map<String, String> attributes) throws XMLStreamException {
            if ("swimlane-setting".equals(tagName)) {
                currentSwimlaneType = getTypeResolver().getSymbolType(attributes.get("swimlane-type"));
                // A second setting for the same swimlane type replaces the map built for the
                // first.
                settings.put(currentSwimlaneType, new HashMap<>());
            }
        }

        @Override
        public void read(String tagName, Map<String, String> attributes, String value) throws XMLStreamException {
            if ("swimlane-relation".equals(tagName) && currentSwimlaneType != null) {
                SymbolType innerType        = getTypeResolver().getSymbolType(attributes.get("inner-type"));
                EdgeType relationType       = getTypeResolver().getEdgeType(attributes.get("relation-type"));
                // A missing relation-direction attribute defaults to FORWARD; a name that is not a
                // constant of the enum makes valueOf throw IllegalArgumentException.
                SwimlaneRelationDirection relationDirection = 
                        attributes.get("relation-direction") == null ?
                                SwimlaneRelationDirection.FORWARD :
                                    SwimlaneRelationDirection.valueOf(attributes.get("relation-direction"));
                settings.get(currentSwimlaneType).put(innerType, 
                        new EdgeTypeWithDirection(relationType,relationDirection));
            } else if ("swimlane-settings".equals(tagName)) {
                // Only a swimlane model takes the settings; for any other model they are read and
                // then discarded.
                if (getEntity() instanceof MTSwimlaneModel) {
                    ((MTSwimlaneModel)getEntity()).setSwimlaneSettings(settings);
                }
                ModelReader.this.pop();
            }
        }
        
    }
    
    /**
     * Gathers the fields of each extension-document element into a map keyed by tag name. On the
     * element's closing tag it creates the document in the store's current repository and connects
     * it to the model.
     */
    private class ExtensionDocumentHandler implements XMLEventHandler {
        /**
         * Per-document field buffer, replaced on each opening extension-document tag and cleared
         * once the document is created.
         */
        private Map<String, Object> currentExtensionDocument = new HashMap<>();
        
        @Override
        public void peek(String tagName, Map<String, String> attributes) throws XMLStreamException {
            if ("extension-document".equals(tagName)) {
                currentExtensionDocument = new HashMap<>();
                currentExtensionDocument.put("uuid", attributes.get("uuid"));                
            }
        }

        @Override
        public void read(String tagName, Map<String, String> attributes, String value) throws XMLStreamException {
            if ("extension-document".equals(tagName)) {
                // Fields missing from the element come out as null and are passed to
                // createExtensionDocument as null.
                String uuid = (String) currentExtensionDocument.get("uuid");
                String provider = (String) currentExtensionDocument.get("provider");
                String href = (String) currentExtensionDocument.get("href");
                String name = (String) currentExtensionDocument.get("name");
                Date created = (Date) currentExtensionDocument.get("created");
                Boolean isLeaf = (Boolean) currentExtensionDocument.get("is-leaf");
                byte[] iconData = (byte[]) currentExtensionDocument.get("icon-data");
                MTExtensionDocument doc = getStore().getCurrentRepository()
                        .createExtensionDocument(uuid, href, name, provider, created, isLeaf, iconData);
                // The cast requires the model entity to be an MTModelHeader.
                doc.connectTo((MTModelHeader) getEntity());
                currentExtensionDocument.clear();
            } else if ("provider".equals(tagName) && currentExtensionDocument != null) {
                currentExtensionDocument.put("provider", value);
            } else if ("href".equals(tagName) && currentExtensionDocument != null) {
                currentExtensionDocument.put("href", value);
            } else if ("name".equals(tagName) && currentExtensionDocument != null) {
                currentExtensionDocument.put("name", value);
            } else if ("created".equals(tagName) && currentExtensionDocument != null) {
                // created is milliseconds since the epoch, and is-leaf is parsed with
                // Boolean.parseBoolean.
                currentExtensionDocument.put("created", new Date(Long.parseLong(value)));
            } else if ("is-leaf".equals(tagName) && currentExtensionDocument != null) {
                currentExtensionDocument.put("is-leaf", Boolean.parseBoolean(value));
            } else if ("icon-data".equals(tagName) && currentExtensionDocument != null) {
                // icon-data is Base64 text, decoded to the raw icon bytes.
                currentExtensionDocument.put("icon-data", Base64.decode(value));
            } else if ("extension-documents".equals(tagName)) {
                ModelReader.this.pop();
            }
        }
        
    }
    
    /**
     * Reads each vertex of a vertices section. The opening vertex tag finds or creates the vertex
     * and resets the per-vertex state. Value tags either set the vertex directly or fill the
     * bounds, font and center-label buffers. The closing vertex tag applies the buffers and then
     * the text-object colours from the hints.
     */
    private class VertexHandler implements XMLEventHandler {
        private MTCompleteVertex currentVertex;
        /**
         * Buffers for values that must be applied together or only at the end of a vertex; in the
         * boxed fields, null means the value was not read.
         */
        private Rectangle  bounds;
        private Boolean    centerLabel;
        private String     fontName;
        private Integer    fontSize;
        private Integer    fontStyle;
        /**
         * Whether label bounds were already seeded for all languages in the current vertex; reset
         * on each opening vertex tag.
         */
        private boolean    labelBoundsSet;

        public VertexHandler() {
        }
        
        @Override
        public void peek(String tagName, Map<String, String> attributes) {
            switch (tagName) {
                case "vertex" :
                    String vertexUUID = attributes.get("uuid");
                    // With the copy hint, the vertex gets a fresh random UUID, and the stream's
                    // UUID is mapped to it so that edges later resolve their endpoints to the
                    // copy.
                    if (isHint("hintCopyModelsAndObjects", "hintCopyModelsAndObjectsTrue")) {
                        String newUUID = UUID.randomUUID().toString();
                        uuidMapping.put(vertexUUID,newUUID);
                        vertexUUID = newUUID;
                    }
                    String symbolUUID = attributes.get("symbol");
                    currentVertex = findOrCreateVertex(getEntity(), vertexUUID, symbolUUID);
                    // The bounds buffer starts from the vertex's current bounds, so coordinates
                    // missing from the stream keep those values.
                    bounds = currentVertex.getBounds();
                    labelBoundsSet = false;
                    break;
                case "label-bounds" :
                    // Label bounds and properties are nested sections with their own handlers,
                    // which pop back here.
                    ModelReader.this.push(new LabelBoundsHandler());
                    break;
                case "properties" :
                    ModelReader.this.push(new VertexPropertiesHandler(currentVertex));
                    break;
            }
        }

        @Override
        public void read(String tagName, Map<String, String> attributes, String value) throws XMLStreamException {
            switch (tagName) {
                case "history" :
                    currentVertex.getHistory().update(value, false);
                    break;
                case "x" :
                    // Coordinates only update the buffer; they reach the vertex in one setBounds
                    // call at the closing vertex tag.
                    bounds.x = Integer.parseInt(value);
                    break;
                case "y" :
                    bounds.y = Integer.parseInt(value);
                    break;
                case "width" :
                    bounds.width = Integer.parseInt(value);
                    break;
                case "height" :
                    bounds.height = Integer.parseInt(value);
                    break;
                case "font-name" :
                    // The font parts are buffered because a Font needs name, style and size
                    // together.
                    fontName = value;
                    break;
                case "font-style" :
                    fontStyle = Integer.parseInt(value);
                    break;
                case "font-size" :
                    fontSize = Integer.parseInt(value);
                    break;
                case "font-color" :
                    currentVertex.setLabelColor(readColor(value));
                    break;
                case "is-owning-symbol" :
                    currentVertex.setOwningSymbol(Boolean.parseBoolean(value));
                    break;
                case "z-order" :
                    currentVertex.setZOrder(Integer.parseInt(value));
                    break;
                case "image" :
                    // An image value that parses as a UUID is treated as a stored image and turned
                    // into an mt:image/ URL followed by that value. Any other value goes to
                    // URLS.createURL unchanged.
                    try {
                        UUID.fromString(value);
                        currentVertex.setImageURL(URLS.createURL("mt:image/" + value));
                    } catch (IllegalArgumentException ex) {
                        currentVertex.setImageURL(URLS.createURL(value));                        
                    }
                    break;
                case "show-label" :
                    // Files with no compatibility level, or a level below 5, get the older rule
                    // for TEXT symbols: the label shows only when no image URL is set, and the
                    // stream's value is ignored. This relies on the image tag coming before
                    // show-label in the same vertex. Example: at level 4 a TEXT vertex with an
                    // image gets false even for a value of true, while level 5 uses the value.
                    Integer compatibilityLevel = (Integer)getHint("hintCompatibilityLevel");
                    boolean  before53          = compatibilityLevel == null || compatibilityLevel < 5;
                    if ("TEXT".equals(currentVertex.getSymbol().getTypeID()) && before53) {
                        // text objects from older files show their label only when they have no image
                        currentVertex.setShowLabel(currentVertex.getImageURL() == null);
                    } else {
                        currentVertex.setShowLabel(Boolean.parseBoolean(value));
                    }
                    break;
                case "lock-proportions" :
                    currentVertex.setLockedProportions(Boolean.parseBoolean(value));
                    break;
                case "center-label" :
                    centerLabel = Boolean.parseBoolean(value);
                    break;
                case "size-ratio" :
                    currentVertex.setSizeRatio(Float.parseFloat(value));
                    break;
                case "color-transformer" :
                    // The server parses the transformer string; a null result leaves the vertex's
                    // transformer as it was.
                    MTColorTransformer transf = getStore().getServer().colorTransformerFromString(value);
                    if (transf != null) {
                        currentVertex.setColorTransformer(transf);
                    }
                    break;
                case "holder" :
                    currentVertex.setHolder(Boolean.parseBoolean(value));
                    break;
                case "frozen" :
                    currentVertex.setFrozen(Boolean.parseBoolean(value));
                    break;
                case "border-color" :
                    currentVertex.setBorderColor(Colors.fromHexString(value));
                    break;
                case "border-stroke" :
                    // The border stroke uses the colon format read by parseStroke.
                    currentVertex.setBorderStroke(parseStroke(value));
                    break;
                case "layer" :
                    MTLayerType layerType = getReferenceResolver().getReferencedEntity(MTLayerType.class, value);
                    // The layer reference is resolved, and the move is made through the vertex's
                    // model rather than set on the vertex itself.
                    currentVertex.getModel().moveVertexToLayerType(currentVertex, layerType);
                    break;
                case "vertex" :
                    if (bounds != null) {
                        currentVertex.setBounds(bounds, false);
                        bounds = null;
                    }
                    // center-label is applied only if it appeared in this vertex, and it is then
                    // reset for the next one.
                    if (centerLabel != null) {
                        currentVertex.setCenterLabel(centerLabel);
                        centerLabel = null;
                    }
                    // A font is set only when name, style and size were all read; otherwise the
                    // vertex keeps its font. The font buffers are reset either way so they don't
                    // carry over to the next vertex.
                    if (fontName != null && fontStyle != null && fontSize != null) {
                        currentVertex.setLabelFont(new Font(fontName, fontStyle, fontSize));
                    }
                    fontName = null;
                    fontStyle = null;
                    fontSize = null;
                    // This runs after all of the vertex's own colour tags, so colours from the
                    // text-object hints override them.
                    fixTextObjectColors();
                    currentVertex = null;
                    break;
                case "vertices" :
                    ModelReader.this.pop();
                    break;
            }
        }
        
        /**
         * For vertices whose symbol type id is TEXT, applies colours from hint maps keyed by
         * symbol UUID. A border colour comes with a 1-pixel stroke, and a fill colour becomes an
         * rgb colour-transformer string. Example: fill Color(255,128,0) gives rgb:255;128;0. A
         * missing map, or a symbol missing from it, leaves the vertex unchanged.
         */
        private void fixTextObjectColors() {
            if (currentVertex != null && currentVertex.getSymbol() != null && "TEXT".equals(currentVertex.getSymbol().getTypeID())) {
                @SuppressWarnings("unchecked")
                Map<String,Color> borderMap = (Map<String, Color>)getHint("hintTextObjectBorderColors");
                if (borderMap != null) {
                    Color color = borderMap.get(currentVertex.getSymbol().getUUID());
                    if (color != null) {
                        currentVertex.setBorderColor(color);
                        currentVertex.setBorderStroke(new BasicStroke(1));
                    }
                }
                @SuppressWarnings("unchecked")
                Map<String,Color> fillMap = (Map<String, Color>)getHint("hintTextObjectFillColors");
                if (fillMap != null) {
                    Color color = fillMap.get(currentVertex.getSymbol().getUUID());
                    
                    if (color != null) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("rgb:").append(color.getRed()).append(";").append(color.getGreen()).append(";").append(color.getBlue());
                        // A null transformer from the server leaves the vertex's transformer as it
                        // was.
                        MTColorTransformer transf = getStore().getServer().colorTransformerFromString(sb.toString());
                        if (transf != null) {
                            currentVertex.setColorTransformer(transf);
                        }
                    }
                }
            }
        }
        
        /**
         * Reuses the model's vertex with the given UUID, or adds the resolved symbol to the model
         * under that UUID at the point (100,100), which bounds read from the stream then
         * overwrite. The scan has no early exit, so with duplicate UUIDs the last match is used.
         * With the copy hint the UUID was just generated, so no existing vertex matches and a new
         * one is added.
         */
        private MTCompleteVertex findOrCreateVertex(MTCompleteModel model, String vertexUUID, String symbolUUID) {
            MTCompleteSymbol symbol = getReferenceResolver().getReferencedEntity(MTCompleteSymbol.class, symbolUUID);
            MTCompleteVertex vertex = null;
            for (MTCompleteVertex v : model.getVertices()) {
                if (v.getUUID().equals(vertexUUID)) {
                    vertex = v;
                }
            }
            if (vertex == null) {
                vertex = model.addSymbol(symbol, new Point(100,100),vertexUUID);
            }
            return vertex;
        }
        
        
        /**
         * Reads one label-bounds element for the current vertex into its own rectangle. On the
         * closing tag it stores the rectangle for the language named in the tag's language
         * attribute.
         */
        private class LabelBoundsHandler implements XMLEventHandler {
            private final Rectangle bounds = new Rectangle();
            
            @Override
            public void peek(String tagName, Map<String, String> attributes) throws XMLStreamException {
            }

            @Override
            public void read(String tagName, Map<String, String> attributes, String value) throws XMLStreamException {
                switch (tagName) {
                    case "x" :
                        bounds.x = Integer.parseInt(value);
                        break;
                    case "y" :
                        bounds.y = Integer.parseInt(value);
                        break;
                    case "width" :
                        bounds.width = Integer.parseInt(value);
                        break;
                    case "height" :
                        bounds.height = Integer.parseInt(value);
                        break;
                    case "label-bounds" :
                        MTLanguage language = getLanguageMap().get(attributes.get("language"));
                        if (language != null) {
                            // For a vertex with ID 0, the first label bounds read are copied to
                            // every current language of the store, so languages the stream lacks
                            // still get a position. labelBoundsSet stops later label-bounds
                            // elements of the same vertex from seeding again. The named language
                            // is then set in either case.
                            if (currentVertex.getID() == 0 && !labelBoundsSet) {
                                for (MTLanguage l : getStore().getCurrentLanguages()) {
                                    currentVertex.setLabelBounds(l,bounds);
                                }
                                labelBoundsSet = true;
                            }
                            currentVertex.setLabelBounds(language,bounds);
                        }
                        // The handler pops even when the language is unknown, so the closing tag
                        // always returns control to VertexHandler.
                        ModelReader.this.pop();
                        break;
                }
            }
            
        }
    }
    
    /**
     * Reads each edge of an edges section in the same way VertexHandler reads vertices. The
     * opening edge tag finds or creates the edge between vertices already in the model. Value tags
     * set the edge or fill the font buffers, and nested handlers read label bounds, control points
     * and language data.
     */
    private class EdgeHandler implements XMLEventHandler {
        private MTCompleteEdge currentEdge;
        private String     fontName;
        private Integer    fontSize;
        private Integer    fontStyle;
        private boolean    labelBoundsSet;
        
        @Override
        public void peek(String tagName, Map<String, String> attributes) throws XMLStreamException {
            switch (tagName) {
                case "edge" :
                    String edgeUUID = attributes.get("uuid");
                    // With the copy hint, the edge gets a fresh UUID as vertices do, and its
                    // endpoints are mapped through uuidMapping so they point at the copied
                    // vertices.
                    if (isHint("hintCopyModelsAndObjects", "hintCopyModelsAndObjectsTrue")) {
                        String newUUID = UUID.randomUUID().toString();
                        uuidMapping.put(edgeUUID,newUUID);
                        edgeUUID = newUUID;
                    }
                    // Example: with the copy hint, a source-vertex A that was mapped to A2 while
                    // reading vertices resolves to A2; without the hint the mapping is empty and A
                    // is used.
                    String sourceVertexUUID = getMappedUUID(attributes.get("source-vertex"));
                    String targetVertexUUID = getMappedUUID(attributes.get("target-vertex"));
                    String routerID         = attributes.get("router-id");
                    String typeID           = attributes.get("type");
                    
                    currentEdge = findOrCreateEdge(getEntity(),edgeUUID,typeID,routerID,sourceVertexUUID,targetVertexUUID);
                    labelBoundsSet = false;
                    if (currentEdge == null) {
                        // An edge whose endpoints are not in the model is skipped up to its end tag.
                        ModelReader.this.push(new XMLEventHandler() {
                            @Override
                            public void peek(String tagName, Map<String, String> attributes) throws XMLStreamException {
                            }

                            @Override
                            public void read(String tagName, Map<String, String> attributes, String value) throws XMLStreamException {
                                // The skipping handler ignores every nested tag, label bounds and
                                // control points included, and pops on the edge's closing tag, so
                                // EdgeHandler never sees that tag for a skipped edge.
                                if ("edge".equals(tagName)) {
                                    ModelReader.this.pop();
                                }
                            }
                        });
                    }
                    break;
                case "label-bounds" :
                    ModelReader.this.push(new LabelBoundsHandler());
                    break;
                case "control-points" :
                    ModelReader.this.push(new ControlPointHandler());
                    break;
                case "language-data" :
                    // An edge's language data goes to the current edge's title and translated
                    // flag.
                    ModelReader.this.push(createLanguageHandler(new ModelReader.LanguageHandler() {
                        @Override
                        public void readDefaultLanguage(String entryType, String value) {
                            // The ID tested here is the model's, not the edge's: default-language
                            // titles fill every current language only while the model's ID is 0.
                            if (getEntity().getID() == 0) {
                                for (MTLanguage language : getStore().getCurrentLanguages()) {
                                    switch (entryType) {
                                        case "title":
                                            currentEdge.setTitle(language, value);
                                            break;
                                    }
                                }
                            }
                        }

                        @Override
                        public void readEntry(MTLanguage language, String entryType, String value) {
                            switch (entryType) {
                                case "title":
                                    currentEdge.setTitle(language, value);
                                    break;
                                case "translated":
                                    currentEdge.setTranslated(language, Boolean.parseBoolean(value));
                                    break;
                            }
                        }
                    }));
                    break;
            }
        }

        @Override
        public void read(String tagName, Map<String, String> attributes, String value) throws XMLStreamException {
            switch (tagName) {
                case "history" :
                    currentEdge.getHistory().update(value, false);
                    break;
                case "font-name" :
                    fontName = value;
                    break;
                case "font-style" :
                    fontStyle = Integer.parseInt(value);
                    break;
                case "font-size" :
                    fontSize = Integer.parseInt(value);
                    break;
                case "font-color" :
                    currentEdge.setLabelColor(readColor(value));
                    break;
                case "label-along-line" :
                    currentEdge.setLabelAlongLine(Boolean.parseBoolean(value));
                    break;
                case "hide-arrows" :
                    currentEdge.setHideArrows(Boolean.parseBoolean(value));
                    break;
                case "stroke-color" :
                    currentEdge.setStrokeColor(Colors.fromHexString(value));
                    break;
                case "stroke" :
                    // The stroke uses the colon format read by parseStroke.
                    currentEdge.setStroke(parseStroke(value));
                    break;
                case "edge" :
                    // As for vertices, a font needs all three parts, and the buffers are reset so
                    // they don't carry into the next edge.
                    if (fontName != null && fontStyle != null && fontSize != null) {
                        currentEdge.setLabelFont(new Font(fontName, fontStyle, fontSize));
                    }
                    fontName = null;
                    fontStyle = null;
                    fontSize = null;
                    currentEdge = null;
                    break;
                case "edges" :
                    ModelReader.this.pop();
                    break;
            }
        }
        
        /**
         * An edge already in the model with this UUID is reused: its type and router are reset
         * from the stream, and its endpoints stay as they are. Otherwise both endpoint vertices
         * must already be in the model. The new edge starts with an empty control-point list and
         * its label off the line, which later label-along-line and control-points tags can change.
         * The method returns null when either endpoint is missing, and peek then skips the
         * element.
         */
        private MTCompleteEdge findOrCreateEdge(MTCompleteModel model, String edgeUUID, String typeID, 
            String routerID, String sourceVertexUUID, String targetVertexUUID) {
            for (MTCompleteEdge e : model.getEdges()) {
                if (e.getUUID().equals(edgeUUID)) {
                    e.setType(getTypeResolver().getEdgeType(typeID));
                    e.setEdgeRouter(getTypeResolver().getEdgeRouter(routerID));
                    return e;
                }
            }
            
            MTCompleteVertex source = null;
            MTCompleteVertex target = null;
            
            // Vertices are scanned to the end, so with duplicate UUIDs the last match wins; source
            // and target may be the same vertex.
            for (MTCompleteVertex vertex : model.getVertices()) {
                if (vertex.getUUID().equals(sourceVertexUUID)) {
                    source = vertex;
                }
                if (vertex.getUUID().equals(targetVertexUUID)) {
                    target = vertex;
                }
            }
            
            if (source != null && target != null) {
                MTCompleteEdge edge = model.createEdge(edgeUUID, getTypeResolver().getEdgeType(typeID), 
                        getTypeResolver().getEdgeRouter(routerID), source, target, new ArrayList<>());
                edge.setLabelAlongLine(false);
                return edge;
            } else {
                return null;
            }
        }

        /**
         * Does the same as the vertex label-bounds reader, for the current edge. For an edge with
         * ID 0 the first bounds seed every current language, then the named language is set, and
         * the handler always pops on the closing label-bounds tag.
         */
        private class LabelBoundsHandler implements XMLEventHandler {
            private final Rectangle bounds = new Rectangle();
            
            @Override
            public void peek(String tagName, Map<String, String> attributes) throws XMLStreamException {
            }

            @Override
            public void read(String tagName, Map<String, String> attributes, String value) throws XMLStreamException {
                switch (tagName) {
                    case "x" :
                        bounds.x = Integer.parseInt(value);
                        break;
                    case "y" :
                        bounds.y = Integer.parseInt(value);
                        break;
                    case "width" :
                        bounds.width = Integer.parseInt(value);
                        break;
                    case "height" :
                        bounds.height = Integer.parseInt(value);
                        break;
                    case "label-bounds" :
                        MTLanguage language = getLanguageMap().get(attributes.get("language"));
                        if (language != null) {
                            if (currentEdge.getID() == 0 && !labelBoundsSet) {
                                for (MTLanguage l : getStore().getCurrentLanguages()) {
                                    currentEdge.setLabelBounds(l,bounds);
                                }
                                labelBoundsSet = true;
                            }
                            currentEdge.setLabelBounds(language,bounds);
                        }
                        ModelReader.this.pop();
                        break;
                }
            }
        }

        /**
         * Collects control points in document order. Each opening control-point tag appends a
         * point at (0,0), which the following x and y tags fill, so a missing coordinate stays 0.
         * The closing control-points tag replaces the edge path's control points. An x or y tag
         * before any control-point tag finds the list empty and throws IndexOutOfBoundsException.
         */
        private class ControlPointHandler implements XMLEventHandler {
            private final List<Point> points = new ArrayList<>();
            
            @Override
            public void peek(String tagName, Map<String, String> attributes) throws XMLStreamException {
                if ("control-point".equals(tagName)) {
                    points.add(new Point(0,0));
                }
            }

            @Override
            public void read(String tagName, Map<String, String> attributes, String value) throws XMLStreamException {
                switch (tagName) {
                    case "x" :
                        points.get(points.size()-1).x = Integer.parseInt(value);
                        break;
                    case "y" :
                        points.get(points.size()-1).y = Integer.parseInt(value);
                        break;
                    case "control-points" :
                        // A new list is passed, so the handler's own list isn't shared with the
                        // path.
                        currentEdge.getPath().setControlPoints(new ArrayList<>(points));
                        ModelReader.this.pop();
                        break;
                }
            }
        }
    }

    /**
     * Returns the copy UUID issued for a stream UUID, or the UUID itself when none was issued.
     */
    private String getMappedUUID(String uuid) {
        if (uuidMapping.containsKey(uuid)) {
            return uuidMapping.get(uuid);
        } else {
            return uuid;
        }
    }


}
