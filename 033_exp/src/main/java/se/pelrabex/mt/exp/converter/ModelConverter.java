/*
 * Converts the models held in a zipped save file into ConverterDataTypes.Model objects. The parser
 * passes each element to peek when it opens and to read once its text content is known. For each
 * known section, peek pushes a nested handler, and every handler writes into the shared model
 * field that peek creates when a Model element opens. Most references to users, documents, symbols
 * and types are resolved through the lookup while the file is being read. Layers must come before
 * Vertices, Vertices before Edges, and Edges before BreakDowns, because later sections search what
 * earlier ones stored.
 */
package se.pelrabex.mt.exp.converter;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipFile;

import se.pelrabex.extensions.store.EdgeTypeWithDirection;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTPluginDataOperations;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.SwimlaneRelationDirection;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.text.Base64;

/** Handler for getting models from a save file */
public class ModelConverter extends AbstractConverter<MTCompleteModel>
{
    /**
     * @param lookup model data is added incrementally to a
     * ConverterDataTypes.Model object. In order to do this all references to
     * other things must be resolved during reading, and we get them from the
     * lookup.
     */
    public ModelConverter(MTStore mtStore, ZipFile bmtFile,
        Map<String, MTLanguage> languages, ConverterLookup lookup)
    {
        // Reads the "Models" section; getLanguages and getLookup, which the handlers below use,
        // come from the values passed here.
        super(mtStore, bmtFile, "Models", languages, lookup);
    }

    /** Model uuid. */
    @Override
    String getKey(MTCompleteModel entity)
    {
        // The uuid is only set once the UUID element has been read, so the key is meaningful only
        // for completed models passed to addToResult.
        return entity.getUUID();
    }

    /**
     * The model currently being built. It is replaced when each Model element opens, and again
     * when its ModelType is SWIMLANE_MODEL; all the inner handlers add to whatever object this
     * field holds at the time.
     */
    private ConverterDataTypes.Model model;
    /**
     * Set to null at each new Model, so a model without a PluginData section does not receive the
     * plugin data of the model read before it.
     */
    private PluginDataHandler pluginDataHandler;

    /**
     * The uuid-to-layer-type map from the most recent Layers section. It is not reset per model,
     * and VertexHandler resolves InLayer through it.
     */
    private LayerHandler layerHandler;

    /**
     * Each recognised section name pushes a new handler that receives that subtree's elements. The
     * plugin data and layer handlers are also kept in fields because their results are read after
     * their sections close.
     */
    @Override
    public void peek(String name, Map<String, String> attr)
    {
        if ("ModelLanguages".equals(name))
            push(new LanguageHandler());
        else if ("properties".equals(name))
            push(new PropertiesHandler());
        else if ("PluginData".equals(name))
            push(pluginDataHandler = new PluginDataHandler());
        else if ("Descriptions".equals(name))
            push(new DescriptionsHandler());
        else if ("Links".equals(name))
            push(new LinksHandler());
        else if ("ExtensionDocs".equals(name))
            push(new ExtensionDocsHandler());
        else if ("Layers".equals(name))
            push(layerHandler = new LayerHandler());
        else if ("SwimlaneSettings".equals(name))
            push(new SwimlaneHandler());
        else if ("Vertices".equals(name))
            push(new VertexHandler());
        else if ("Edges".equals(name))
            push(new EdgeHandler());
        else if ("BreakDowns".equals(name))
            push(new BreakdownsHandler());
        else if ("Model".equals(name)) {
            // Each Model element starts a fresh object, so data from the previous model cannot
            // leak into this one.
            model = new ConverterDataTypes.Model(getLanguages());
            pluginDataHandler = null;
        }
    }

    /**
     * Completes the scalar model fields when their elements close, and hands the finished model on
     * when the Model element itself closes.
     */
    @Override
    public void read(String name, Map<String, String> attr, String content)
    {
        if ("ModelType".equals(name)) {
            // A swimlane model needs the SwimlaneModel subclass, so the object is replaced. Only
            // the uuid read so far is carried over, which means ModelType must come before every
            // other model field except UUID.
            if ("SWIMLANE_MODEL".equals(content)) {
                String uuid = model.getUUID();
                model = new ConverterDataTypes.SwimlaneModel(getLanguages());
                model.setUuid(uuid);
            }
            // FORM_MODEL is looked up under the type id PRODUCT_MODEL; any other value, such as
            // SWIMLANE_MODEL, is looked up unchanged.
            String typeID = content;
            if ("FORM_MODEL".equals(content))
                typeID = "PRODUCT_MODEL";
            model.setType(getLookup().getModelType(typeID));
        }
        else if ("UUID".equals(name))
            model.setUuid(content);
        else if ("LastModified".equals(name))
            model.setLastModified(new Date(Long.valueOf(content)));
        else if ("Created".equals(name))
            model.setCreated(new Date(Long.valueOf(content)));
        else if ("CreatedBy".equals(name))
            model.setCreatedBy((MTUserHeader) getLookup().getReference(MTUser.class, content));
        else if ("LastModifiedBy".equals(name))
            model.setLastModifiedBy((MTUserHeader) getLookup()
                .getReference(MTUser.class, content));
        else if ("AlternativeID".equals(name))
            model.setReferenceID(content);
        else if ("Model".equals(name)) {
            // Plugin data is attached only if a PluginData section was seen inside this Model,
            // because peek clears the handler at each model start.
            if (null != pluginDataHandler) {
                model.setNewPluginData(pluginDataHandler.getData());
                model.setNewPluginRelations(pluginDataHandler.getRelations());
            }
            // The model is only complete here, after all its child sections have been read.
            addToResult(model);
        }
    }

    /**
     * Sets the model title and translated flag for each ModelLanguage element. Languages that
     * getLanguage cannot resolve are skipped, and a missing attribute leaves that value untouched.
     */
    private class LanguageHandler implements Handler
    {
        @Override
        public String getRootElementName()
        {
            return "ModelLanguages";
        }

        @Override
        public void peek(String name, Map<String, String> attr)
        {
        }

        @Override
        public void read(String name, Map<String, String> attr, String content)
        {
            if ("ModelLanguage".equals(name)) {
                MTLanguage lang =
                    getLanguage(attr.get("language"));
                // An unknown language code returns null here, and the whole entry is dropped
                // rather than failing.
                if (null != lang) {
                    if (attr.containsKey("title"))
                        model.setTitle(lang, attr.get("title"));
                    if (attr.containsKey("translated"))
                        model.setTranslated(lang, Boolean.parseBoolean(attr
                            .get("translated")));
                }
            }
        }
    }

    /**
     * Builds one description per Description element and adds it to the model when the element
     * closes. A Description carrying an emptyType attribute creates no object, so it is never
     * added.
     */
    private class DescriptionsHandler implements Handler
    {
        private ConverterDataTypes.Description description;

        @Override
        public String getRootElementName()
        {
            return "Descriptions";
        }

        @Override
        public void peek(String name, Map<String, String> attr)
        {
            if ("DescriptionLanguages".equals(name))
                push(new DescriptionLanguageHandler());
            else if ("Description".equals(name) &&
                !attr.containsKey("emptyType"))
                description =
                    new ConverterDataTypes.Description(getLanguages());
        }

        @Override
        public void read(String name, Map<String, String> attr, String content)
        {
            if ("UUID".equals(name))
                description.setUuid(content);
            else if ("DescriptionType".equals(name))
                description.setType(getLookup().getReference(
                    MTAttributeType.class, content));
            else if ("Description".equals(name) && null != description) {
                model.addDescription(description);
                description = null;
            }
        }

        /**
         * Fills the per-language text of the enclosing handler's current description, so it runs
         * only between that description's start and end.
         */
        private class DescriptionLanguageHandler implements Handler
        {
            @Override
            public String getRootElementName()
            {
                return "DescriptionLanguages";
            }

            @Override
            public void peek(String name, Map<String, String> attr)
            {
            }

            @Override
            public void read(String name, Map<String, String> attr,
                String content)
            {
                if ("DescriptionLanguage".equals(name)) {
                    MTLanguage lang =
                        getLanguage(attr.get("language"));
                    if (null != lang) {
                        if (attr.containsKey("translated"))
                            description.setTranslated(lang, Boolean
                                .parseBoolean(attr.get("translated")));
                        // The element's text content becomes the description body for that
                        // language; the translated flag is set only when its attribute is present.
                        description.setData(lang, content);
                    }
                }
            }
        }
    }

    /**
     * Links the model to documents by uuid. A uuid that the lookup cannot resolve is silently left
     * out.
     */
    private class LinksHandler implements Handler
    {
        @Override
        public String getRootElementName()
        {
            return "Links";
        }

        @Override
        public void peek(String name, Map<String, String> attr)
        {
        }

        @Override
        public void read(String name, Map<String, String> attr, String content)
        {
            if ("DocumentUUID".equals(name)) {
                MTDocument doc =
                    getLookup().getReference(MTDocument.class, content);
                if (null != doc)
                    model.addDocument(doc);
            }
        }
    }

    /**
     * Collects one ExtensionDocument per ExtensionDoc element and adds it to the model when that
     * element closes.
     */
    private class ExtensionDocsHandler implements Handler
    {
        private ConverterDataTypes.ExtensionDocument doc;

        @Override
        public String getRootElementName()
        {
            return "ExtensionDocs";
        }

        @Override
        public void peek(String name, Map<String, String> attr)
        {
            if ("ExtensionDoc".equals(name))
                doc = new ConverterDataTypes.ExtensionDocument();
        }

        @Override
        public void read(String name, Map<String, String> attr, String content)
        {
            // The fields are filled as their elements close; IsLeaf uses Boolean.valueOf, so any
            // text other than "true" (ignoring case) gives false.
            if ("IsLeaf".equals(name))
                doc.setLeaf(Boolean.valueOf(content));
            else if ("Name".equals(name))
                doc.setName(content);
            else if ("Provider".equals(name))
                doc.setProvider(content);
            else if ("Href".equals(name))
                doc.setHref(content);
            else if ("UID".equals(name))
                doc.setUuid(content);
            else if ("Created".equals(name))
                doc.setCreated(new Date(Long.valueOf(content)));
            else if ("IconData".equals(name))
                doc.setIcon(Base64.decode(content));
            else if ("ExtensionDoc".equals(name))
                model.addExtensionDocument(doc);
        }
    }

    /**
     * Stores a provider/name/value triple on the model for each property element. The three fields
     * are not cleared between properties, so a property lacking a child element takes the value
     * last read.
     */
    private class PropertiesHandler implements Handler
    {
        private String provider;
        private String propertyName;
        private String propertyValue;

        @Override
        public String getRootElementName()
        {
            return "properties";
        }

        @Override
        public void peek(String name, Map<String, String> attr)
        {
        }

        @Override
        public void read(String name, Map<String, String> attr, String content)
        {
            if ("provider".equals(name))
                provider = content;
            else if ("propertyName".equals(name))
                propertyName = content;
            else if ("propertyValue".equals(name))
                propertyValue = content;
            else if ("property".equals(name))
                model.setProperty(provider, propertyName, propertyValue);
        }
    }

    /**
     * Keeps a single entries handler and a single relations handler for its lifetime. Pushing the
     * same instances on every section lets their lists grow, and ModelConverter reads both lists
     * when the Model closes.
     */
    private class PluginDataHandler implements Handler
    {
        private PluginDataEntriesHandler entriesHandler =
            new PluginDataEntriesHandler();
        private PluginDataRelationsHandler relationsHandler =
            new PluginDataRelationsHandler();

        public List<MTPluginDataOperations.Data> getData()
        {
            return entriesHandler.getData();
        }

        public List<MTPluginDataOperations.Relation> getRelations()
        {
            return relationsHandler.getRelations();
        }

        @Override
        public String getRootElementName()
        {
            return "PluginData";
        }

        @Override
        public void peek(String name, Map<String, String> attr)
        {
            if ("DataEntries".equals(name))
                push(entriesHandler);
            else if ("RelationEntries".equals(name))
                push(relationsHandler);
        }

        @Override
        public void read(String name, Map<String, String> attr, String content)
        {
        }
    }

    /**
     * Collects one plugin data record per PluginData element into a list that
     * PluginDataHandler.getData returns.
     */
    private class PluginDataEntriesHandler implements Handler
    {
        private List<MTPluginDataOperations.Data> data =
            new ArrayList<MTPluginDataOperations.Data>();
        private ConverterDataTypes.PluginData currentData;

        public List<MTPluginDataOperations.Data> getData()
        {
            return data;
        }

        @Override
        public String getRootElementName()
        {
            return "DataEntries";
        }

        @Override
        public void peek(String name, Map<String, String> attr)
        {
            if ("PluginData".equals(name)) {
                currentData = new ConverterDataTypes.PluginData();
                // Boolean.valueOf returns false when the isRoot attribute is missing, so such
                // entries are treated as non-root.
                currentData.setRoot(Boolean.valueOf(attr.get("isRoot")));
            }
        }

        @Override
        public void read(String name, Map<String, String> attr, String content)
        {
            if ("UUID".equals(name))
                currentData.setUuid(content);
            else if ("PluginUUID".equals(name))
                currentData.setProviderUUID(content);
            else if ("Key".equals(name))
                currentData.setKey(content);
            else if ("BinaryContent".equals(name))
                currentData.setBinaryContent(Base64.decode(content));
            else if ("TextContent".equals(name))
                currentData.setTextContent(content);
            else if ("PluginData".equals(name))
                data.add(currentData);
        }
    }

    /**
     * Collects one relation per PluginRelation element, in file order, into the list that
     * PluginDataHandler.getRelations returns.
     */
    private class PluginDataRelationsHandler implements Handler
    {
        private List<MTPluginDataOperations.Relation> relations =
            new ArrayList<MTPluginDataOperations.Relation>();
        private ConverterDataTypes.PluginRelation currentRelation;

        public List<MTPluginDataOperations.Relation> getRelations()
        {
            return relations;
        }

        @Override
        public String getRootElementName()
        {
            return "RelationEntries";
        }

        @Override
        public void peek(String name, Map<String, String> attr)
        {
            if ("PluginRelation".equals(name))
                currentRelation = new ConverterDataTypes.PluginRelation();
        }

        @Override
        public void read(String name, Map<String, String> attr, String content)
        {
            if ("Parent".equals(name))
                currentRelation.setParentUUID(content);
            else if ("Child".equals(name))
                currentRelation.setChildUUID(content);
            else if ("Type".equals(name))
                currentRelation.setRelationType(content);
            else if ("Position".equals(name))
                currentRelation.setPosition(Integer.valueOf(content));
            else if ("Strong".equals(name))
                currentRelation.setStrong(Boolean.valueOf(content));
            else if ("PluginRelation".equals(name))
                relations.add(currentRelation);
        }
    }

    /**
     * Maps each layer's uuid to its resolved layer type so that vertices can later find their
     * layer by uuid.
     */
    private class LayerHandler implements Handler
    {
        private Map<String, MTLayerType> map =
            new HashMap<String, MTLayerType>();
        private String layerUUID;
        private MTLayerType layerType;

        public MTLayerType getLayerType(String layerUUID)
        {
            return map.get(layerUUID);
        }

        @Override
        public String getRootElementName()
        {
            return "Layers";
        }

        @Override
        public void peek(String name, Map<String, String> attr)
        {
        }

        @Override
        public void read(String name, Map<String, String> attr, String content)
        {
            // layerUUID and layerType are not cleared between Layer elements. A layer is stored
            // only when both are non-null, for example UUID "a" with a resolvable type gives the
            // entry a -> that type.
            if ("UUID".equals(name))
                layerUUID = content;
            else if ("LayerType".equals(name))
                layerType =
                    getLookup().getReference(MTLayerType.class, content);
            else if ("Layer".equals(name) && null != layerUUID &&
                null != layerType)
                map.put(layerUUID, layerType);
        }
    }

    /**
     * Gathers the relations of each SwimlaneSetting into a map keyed by placed symbol type, then
     * registers every pair under the setting's object type on the current swimlane model.
     */
    private class SwimlaneHandler implements Handler
    {
        private Map<SymbolType, EdgeTypeWithDirection> map =
            new HashMap<SymbolType, EdgeTypeWithDirection>();

        @Override
        public String getRootElementName()
        {
            return "SwimlaneSettings";
        }

        @Override
        public void peek(String name, Map<String, String> attr)
        {
            // Clearing at each setting's start keeps relations from one setting out of the next.
            if ("SwimlaneSetting".equals(name))
                map.clear();
        }

        @Override
        public void read(String name, Map<String, String> attr, String content)
        {
            if ("SwimlaneRelation".equals(name)) {
                // PROCEDURE is looked up as PROCESS, so a relation with objectType PROCEDURE is
                // keyed under the PROCESS symbol type.
                String typeID = attr.get("objectType");
                if ("PROCEDURE".equals(typeID))
                    typeID = "PROCESS";
                SymbolType placedType =
                    getLookup().getSymbolType(typeID);
                EdgeType edgeType =
                    getLookup().getEdgeType(attr.get("edgeType"));
                // Enum.valueOf throws IllegalArgumentException for an unknown direction name and
                // NullPointerException when the attribute is missing.
                SwimlaneRelationDirection direction =
                    SwimlaneRelationDirection.valueOf(attr.get("direction"));
                // Relations whose symbol or edge type cannot be resolved are dropped; a repeated
                // symbol type within one setting replaces the earlier entry.
                if (null != placedType && null != edgeType)
                    map.put(placedType,
                        new EdgeTypeWithDirection(edgeType, direction));
            }
            else if ("SwimlaneSetting".equals(name)) {
                String typeID = attr.get("objectType");
                if ("PROCEDURE".equals(typeID))
                    typeID = "PROCESS";
                SymbolType type = getLookup().getSymbolType(typeID);
                // Settings are applied only when ModelType has already turned the model into a
                // SwimlaneModel; on other models they are ignored.
                if (null != type &&
                    model instanceof ConverterDataTypes.SwimlaneModel) {
                    ConverterDataTypes.SwimlaneModel sm =
                        (ConverterDataTypes.SwimlaneModel) model;
                    for (Map.Entry<SymbolType, EdgeTypeWithDirection> entry : map
                        .entrySet()) {
                        sm.addSetting(type, entry.getKey(), entry.getValue());
                    }
                }
            }
        }
    }

    /**
     * Builds one vertex per Vertex element, with its geometry, font, colour transform and label
     * settings, and adds it to the model when the element closes.
     */
    private class VertexHandler implements Handler
    {
        private ConverterDataTypes.Vertex vertex;

        @Override
        public String getRootElementName()
        {
            return "Vertices";
        }

        @Override
        public void peek(String name, Map<String, String> attr)
        {
            if ("Vertex".equals(name))
                vertex = new ConverterDataTypes.Vertex(getLanguages());
        }

        @Override
        public void read(String name, Map<String, String> attr, String content)
        {
            if ("UUID".equals(name))
                vertex.setUuid(content);
            else if ("BoundsX".equals(name))
                vertex.setX(Integer.valueOf(content));
            else if ("BoundsY".equals(name))
                vertex.setY(Integer.valueOf(content));
            else if ("BoundsWidth".equals(name))
                vertex.setWidth(Integer.valueOf(content));
            else if ("BoundsHeight".equals(name))
                vertex.setHeight(Integer.valueOf(content));
            else if ("ObjectUUID".equals(name))
                vertex.setSymbol(getLookup().getReference(
                    MTCompleteSymbol.class, content));
            else if ("IsOwning".equals(name))
                vertex.setOwningSymbol(Boolean.valueOf(content));
            else if ("ZOrder".equals(name))
                vertex.setZOrder(Integer.valueOf(content));
            else if ("FontName".equals(name))
                vertex.setFontName(content);
            else if ("FontStyle".equals(name))
                vertex.setFontStyle(Integer.valueOf(content));
            else if ("FontSize".equals(name))
                vertex.setFontSize(Integer.valueOf(content));
            else if ("FontColor".equals(name))
                vertex.setFontColor(new Color(Integer.valueOf(content)));
            else if ("IsBreakDownSymbol".equals(name))
                vertex.setBreakdownSymbol(Boolean.valueOf(content));
            else if ("ShowLabel".equals(name))
                vertex.setShowLabel(Boolean.valueOf(content));
            else if ("TransformHue".equals(name))
                vertex.setTransformHue(Float.valueOf(content));
            else if ("TransformSat".equals(name))
                vertex.setTransformSat(Float.valueOf(content));
            else if ("TransformBr".equals(name))
                vertex.setTransformBr(Float.valueOf(content));
            else if ("TransformRGB".equals(name))
                vertex.setTransformRGB(new Color(Integer.valueOf(content)));
            else if ("CenterLabel".equals(name))
                vertex.setCenterLabel(Boolean.valueOf(content));
            else if ("ManualLabelColor".equals(name))
                vertex.setManualLabelColor(Boolean.valueOf(content));
            else if ("LockProportions".equals(name))
                vertex.setLockedProportions(Boolean.valueOf(content));
            else if ("SizeRatio".equals(name))
                vertex.setSizeRatio(Float.valueOf(content));
            else if ("Elidable".equals(name))
                vertex.setHolder(Boolean.valueOf(content));
            else if ("Locked".equals(name))
                vertex.setFrozen(Boolean.valueOf(content));
            else if ("ImageName".equals(name))
                vertex.setImageURL(null == content ? null : URLS
                    .createURL("mt:image/" + content));
            else if ("BoundsEntry".equals(name)) {
                // Label bounds are stored per language from the x, y, width and height attributes.
                // An unresolved language is skipped, and non-numeric attributes throw
                // NumberFormatException.
                MTLanguage lang =
                    getLanguage(attr.get("language"));
                if (null != lang) {
                    int x = Integer.valueOf(attr.get("x"));
                    int y = Integer.valueOf(attr.get("y"));
                    int width = Integer.valueOf(attr.get("width"));
                    int height = Integer.valueOf(attr.get("height"));
                    vertex.setLabelBounds(lang, new Rectangle(x, y, width,
                        height));
                }
            }
            else if ("InLayer".equals(name)) {
                // Resolved through the Layers map of the enclosing converter; an unknown layer
                // uuid leaves the vertex without a layer type.
                MTLayerType layerType =
                    ModelConverter.this.layerHandler.getLayerType(content);
                if (null != layerType)
                    vertex.setLayerType(layerType);
            }
            else if ("Vertex".equals(name))
                model.addVertex(vertex);
        }
    }

    /**
     * Builds one edge per Edge element and attaches its control points, if any, when the element
     * closes.
     */
    private class EdgeHandler implements Handler
    {
        private ConverterDataTypes.Edge edge;
        private ControlPointsHandler cpHandler;

        @Override
        public String getRootElementName()
        {
            return "Edges";
        }

        @Override
        public void peek(String name, Map<String, String> attr)
        {
            if ("ControlPoints".equals(name))
                push(cpHandler = new ControlPointsHandler());
            else if ("Edge".equals(name)) {
                edge = new ConverterDataTypes.Edge(getLanguages());
                // Resetting cpHandler stops an edge without ControlPoints from receiving the
                // previous edge's points.
                cpHandler = null;
            }
        }

        @Override
        public void read(String name, Map<String, String> attr, String content)
        {
            if ("UUID".equals(name))
                edge.setUuid(content);
            else if ("FromVertex".equals(name)) {
                // Scans the vertices already added to this model for a matching uuid; with no
                // match the endpoint stays unset. The scan visits every vertex, so the last match
                // wins.
                for (MTCompleteVertex v : model.getVertices())
                    if (v.getUUID().equals(content))
                        edge.setFrom(v);
            }
            else if ("ToVertex".equals(name)) {
                for (MTCompleteVertex v : model.getVertices())
                    if (v.getUUID().equals(content))
                        edge.setTo(v);
            }
            else if ("EdgeType".equals(name)) {
                String typeID = content;
                // PERFORMS is looked up as RACI_RESPONSIBLE; all other edge type ids are passed
                // through unchanged.
                if ("PERFORMS".equals(typeID))
                    typeID = "RACI_RESPONSIBLE";
                edge.setType(getLookup().getEdgeType(typeID));
            }
            else if ("HideArrows".equals(name))
                edge.setHideArrows(Boolean.valueOf(content));
            else if ("FontName".equals(name))
                edge.setFontName(content);
            else if ("FontStyle".equals(name))
                edge.setFontStyle(Integer.valueOf(content));
            else if ("FontSize".equals(name))
                edge.setFontSize(Integer.valueOf(content));
            else if ("FontColor".equals(name))
                edge.setFontColor(new Color(Integer.valueOf(content)));
            else if ("EdgeLanguage".equals(name)) {
                MTLanguage lang =
                    getLanguage(attr.get("language"));
                if (null != lang) {
                    if (attr.containsKey("title"))
                        edge.setTitle(lang, attr.get("title"));
                    if (attr.containsKey("translated"))
                        edge.setTranslated(lang, Boolean.valueOf(attr
                            .get("translated")));
                }
            }
            else if ("BoundsEntry".equals(name)) {
                MTLanguage lang =
                    getLanguage(attr.get("language"));
                if (null != lang) {
                    int x = Integer.valueOf(attr.get("x"));
                    int y = Integer.valueOf(attr.get("y"));
                    int width = Integer.valueOf(attr.get("width"));
                    int height = Integer.valueOf(attr.get("height"));
                    edge.setLabelBounds(lang, new Rectangle(x, y, width,
                        height));
                }
            }
            else if ("Edge".equals(name)) {
                // A null cpHandler means this edge had no ControlPoints section, so no points are
                // set.
                if (null != cpHandler)
                    edge.setControlPoints(cpHandler.getControlPoints());
                model.addEdge(edge);
            }
        }

        /**
         * Orders control points by their Index element. The TreeMap returns points in ascending
         * index order whatever order they appear in the file, so indices 2, 0, 1 come back as 0,
         * 1, 2. A repeated index replaces the earlier point.
         */
        private class ControlPointsHandler implements Handler
        {
            private int position;
            private Point point;
            private Map<Integer, Point> map =
                new TreeMap<Integer, Point>();

            public List<Point> getControlPoints()
            {
                // Returns a new list built from the map's values in ascending index order.
                return new ArrayList<Point>(map.values());
            }

            @Override
            public String getRootElementName()
            {
                return "ControlPoints";
            }

            @Override
            public void peek(String name, Map<String, String> attr)
            {
                if ("ControlPoint".equals(name)) {
                    point = new Point();
                    // A point without an Index element is stored at position 0.
                    position = 0;
                }
            }

            @Override
            public void read(String name, Map<String, String> attr,
                String content)
            {
                if ("PositionX".equals(name))
                    point.x = Integer.valueOf(content);
                else if ("PositionY".equals(name))
                    point.y = Integer.valueOf(content);
                else if ("Index".equals(name))
                    position = Integer.valueOf(content);
                else if ("ControlPoint".equals(name))
                    map.put(position, point);
            }
        }
    }

    /**
     * Records, for a symbol or for an edge of the current model, the uuid of a model it breaks
     * down into.
     */
    private class BreakdownsHandler implements Handler
    {
        private String modelUUID;
        private String symbolUUID;
        private String edgeUUID;

        @Override
        public String getRootElementName()
        {
            return "BreakDowns";
        }

        @Override
        public void peek(String name, Map<String, String> attr)
        {
            // All three ids are cleared at each BreakDown so that values from the previous entry
            // cannot carry over.
            if ("BreakDown".equals(name))
                edgeUUID = symbolUUID = modelUUID = null;
        }

        @Override
        public void read(String name, Map<String, String> attr, String content)
        {
            // The symbol branch takes precedence, and the edge branch runs only when no ObjectUUID
            // was read. Entries without a ModelUUID are ignored.
            if ("ModelUUID".equals(name))
                modelUUID = content;
            else if ("ObjectUUID".equals(name))
                symbolUUID = content;
            else if ("EdgeUUID".equals(name))
                edgeUUID = content;
            else if ("BreakDown".equals(name) && null != modelUUID)
                if (null != symbolUUID) {
                    // The symbol comes from the lookup and is cast to ConverterDataTypes.Symbol;
                    // an unresolved uuid is skipped.
                    ConverterDataTypes.Symbol symbol =
                        (ConverterDataTypes.Symbol) getLookup()
                            .getReference(MTCompleteSymbol.class, symbolUUID);
                    if (null != symbol)
                        symbol.addBreakdown(modelUUID);
                }
                else if (null != edgeUUID) {
                    // Only edges already added to this model are searched, which requires Edges to
                    // be read before BreakDowns; the loop stops at the first matching uuid.
                    for (MTCompleteEdge edge : model.getEdges())
                        if (edge.getUUID().equals(edgeUUID)) {
                            ((ConverterDataTypes.Edge) edge)
                                .addBreakdown(modelUUID);
                            break;
                        }
                }
        }
    }
}
