/*
 * Builds the complete live-view DTO for one chart model inside a model context, covering its
 * objects, vertices, edges, attributes, workflow, subscribers and extension fields. The public
 * build() first loads the model graph with a few fetch-join queries and batch loads. It then runs
 * a fixed series of load* methods that fill the private lookup maps with data that crosses models:
 * breakdowns, usages, properties, relations and information-modeling XML. Only after that does
 * buildModel turn entities into DTOs, with buildObject, buildVertex and buildEdge reading those
 * maps instead of querying. The maps are never cleared, so a second build() on the same instance
 * would append to lists that are already filled. Link and decorator providers are asked per model,
 * object and vertex, and their runtime exceptions are logged rather than aborting the build.
 */
package se.pelrabex.mt.backend.ejb.beans.live;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.persistence.EntityManager;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.StringReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import se.pelrabex.extensions.live.LiveViewFieldDomManipulator;
import se.pelrabex.extensions.live.LiveViewIconProvider;
import se.pelrabex.extensions.live.LiveViewLink;
import se.pelrabex.extensions.live.LiveViewLinkProvider;
import se.pelrabex.extensions.live.LiveViewSnapshot;
import se.pelrabex.extensions.live.LiveViewVertex;
import se.pelrabex.extensions.live.LiveViewVertexDecoratorProvider;
import se.pelrabex.mt.backend.dto.MtbModelContextDto;
import se.pelrabex.mt.backend.dto.documents.MtbDocumentIdDto;
import se.pelrabex.mt.backend.dto.live.MtbLiveAttributeDto;
import se.pelrabex.mt.backend.dto.live.MtbLiveBoundsDto;
import se.pelrabex.mt.backend.dto.live.MtbLiveControlPointDto;
import se.pelrabex.mt.backend.dto.live.MtbLiveEdgeBreakdownDto;
import se.pelrabex.mt.backend.dto.live.MtbLiveEdgeDto;
import se.pelrabex.mt.backend.dto.live.MtbLiveFontPropertiesDto;
import se.pelrabex.mt.backend.dto.live.MtbLiveFullModelDto;
import se.pelrabex.mt.backend.dto.live.MtbLiveInfoPropertyDto;
import se.pelrabex.mt.backend.dto.live.MtbLiveLocaleDto;
import se.pelrabex.mt.backend.dto.live.MtbLiveModelDto;
import se.pelrabex.mt.backend.dto.live.MtbLiveModelObjectDto;
import se.pelrabex.mt.backend.dto.live.MtbLiveObjectAttributeDto;
import se.pelrabex.mt.backend.dto.live.MtbLiveRelationDto;
import se.pelrabex.mt.backend.dto.live.MtbLiveSubscriberDto;
import se.pelrabex.mt.backend.dto.live.MtbLiveSwimlaneSettingsDto;
import se.pelrabex.mt.backend.dto.live.MtbLiveVertexDecoratorDto;
import se.pelrabex.mt.backend.dto.live.MtbLiveVertexDto;
import se.pelrabex.mt.backend.dto.live.MtbLiveVertexHSBTransform;
import se.pelrabex.mt.backend.dto.live.MtbLiveVertexStylesDto;
import se.pelrabex.mt.backend.dto.live.MtbLiveWorkflowDto;
import se.pelrabex.mt.backend.dto.live.extensions.MtbLiveFieldContentDto;
import se.pelrabex.mt.backend.dto.live.extensions.MtbLiveFieldDomDto;
import se.pelrabex.mt.backend.dto.live.extensions.MtbLiveFieldDto;
import se.pelrabex.mt.backend.dto.live.extensions.MtbLiveFieldTableDto;
import se.pelrabex.mt.backend.ejb.WorkflowRole;
import se.pelrabex.mt.backend.ejb.beans.SearchSpace;
import se.pelrabex.mt.backend.ejb.beans.attributes.AttributeFormatter;
import se.pelrabex.mt.backend.web.db.RevisionLogType;
import se.pelrabex.mt.backend.web.db.entities.ChartModelEntity;
import se.pelrabex.mt.backend.web.db.entities.DescriptionEntity;
import se.pelrabex.mt.backend.web.db.entities.DescriptionLanguageEntity;
import se.pelrabex.mt.backend.web.db.entities.DescriptionTypeEntity;
import se.pelrabex.mt.backend.web.db.entities.DescriptionTypeLanguageEntity;
import se.pelrabex.mt.backend.web.db.entities.EdgeEntity;
import se.pelrabex.mt.backend.web.db.entities.EdgeLanguageEntity;
import se.pelrabex.mt.backend.web.db.entities.EmailSubscriberEntity;
import se.pelrabex.mt.backend.web.db.entities.ExternalDocLinkEntity;
import se.pelrabex.mt.backend.web.db.entities.GroupSubscriberEntity;
import se.pelrabex.mt.backend.web.db.entities.LanguageEntity;
import se.pelrabex.mt.backend.web.db.entities.LayerTypeEntity;
import se.pelrabex.mt.backend.web.db.entities.ModelContextEntity;
import se.pelrabex.mt.backend.web.db.entities.ModelLanguageEntity;
import se.pelrabex.mt.backend.web.db.entities.RevisionLogEntity;
import se.pelrabex.mt.backend.web.db.entities.SnapshotEntity;
import se.pelrabex.mt.backend.web.db.entities.SwimlaneModelEntity;
import se.pelrabex.mt.backend.web.db.entities.SymbolEntity;
import se.pelrabex.mt.backend.web.db.entities.SymbolLanguageEntity;
import se.pelrabex.mt.backend.web.db.entities.UserEntity;
import se.pelrabex.mt.backend.web.db.entities.UserSubscriberEntity;
import se.pelrabex.mt.backend.web.db.entities.VertexEntity;
import se.pelrabex.mt.backend.web.utils.JPQLResultSet;
import se.pelrabex.mt.backend.web.utils.NativeQuery;
import se.pelrabex.mt.tools.text.TextPainter;

/**
 * All collaborators are fixed by the constructors, while currentModelUuid and every cache map
 * below are filled during build() and read by the build* methods.
 */
public class LiveModelBuilder {

    /**
     * Provider key under which an object's click behaviour properties are stored. buildObject
     * looks it up in objectPropertyMap to read the three keys that follow.
     */
    private static final String OBJECT_PROPERTY_PROVIDER_ID = "18107794-3d99-40d1-b37c-f7918339410d";
    /**
     * Property keys read from that provider's map. A missing key falls back to false, false and
     * NONE respectively in buildObject.
     */
    private static final String OBJECT_PROPERTY_HIDE_BREAKDOWN = "hide.breakdown.icon";
    private static final String OBJECT_PROPERTY_HIDE_INFO = "hide.information.icon";
    private static final String OBJECT_PROPERTY_FOLLOW_LINKS = "follow.links";

    /**
     * Provider key whose map holds the WebComponent.url, WebComponent.contentType and
     * WebComponent.onClickUrl properties, which are read only for objects of type WEB_COMPONENT.
     */
    private static final String WEB_COMPONENT_PROPERTY_PROVIDER_UUID = "3e47e390-7b90-11df-8c4a-0800200c9a66";

    /**
     * Attributes of this data type keep another object's UUID as the text of their first language
     * entry; loadObjectAttributes resolves those UUIDs and buildAttribute turns them into object
     * attribute DTOs.
     */
    private static final String OBJECT_ATTRIBUTE_DATA_TYPE = "se.pelrabex.symbol.attribute";

    /**
     * BPMN property provider and the two keys whose values are copied onto the object DTO only
     * when the key is present.
     */
    private static final String BPMN_PROPERTY_PROVIDER_ID = "se.pelrabex.bpmn";
    private static final String BPMN_PROPERTY_EXECUTION_BEHAVIOUR = "executionbehaviour";
    private static final String BPMN_PROPERTY_ACTIVITY_TYPE = "activityType";

    /**
     * Used for every query in build() and the load* methods, so it must stay open for the whole
     * build.
     */
    private final EntityManager em;
    private final long modelId;
    /**
     * Looked up once in the constructor; its id scopes all cross-model queries and its repository
     * supplies the default workspace and the formatter.
     */
    private final ModelContextEntity modelContext;
    /**
     * Maps language ids and language UUIDs to locale DTOs; every per-language map in the output is
     * keyed through it.
     */
    private final LiveLocales locales;
    private final AttributeFormatter attributeFormatter;
    private final SearchSpace searchSpace;
    private final LiveViewSnapshot liveViewSnapshot;
    private final Set<LiveViewLinkProvider> linkProviders;
    private final Set<LiveViewVertexDecoratorProvider> decoratorProviders;
    /**
     * Assigned in buildModel before any object is built, because loadObjectExtensionFields passes
     * it to link providers with each object UUID.
     */
    private String currentModelUuid;

    // cached collections of objects
    private final Map<Long, List<String>> breaksDownToMap = new HashMap<>();
    /**
     * Object id to the other models in the context that also place the object, keyed by model id
     * so that each language row of the same model adds a title instead of a duplicate entry.
     */
    private final Map<Long, Map<Long, MtbLiveModelDto>> usedInMap = new HashMap<>();
    /**
     * Object id, then property provider, then property key to value, as filled by
     * loadObjectProperties.
     */
    private final Map<Long, Map<String, Map<String, String>>> objectPropertyMap = new HashMap<>();
    /**
     * Vertex id, then provider, then key to value. buildVertex reads the swimlane provider from
     * it, and loadVertexDecorators passes the whole inner map to decorator providers.
     */
    private final Map<Long, Map<String, Map<String, String>>> vertexPropertyMap = new HashMap<>();
    /**
     * Object id to the document references for which the object is responsible, all tagged with
     * the mt.documents source.
     */
    private final Map<Long, Set<MtbDocumentIdDto>> responsibleForMap = new HashMap<>();
    /**
     * Object id to outgoing relations keyed by edge type plus target symbol id; several language
     * rows for the same target merge into one DTO.
     */
    private final Map<Long, Map<String, MtbLiveRelationDto>> relationFromMap = new HashMap<>();
    /**
     * Same layout as relationFromMap but for incoming edges.
     */
    private final Map<Long, Map<String, MtbLiveRelationDto>> relationToMap = new HashMap<>();
    /**
     * Object id to information-model properties, with one entry per property row plus a default
     * primary key for info entities that have no stored data.
     */
    private final Map<Long, List<MtbLiveInfoPropertyDto>> infoPropertiesMap = new HashMap<>();
    /**
     * Object id to the parentEntity flag parsed from info-entity XML; objects without that field
     * have no entry.
     */
    private final Map<Long, Boolean> infoEntityParentMap = new HashMap<>();
    /**
     * Object id to definitions per locale. An entry is created for every info-entity row, even
     * when no definition is found.
     */
    private final Map<Long, Map<MtbLiveLocaleDto, String>> infoEntityDefinitionsMap = new HashMap<>();
    /**
     * Object id to a ready-built table-example field parsed from info-entity XML.
     */
    private final Map<Long, MtbLiveFieldDto> infoTableExampleMap = new HashMap<>();
    /**
     * Ids of objects that had an info-entity row; loadNewInfoEntityPrimaryKeys uses it to find
     * entities that still need a default key.
     */
    private final Set<Long> infoEntityObjectIds = new HashSet<>();

    /**
     * Resolved target of an object-typed attribute. modelRef is mutable because a later row from
     * the owning vertex replaces the first model seen.
     */
    private class ObjectAttributeData {
        private long id;
        private String modelRef;
        private String objectType;

        public ObjectAttributeData(long id, String modelRef, String objectType) {
            this.id = id;
            this.modelRef = modelRef;
            this.objectType = objectType;
        }
    }

    /**
     * Keyed by the UUID string exactly as stored in the attribute text, so buildAttribute can look
     * it up without reformatting.
     */
    private final Map<String, ObjectAttributeData> objectAttributeMap = new HashMap<>();

    /**
     * Each manipulator yields one model-level field and one field per object, which are built by
     * buildExtensions and buildVertexExtensions.
     */
    private final Set<LiveViewFieldDomManipulator> domManipulators;

    /**
     * Shortest form, with no workspace, manipulators, snapshot or providers. Extension fields and
     * vertex decorators therefore always come out empty.
     */
    public LiveModelBuilder(EntityManager em, long modelContextId, long modelId) {
        this(em, null, modelContextId, modelId, Set.of(), null, Set.of(), Set.of());
    }

    /**
     * Adds link providers. Their fields appear only because a snapshot is given; with a null
     * snapshot the providers are never called.
     */
    public LiveModelBuilder(
        EntityManager em,
        long modelContextId,
        long modelId,
        LiveViewSnapshot liveViewSnapshot,
        Set<LiveViewLinkProvider> linkProviders
    ) {
        this(em, null, modelContextId, modelId, Set.of(), liveViewSnapshot, linkProviders,
            Set.of());
    }

    /**
     * Adds vertex decorator providers as well, which likewise are skipped while liveViewSnapshot
     * is null.
     */
    public LiveModelBuilder(
        EntityManager em,
        long modelContextId,
        long modelId,
        LiveViewSnapshot liveViewSnapshot,
        Set<LiveViewLinkProvider> linkProviders,
        Set<LiveViewVertexDecoratorProvider> decoratorProviders
    ) {
        this(em, null, modelContextId, modelId, Set.of(), liveViewSnapshot, linkProviders,
            decoratorProviders);
    }

    /**
     * Every other constructor delegates here. Null provider or manipulator sets become empty sets,
     * so later loops never need a null check.
     */
    public LiveModelBuilder(
        EntityManager em,
        SnapshotEntity workspace,
        long modelContextId,
        long modelId,
        Set<LiveViewFieldDomManipulator> domManipulators,
        LiveViewSnapshot liveViewSnapshot,
        Set<LiveViewLinkProvider> linkProviders,
        Set<LiveViewVertexDecoratorProvider> decoratorProviders
    )
    {
        this.em = em;
        this.modelId = modelId;
        // If no context has this id, em.find returns null and the following lines throw a
        // NullPointerException before the builder exists.
        this.modelContext = em.find(ModelContextEntity.class, modelContextId);
        this.locales = new LiveLocales(modelContext);
        this.attributeFormatter = new AttributeFormatter(em, modelContext.getRepositoryID());
        // A null workspace means the repository's default workspace, which then decides what
        // attribute formatting can see through the search space.
        var effectiveWorkspace = workspace == null ? modelContext.getRepositoryEntity().getDefaultWorkspace() : workspace;
        this.searchSpace = SearchSpace.modelContext(effectiveWorkspace, new MtbModelContextDto.Id(modelContextId));
        this.domManipulators = domManipulators == null ? Set.of() : domManipulators;
        this.liveViewSnapshot = liveViewSnapshot;
        this.linkProviders = linkProviders == null ? Set.of() : linkProviders;
        this.decoratorProviders = decoratorProviders == null ? Set.of() : decoratorProviders;
    }

    /**
     * Loads everything one model needs and returns the finished DTO. The queries and batch loads
     * run first, the cache loaders next, and buildModel last, because buildModel and its helpers
     * read only what is already loaded.
     */
    public MtbLiveFullModelDto build() {
        // getSingleResult throws NoResultException when the model id does not exist, which ends
        // the build before any cache is filled.
        var model = em.createQuery(
                "SELECT m FROM ChartModelEntity m "
                + " LEFT JOIN FETCH m.owner "
                + " LEFT JOIN FETCH m._group "
                + " LEFT JOIN FETCH m.lastModifiedBy "
                + " LEFT JOIN FETCH m.languages l "
                + " WHERE m.id = :id",
                ChartModelEntity.class
            ).setParameter("id", this.modelId).getSingleResult();

        // DISTINCT is needed because the fetch join on boundsEntities returns one row per bounds
        // entry, so without it a vertex would appear once per language.
        var vertices = em.createQuery(
                "SELECT DISTINCT v FROM VertexEntity v "
                + " LEFT JOIN FETCH v.boundsEntities "
                + " LEFT JOIN FETCH v.symbolEntity s "
                + " LEFT JOIN FETCH s.owner "
                + " LEFT JOIN FETCH s._group "
                + " LEFT JOIN FETCH s.lastModifiedBy "
                + " WHERE v.modelEntity.id = :id",
                VertexEntity.class
            ).setParameter("id", this.modelId).getResultList();
        // Puts the fetched vertices into the model's vertexEntities property, so that
        // getVertexEntities() below returns this list.
        BulkLoader.setField(model, "vertexEntities", vertices);

        // Several vertices may show the same symbol, so distinct() stops its languages, attributes
        // and links from being loaded twice.
        var symbols = vertices.stream().map(VertexEntity::getSymbolEntity).distinct().toList();
        // Batch-loads symbol titles, attributes with their description types, and external
        // document links, keyed by symbol id, for every symbol at once instead of per symbol.
        BulkLoader.load(em, symbols, SymbolEntity::getId, SymbolLanguageEntity.class, "symbolEntity.id", sl -> sl.getSymbolEntity().getId(), "languages");
        BulkLoader.load(em, symbols, SymbolEntity::getId, DescriptionEntity.class, "symbolEntity.id", attr -> attr.getSymbolEntity().getId(), "attributes", "descriptionTypeEntity");
        BulkLoader.load(em, symbols, SymbolEntity::getId, ExternalDocLinkEntity.class, "symbolEntity.id", link -> link.getSymbolEntity().getId(), "externalDocLinks");

        // DISTINCT again collapses the duplicate rows caused by fetching the per-language bounds
        // of each edge.
        var edges = em.createQuery(
            "SELECT DISTINCT e FROM EdgeEntity e "
                + " LEFT JOIN FETCH e.boundsEntities "
                + " WHERE e.modelEntity.id = :id",
            EdgeEntity.class
            ).setParameter("id", this.modelId).getResultList();
        BulkLoader.setField(model, "edgeEntities", edges);
        BulkLoader.load(em, edges, EdgeEntity::getId, EdgeLanguageEntity.class, "edgeEntity.id", el -> el.getEdgeEntity().getId(), "languages");

        // The model's own attributes, document links, revision log with user and trigger, and the
        // three subscriber kinds are batch-loaded the same way, using a one-element parent list.
        BulkLoader.load(em, List.of(model), ChartModelEntity::getId, DescriptionEntity.class, "modelEntity.id", attr -> attr.getModelEntity().getId(), "attributes", "descriptionTypeEntity");
        BulkLoader.load(em, List.of(model), ChartModelEntity::getId, ExternalDocLinkEntity.class, "modelEntity.id", link -> link.getModelEntity().getId(), "externalDocLinks");
        BulkLoader.load(em, List.of(model), ChartModelEntity::getId, RevisionLogEntity.class, "model.id", rl -> rl.getModel().getId(), "revisionLog", "user", "trigger");
        BulkLoader.loadManyToMany(em, ChartModelEntity.class, List.of(model), ChartModelEntity::getId, "userSubscribers", "user");
        BulkLoader.loadManyToMany(em, ChartModelEntity.class, List.of(model), ChartModelEntity::getId, "groupSubscribers");
        BulkLoader.loadManyToMany(em, ChartModelEntity.class, List.of(model), ChartModelEntity::getId, "emailSubscribers");

        // need the descriptions types and the languages for labels of attributes
        var attributeTypes = model.getAttributes().stream().map(DescriptionEntity::getDescriptionTypeEntity).collect(Collectors.toList());
        // Adds the description types of all object attributes to those of the model, so titles of
        // every attribute type can be resolved in one batch.
        attributeTypes.addAll(model.getVertexEntities().stream().map(VertexEntity::getSymbolEntity).flatMap(s -> s.getAttributes().stream()).map(DescriptionEntity::getDescriptionTypeEntity).toList());
        BulkLoader.load(em, attributeTypes, DescriptionTypeEntity::getId, DescriptionTypeLanguageEntity.class, "descriptionTypeEntity.id", l -> l.getDescriptionTypeEntity().getId(), "languages");

        // need the languages for content values of attributes
        var attributes = new ArrayList<>(model.getAttributes());
        // Object attributes are appended to the model's own so that the text of every attribute in
        // every language is loaded in one batch.
        attributes.addAll(model.getVertexEntities().stream().map(VertexEntity::getSymbolEntity).flatMap(s -> s.getAttributes().stream()).toList());
        BulkLoader.load(em, attributes, DescriptionEntity::getId, DescriptionLanguageEntity.class, "descriptionEntity.id", l -> l.getDescriptionEntity().getId(), "languages");

        // The cache loaders must all run before buildModel. loadNewInfoEntityPrimaryKeys must
        // follow loadInfoEntities and loadInfoProperties, because it reads infoEntityObjectIds and
        // appends to infoPropertiesMap.
        loadBreaksDownTo();
        loadUsedIn(model);
        loadObjectProperties();
        loadVertexProperties();
        loadResponsibleFor();
        loadRelations(model);
        loadObjectAttributes(model);
        loadInfoEntities(model);
        loadInfoProperties(model);
        loadNewInfoEntityPrimaryKeys(model);

        return buildModel(model);
    }

    /**
     * Maps the loaded model to its DTO. Objects are built before edges, breakdowns, workflow and
     * extension fields, and currentModelUuid is set first because object link fields depend on it.
     */
    private MtbLiveFullModelDto buildModel(ChartModelEntity model) {
        var dto = new MtbLiveFullModelDto();
        dto.setId(model.getId());
        dto.setModelContextId(modelContext.getId());

        // UUID.fromString throws IllegalArgumentException if the stored UUID is malformed, which
        // aborts the whole build.
        dto.setUuid(UUID.fromString(model.getUuid()));
        this.currentModelUuid = model.getUuid();
        dto.setWebId(model.getWebID());
        dto.setType(model.getModelType());
        // Collectors.toMap throws IllegalStateException if two language rows map to the same
        // locale, so each model must have at most one title per language.
        dto.setTitles(model.getLanguages().stream().collect(Collectors.toMap(l -> locales.getLocale(l.getLanguageID()), ModelLanguageEntity::getTitle)));
        dto.setPrefix(model.getPrefix());
        // Each symbol becomes one object DTO even when several vertices show it, while vertices
        // below stay one DTO per vertex.
        dto.setObjects(model.getVertexEntities().stream().map(VertexEntity::getSymbolEntity).distinct().map(this::buildObject).toList());
        dto.setVertices(model.getVertexEntities().stream().map(this::buildVertex).toList());
        // Edges are sorted by id, with id 0 placed last. For example, ids 0, 5 and 2 come out as
        // 2, 5, 0.
        dto.setEdges(
                model
                        .getEdgeEntities()
                        .stream()
                        .map(this::buildEdge)
                        .sorted(
                                (o1, o2) -> {
                                    if (o1.getId() == 0) {
                                        return o2.getId() == 0 ? 0 : 1;
                                    }
                                    if (o2.getId() == 0) {
                                        return -1;
                                    }
                                    return Long.compare(o1.getId(), o2.getId());
                                })
                        .toList()
        );
        dto.setDocuments(
            model
                .getExternalDocLinks().stream()
                .map(link -> new MtbDocumentIdDto(link.getSourceId(), link.getDocId()))
                .toList()
        );
        // Rich-text attributes become descriptions and all other data types become attributes,
        // both keyed by description type UUID; two attributes of the same type would make toMap
        // throw.
        dto.setDescriptions(
            model
                .getAttributes()
                .stream()
                .filter(attr -> "se.pelrabex.rich.text".equals(attr.getDescriptionTypeEntity().getDataType()))
                .collect(Collectors.toMap(attr -> attr.getDescriptionTypeEntity().getUuid(), this::buildAttribute))
        );
        dto.setAttributes(
            model
                .getAttributes()
                .stream()
                    .filter(attr -> !"se.pelrabex.rich.text".equals(attr.getDescriptionTypeEntity().getDataType()))
                    .collect(Collectors.toMap(attr -> attr.getDescriptionTypeEntity().getUuid(), this::buildAttribute))
        );

        // Width and height are the right and bottom edges of the drawn content, not its extent.
        // For example, content spanning x 40 to 240 gives x=40, width=200 and a DTO width of 240.
        var modelBounds = modelBounds(model);
        dto.setWidth(modelBounds.x + modelBounds.width);
        dto.setHeight(modelBounds.y + modelBounds.height);

        if (model.getGroup() != null) {
            dto.setGroup(model.getGroup().getName());
        }

        dto.setCreated(LiveDataBean.zonedDateTimeStringOf(model.getCreated()));
        dto.setLastModified(LiveDataBean.zonedDateTimeStringOf(model.getLastModified()));
        dto.setLastModifiedBy(fullName(model.getLastModifiedBy()));
        dto.setOwner(fullName(model.getOwner()));
        // Lists the layer type ids in use, ordered by z-order, with vertices without a layer first
        // as -1. For example, no-layer, z=2 (id 7) and z=1 (id 3) give -1, 3, 7.
        dto.setLayers(model
            .getVertexEntities()
            .stream()
            .map(v -> v.getLayer() == null ? null : v.getLayer().getLayerType())
            .distinct()
            .sorted(Comparator.nullsFirst(Comparator.comparingInt(LayerTypeEntity::getZOrder)))
            .map(lt -> lt == null ? (long) -1 : lt.getId())
            .toList()
        );

        // Breakdown markers are computed from the already loaded edges, so this must run after the
        // edge entities are set on the model.
        var breakdowns = loadEdgeBreakdowns(model);
        dto.setEdgeBreakdowns(breakdowns);

        dto.setWorkflow(buildWorkflow(model));
        dto.setSubscribers(buildSubscribers(model));

        // Model-level fields list the DOM manipulator fields first, then the link provider fields
        // for the model.
        var fields = new ArrayList<>(buildExtensions());
        fields.addAll(loadModelExtensionFields(model.getUuid()));
        dto.setExtensionFields(fields);

        return dto;
    }

    /**
     * Builds one object DTO from its symbol and from the cache maps. Relations, properties and
     * info data are set only when the maps have an entry, so absent data leaves the DTO defaults
     * untouched.
     */
    private MtbLiveModelObjectDto buildObject(SymbolEntity object) {
        var dto = new MtbLiveModelObjectDto();
        dto.setId(object.getId());
        dto.setUuid(UUID.fromString(object.getUuid()));
        dto.setWebId(object.getWebID());
        dto.setTitles(object.getLanguages().stream().collect(Collectors.toMap(l -> locales.getLocale(l.getLanguageID()), SymbolLanguageEntity::getTitle)));
        dto.setPrefix(object.getPrefix());
        dto.setType(object.getObjectType());
        dto.setVariant(object.getAlternativeSymbol());
        // Objects without breakdowns get an empty list, and usages are copied out of the inner map
        // keyed by model id.
        dto.setBreaksDownTo(breaksDownToMap.getOrDefault(object.getId(), List.of()));
        dto.setUsedIn(new ArrayList<>(usedInMap.getOrDefault(object.getId(), Map.of()).values()));
        dto.setDocuments(object.getExternalDocLinks().stream().map(link -> new MtbDocumentIdDto(link.getSourceId(), link.getDocId())).toList());
        // Only rich-text descriptions of TEXT objects are rescaled; plain attributes always use
        // the one-argument buildAttribute, which never rescales.
        dto.setDescriptions(
            object
                .getAttributes()
                .stream()
                .filter(attr -> "se.pelrabex.rich.text".equals(attr.getDescriptionTypeEntity().getDataType()))
                .collect(Collectors.toMap(attr -> attr.getDescriptionTypeEntity().getUuid(), attr -> buildAttribute(attr, "TEXT".equals(object.getObjectType()))))
        );
        dto.setAttributes(
            object
                .getAttributes()
                .stream()
                .filter(attr -> !"se.pelrabex.rich.text".equals(attr.getDescriptionTypeEntity().getDataType()))
                .collect(Collectors.toMap(attr -> attr.getDescriptionTypeEntity().getUuid(), this::buildAttribute))
        );

        if (object.getGroup() != null) {
            dto.setGroup(object.getGroup().getName());
        }

        dto.setCreated(LiveDataBean.zonedDateTimeStringOf(object.getCreated()));
        dto.setLastModified(LiveDataBean.zonedDateTimeStringOf(object.getLastModified()));
        dto.setLastModifiedBy(fullName(object.getLastModifiedBy()));
        dto.setOwner(fullName(object.getOwner()));

        // The responsible-for set is turned into a list, so its order follows the set's iteration
        // order.
        if (responsibleForMap.containsKey(object.getId())) {
            dto.setResponsibleFor(responsibleForMap.get(object.getId()).stream().toList());
        }

        if (relationFromMap.containsKey(object.getId())) {
            dto.setFromRelations(new ArrayList<>(relationFromMap.get(object.getId()).values()));
        }

        if (relationToMap.containsKey(object.getId())) {
            dto.setToRelations(new ArrayList<>(relationToMap.get(object.getId()).values()));
        }

        // When the object has properties from other providers but none from the click provider,
        // the three flags are set explicitly to their defaults. Objects without any properties
        // skip this block entirely.
        if (objectPropertyMap.containsKey(object.getId())) {
            var clickProperties = objectPropertyMap.get(object.getId()).get(OBJECT_PROPERTY_PROVIDER_ID);
            if (clickProperties != null) {
                dto.setHideBreakdownIcon(Boolean.parseBoolean(clickProperties.getOrDefault(OBJECT_PROPERTY_HIDE_BREAKDOWN, "false")));
                dto.setHideInformationIcon(Boolean.parseBoolean(clickProperties.getOrDefault(OBJECT_PROPERTY_HIDE_INFO, "false")));
                dto.setFollowLinks(clickProperties.getOrDefault(OBJECT_PROPERTY_FOLLOW_LINKS, "NONE"));
            } else {
                dto.setHideBreakdownIcon(false);
                dto.setHideInformationIcon(false);
                dto.setFollowLinks("NONE");
            }

            // Web component values are copied one by one and only when non-null, so a missing key
            // leaves that DTO value as it was.
            if ("WEB_COMPONENT".equals(object.getObjectType())) {
                var webComponentProperties = objectPropertyMap.get(object.getId()).get(WEB_COMPONENT_PROPERTY_PROVIDER_UUID);
                if (webComponentProperties != null) {
                    if (webComponentProperties.get("WebComponent.url") != null) {
                        dto.setWebComponentUrl(webComponentProperties.get("WebComponent.url"));
                    }

                    if (webComponentProperties.get("WebComponent.contentType") != null) {
                        dto.setWebComponentContentType(webComponentProperties.get("WebComponent.contentType"));
                    }

                    if (webComponentProperties.get("WebComponent.onClickUrl") != null) {
                        dto.setWebComponentOnClickUrl(webComponentProperties.get("WebComponent.onClickUrl"));
                    }
                }
            }

            // BPMN values are copied with containsKey, so a key stored with a null value still
            // sets null on the DTO.
            var bpmnProperties = objectPropertyMap.get(object.getId()).get(BPMN_PROPERTY_PROVIDER_ID);
            if (bpmnProperties != null) {
                if (bpmnProperties.containsKey(BPMN_PROPERTY_EXECUTION_BEHAVIOUR)) {
                    dto.setBpmnExecutionBehaviour(bpmnProperties.get(BPMN_PROPERTY_EXECUTION_BEHAVIOUR));
                }

                if (bpmnProperties.containsKey(BPMN_PROPERTY_ACTIVITY_TYPE)) {
                    dto.setBpmnActivityType(bpmnProperties.get(BPMN_PROPERTY_ACTIVITY_TYPE));
                }
            }
        }

        if (infoPropertiesMap.containsKey(object.getId())) {
            dto.setInfoProperties(infoPropertiesMap.get(object.getId()));
        }

        if (infoEntityParentMap.containsKey(object.getId())) {
            dto.setInfoParentEntity(infoEntityParentMap.get(object.getId()));
        }

        if (infoEntityDefinitionsMap.containsKey(object.getId())) {
            dto.setInfoEntityDefinitions(infoEntityDefinitionsMap.get(object.getId()));
        }

        // Extension fields of an object are assembled in this order: DOM manipulator fields, the
        // definition text, the table example, the properties table, and finally the link provider
        // fields.
        var fields = new ArrayList<>(buildVertexExtensions());
        dto.setExtensionFields(fields);

        // loadInfoEntities creates a definitions entry for each info-entity row, so this field is
        // added even when its text map is empty.
        if (infoEntityDefinitionsMap.containsKey(object.getId())) {
            var definitions = infoEntityDefinitionsMap.get(object.getId());
            var fieldDto = new MtbLiveFieldDto();
            fieldDto.setProvider("info-modeling-definition");
            fieldDto.setModelTypes(List.of("INFORMATION_MODEL"));

            var contentDto = new MtbLiveFieldContentDto();
            contentDto.setType("text");
            contentDto.setText(definitions);
            fieldDto.setContents(List.of(contentDto));

            fields.add(fieldDto);
        }

        if (infoTableExampleMap.containsKey(object.getId())) {
            fields.add(infoTableExampleMap.get(object.getId()));
        }

        // Turns the info properties into a two-column table. Each row holds the property's titles
        // and definitions per locale.
        if (infoPropertiesMap.containsKey(object.getId())) {
            var propDtos = infoPropertiesMap.get(object.getId());

            var fieldDto = new MtbLiveFieldDto();
            fieldDto.setProvider("info-modeling-properties");
            fieldDto.setModelTypes(List.of("INFORMATION_MODEL"));

            var contentDto = new MtbLiveFieldContentDto();
            contentDto.setType("table");
            var tableDto = new MtbLiveFieldTableDto();
            contentDto.setTable(tableDto);

            var columns = new ArrayList<Map<MtbLiveLocaleDto, String>>();
            // Column headers are the literal words Title and Definition, repeated for every locale
            // rather than translated.
            columns.add(locales.getLocales().stream().collect(Collectors.toMap(Function.identity(), key -> "Title")));
            columns.add(locales.getLocales().stream().collect(Collectors.toMap(Function.identity(), key -> "Definition")));
            tableDto.setColumns(columns);

            var rows = new ArrayList<List<Map<MtbLiveLocaleDto, String>>>();
            for (var propDto : propDtos) {
                rows.add(List.of(propDto.getTitles(), propDto.getDefinitions()));
            }

            tableDto.setRows(rows);
            fieldDto.setContents(List.of(contentDto));

            fields.add(fieldDto);
        }

        fields.addAll(loadObjectExtensionFields(object.getUuid()));

        return dto;
    }

    /**
     * Asks each link provider for links on the whole model. A provider throwing a RuntimeException
     * is logged and skipped, so the other providers still contribute.
     */
    private List<MtbLiveFieldDto> loadModelExtensionFields(String modelUuid) {
        if (liveViewSnapshot == null || linkProviders.isEmpty()) {
            return List.of();
        }
        var result = new ArrayList<MtbLiveFieldDto>();
        for (var provider : linkProviders) {
            try {
                addLinkField(result, provider, provider.getModelLinks(liveViewSnapshot, modelUuid));
            } catch (RuntimeException ex) {
                Logger.getLogger(getClass().getName()).log(
                    Level.WARNING,
                    "LiveViewLinkProvider " + provider.providerId() + " failed for model: " + modelUuid,
                    ex
                );
            }
        }
        return result;
    }

    /**
     * Same as for the model, but per object, passing currentModelUuid, which buildModel has
     * already set.
     */
    private List<MtbLiveFieldDto> loadObjectExtensionFields(String objectUuid) {
        if (liveViewSnapshot == null || linkProviders.isEmpty()) {
            return List.of();
        }
        var result = new ArrayList<MtbLiveFieldDto>();
        for (var provider : linkProviders) {
            try {
                addLinkField(result, provider,
                    provider.getObjectLinks(liveViewSnapshot, currentModelUuid, objectUuid));
            } catch (RuntimeException ex) {
                Logger.getLogger(getClass().getName()).log(
                    Level.WARNING,
                    "LiveViewLinkProvider " + provider.providerId() + " failed for object: " + objectUuid,
                    ex
                );
            }
        }
        return result;
    }

    /**
     * One field per provider, holding all its links as contents. A provider returning no links
     * adds nothing, so empty fields never reach the DTO.
     */
    private void addLinkField(
        List<MtbLiveFieldDto> result,
        LiveViewLinkProvider provider,
        List<LiveViewLink> links
    ) {
        if (links.isEmpty()) {
            return;
        }
        var fieldDto = new MtbLiveFieldDto();
        fieldDto.setProvider(provider.fieldProviderId().toString());
        fieldDto.setModelTypes(List.of());
        fieldDto.setContents(links.stream().map(link -> toLinkContentDto(provider, link)).toList());
        result.add(fieldDto);
    }

    /**
     * Link title and URL are not localized by the provider, so the same text is placed under every
     * locale.
     */
    private MtbLiveFieldContentDto toLinkContentDto(LiveViewLinkProvider provider, LiveViewLink link) {
        var dto = new MtbLiveFieldContentDto();
        dto.setType("link");
        dto.setIcon(linkIconToUrl(provider, link.icon()));
        dto.setNewWindow(link.openInNewWindow());
        dto.setOpenInTop(link.openInTop());
        dto.setTitle(localizedValue(link.title()));
        dto.setUrl(localizedValue(link.url()));
        return dto;
    }

    /**
     * Resolves a link icon. Blank or null icons are returned unchanged, icon: paths are mapped by
     * iconPathToURL, and absolute paths or http(s) URLs pass through. Other names become
     * provider-relative only for icon providers; for example, my icon.png from provider p gives
     * providers/p/my+icon.png.
     */
    private String linkIconToUrl(LiveViewLinkProvider provider, String icon) {
        if (icon == null || icon.isBlank()) {
            return icon;
        }
        if (icon.startsWith("icon:")) {
            return iconPathToURL(icon);
        }
        if (icon.startsWith("/") || icon.startsWith("http://") || icon.startsWith("https://")) {
            return icon;
        }
        if (provider instanceof LiveViewIconProvider) {
            return "providers/" + provider.providerId() + "/"
                + URLEncoder.encode(icon, StandardCharsets.UTF_8);
        }
        return icon;
    }

    /**
     * Every known locale maps to the same value, which may be null.
     */
    private Map<MtbLiveLocaleDto, String> localizedValue(String value) {
        return locales.getLocales().stream()
            .collect(Collectors.toMap(Function.identity(), locale -> value));
    }

    /**
     * Builds one vertex DTO with geometry, per-locale titles, image, swimlane settings, styles,
     * label layout and decorators. The oid links the vertex to its object DTO through the symbol
     * id.
     */
    private MtbLiveVertexDto buildVertex(VertexEntity vertex) {
        var dto = new MtbLiveVertexDto();
        dto.setId(vertex.getId());
        dto.setOid(vertex.getSymbolID());
        // Vertices without a layer get -1, matching the -1 used for the no-layer entry in the
        // model's layer list.
        dto.setLid(vertex.getLayer() == null ? -1 : vertex.getLayer().getLayerType().getId());
        dto.setBounds(new MtbLiveBoundsDto(vertex.getBounds()));
        dto.setZ(vertex.getzOrder());
        // Titles are keyed by the languages that have label bounds. A blank title becomes an empty
        // string, and a title with positive bounds is wrapped to fit them.
        dto.setTitlesWithLineBreaks(vertex
            .getBoundsEntities()
            .stream()
            .collect(Collectors.toMap(b -> locales.getLocale(b.getLanguageID()), b -> {
                var title = vertex.getSymbolEntity().getTitle(b.getLanguageEntity());
                var r = b.getBounds();
                if (title == null || title.isBlank()){
                    return "";
            } else{
                    if (r != null && r.width > 0 && r.height > 0){
                        // Wrapping uses the raw title and the vertex's label font, style and size,
                        // so lines break where the label would break when measured with that font.
                        return addLineBreaks(vertex.getSymbolEntity().getRawTitle(b.getLanguageEntity()), b.getBounds(), vertex.getLabelTextFont(), vertex.getLabelTextStyle(), vertex.getLabelTextSize(), b.getLanguageEntity());
                    }
                }
                return title;
            }))
        );

        // Image names need at least one slash. A first segment starting with icon is mapped by
        // iconPathToURL; one starting with mt:image gives /api/image/ plus the last segment plus
        // .png, so mt:image/abc becomes /api/image/abc.png. Other names leave no image URL.
        Optional.ofNullable(vertex.getImageName()).ifPresent(imageName -> {
            String[] split = imageName.split("/");
            if (split.length > 1) {
                if (split[0].startsWith("icon")) {
                    dto.setImageURL(iconPathToURL(imageName));
                } else if (split[0].startsWith("mt:image")) {
                    var uuid = split[split.length - 1];
                    dto.setImageURL("/api/image/" + uuid + ".png");
                }
            }
        });

        // Stays null unless a property or the model type decides. Null and false are treated alike
        // below, and only true produces settings.
        Boolean swimlane = null;
        String textAlignment = null;
        String orientation = null;

        if (vertexPropertyMap.containsKey(vertex.getId()))
        {
            var properties = vertexPropertyMap.get(vertex.getId()).get("se.pelrabex.swimlane"); // hardcode property provider
            if (properties != null)
            {
                for (var entry : properties.entrySet()){
                    switch (entry.getKey()){
                        case "swimlane": swimlane = Boolean.parseBoolean(entry.getValue()); break; // hardcode property, also make sure provider is correct at top
                        case "swimlane.textAlignment": textAlignment = entry.getValue(); break;   // hardcode property, also make sure provider is correct at top
                        case "swimlane.orientation": orientation = entry.getValue(); break;       // hardcode property, also make sure provider is correct at top
                    }
                }
            }
        }

        // Without an explicit swimlane property, a vertex in a swimlane model is a swimlane when
        // its object type matches any swimlane setting. Orientation and alignment then take the
        // defaults AUTO and LEFT, replacing any values read from properties.
        if (swimlane == null && vertex.getModelEntity() instanceof SwimlaneModelEntity swimlaneModel) {
            swimlane = swimlaneModel.getSwimlaneSettings().stream()
                .anyMatch(s -> s.getObjectType().equals(vertex.getSymbolEntity().getObjectType()));
            orientation = "AUTO";
            textAlignment = "LEFT";
        }

        // Autoboxing goes through Boolean.valueOf and returns the cached Boolean.TRUE, so this
        // identity check holds exactly when swimlane is true.
        if (swimlane == Boolean.TRUE) {
            dto.setSwimlaneSettings(new MtbLiveSwimlaneSettingsDto(swimlane, textAlignment, orientation));
        }

        dto.setStyles(createVertexStylesDto(vertex, swimlane == Boolean.TRUE));

        // Label bounds are keyed by locale like the titles, one per bounds entry of the vertex.
        dto.setLabelBounds(vertex
            .getBoundsEntities()
            .stream()
            .collect(Collectors.toMap(b -> locales.getLocale(b.getLanguageID()), b ->  new MtbLiveBoundsDto(b.getBounds())))
        );

        // Uses the vertex font and label text color, via getFontProperties.
        dto.setFont(getFontProperties(vertex.getFont(), vertex.getLabelTextColor()));

        dto.setShowLabel(vertex.isShowLabel());
        dto.setCenterLabel(vertex.isCenterLabel());
        dto.setManualLabelColor(vertex.isManualLabelColor());
        dto.setDecorators(loadVertexDecorators(vertex));
        return dto;
    }

    /**
     * Collects decorator icons from every provider for one vertex. Null decorators and blank icon
     * names are skipped, and a missing placement defaults to TOP_RIGHT. When a provider throws
     * partway through, decorators it already yielded stay in the result, and the error is only
     * logged.
     */
    private List<MtbLiveVertexDecoratorDto> loadVertexDecorators(VertexEntity vertex) {
        if (liveViewSnapshot == null || decoratorProviders.isEmpty()) {
            return List.of();
        }
        var symbol = vertex.getSymbolEntity();
        // The vertex's properties are passed as an empty map when it has none, so providers always
        // receive a map.
        var liveViewVertex = new LiveViewVertex(
            vertex.getId(),
            symbol.getId(),
            UUID.fromString(symbol.getUuid()),
            symbol.getObjectType(),
            symbol.getAlternativeSymbol(),
            vertexPropertyMap.getOrDefault(vertex.getId(), Map.of())
        );
        var result = new ArrayList<MtbLiveVertexDecoratorDto>();
        for (var provider : decoratorProviders) {
            try {
                for (var decorator : provider.getDecorators(liveViewSnapshot, liveViewVertex)) {
                    if (decorator != null && decorator.iconName() != null
                        && !decorator.iconName().isBlank()) {
                        var placement = Optional.ofNullable(decorator.placement())
                            .map(Enum::name)
                            .orElse("TOP_RIGHT");
                        result.add(new MtbLiveVertexDecoratorDto(
                            provider.providerId(),
                            decorator.iconName(),
                            placement
                        ));
                    }
                }
            } catch (RuntimeException ex) {
                Logger.getLogger(getClass().getName()).log(
                    Level.WARNING,
                    "LiveViewVertexDecoratorProvider " + provider.providerId()
                        + " failed for vertex: " + vertex.getId(),
                    ex
                );
            }
        }
        return result;
    }

    /**
     * An HSB transform takes precedence over an RGB one. The border is set only when parsing
     * yields a color, a width or a non-empty dash array. For swimlanes, all styles are nested
     * under swimlaneStyle inside a fresh DTO.
     */
    private MtbLiveVertexStylesDto createVertexStylesDto(VertexEntity vertex, boolean swimlane) {
        var stylesDto = new MtbLiveVertexStylesDto();

        if (vertex.getTransformHue() != null) {
            stylesDto.setHsbTransform(new MtbLiveVertexHSBTransform(
                vertex.getTransformHue(),
                vertex.getTransformSat(),
                vertex.getTransformBr()));
        } else if (vertex.getTransformRGB() != null) {
            stylesDto.setRgbTransform(LiveStyles.colorToHexString(new Color(vertex.getTransformRGB())));
        }

        if (vertex.getBorder() != null && !vertex.getBorder().isBlank()) {
            var strokeDto = LiveStyles.parseStroke(vertex.getBorder());
            if (strokeDto.getColor() != null || strokeDto.getWidth() != null || (strokeDto.getDashes() != null && strokeDto.getDashes().length > 0)) {
                stylesDto.setBorderStroke(strokeDto);
            }
        }

        stylesDto.setFontColor(translateFontColor(vertex.getLabelTextColor()));

        if (swimlane) {
            var swimlaneStyles = stylesDto;
            stylesDto = new MtbLiveVertexStylesDto();
            stylesDto.setSwimlaneStyle(swimlaneStyles);
        }

        return stylesDto;
    }

    /**
     * Maps one edge. From and to are vertex ids, not object ids, so the client resolves them
     * against the vertex list.
     */
    private MtbLiveEdgeDto buildEdge(EdgeEntity edge) {
        var dto = new MtbLiveEdgeDto();
        dto.setId(edge.getId());
        dto.setEdgeType(edge.getEdgeType());
        dto.setFrom(edge.getFromVertexEntity().getId());
        dto.setTo(edge.getToVertexEntity().getId());
        dto.setLabelBounds(edge
            .getBoundsEntities()
            .stream()
            .collect(Collectors.toMap(b -> locales.getLocale(b.getLanguageID()), b ->  new MtbLiveBoundsDto(b.getBounds())))
        );
        dto.setFont(getFontProperties(edge.getFont(), edge.getLabelTextColor()));
        dto.setHideArrows(edge.isHideArrows());

        // Edges without a stroke string leave the stroke unset, so no default stroke is parsed.
        if (edge.getStroke() != null) {
            dto.setStroke(LiveStyles.parseStroke(edge.getStroke()));
        }

        dto.setControlPoints(edge.getControlPoints().stream().map(p -> new MtbLiveControlPointDto(p.x, p.y)).toList());
        dto.setRouter(edge.getRouterID());

        dto.setTitles(edge.getLanguages().stream().collect(Collectors.toMap(l -> locales.getLocale(l.getLanguageID()), EdgeLanguageEntity::getTitle)));
        dto.setRotateLabel(edge.isRotateLabel());

        return dto;
    }

    /**
     * Plain attributes are never rescaled; only TEXT object descriptions call the two-argument
     * form with true.
     */
    private MtbLiveAttributeDto buildAttribute(DescriptionEntity attribute) {
        return buildAttribute(attribute, false);
    }

    /**
     * Object-typed attributes become MtbLiveObjectAttributeDto and get the target's id, model
     * reference and symbol icon once loadObjectAttributes has resolved it. All attributes get
     * contents, raw content ids, the data type and titles per locale.
     */
    private MtbLiveAttributeDto buildAttribute(DescriptionEntity attribute, boolean rescaleTextObjectContent) {
        MtbLiveAttributeDto o;
        if (OBJECT_ATTRIBUTE_DATA_TYPE.equals(attribute.getDescriptionTypeEntity().getDataType())) {
            var objectAttributeDto = new MtbLiveObjectAttributeDto();
            // The UUID is read from the first language entry, the same way loadObjectAttributes
            // collected it, so both sides agree on the key.
            var uuid = attribute.getLanguages().iterator().next().getText();
            objectAttributeDto.setObjectUuid(UUID.fromString(uuid));

            var objectData = objectAttributeMap.get(uuid);
            if (objectData != null) {
                objectAttributeDto.setObjectId(objectData.id);
                objectAttributeDto.setModelRef(objectData.modelRef);
                objectAttributeDto.setIcon("icon:symbol/" + objectData.objectType);
            }

            o = objectAttributeDto;
        } else {
            o = new MtbLiveAttributeDto();
        }

        o.setContents(getAttributeValues(attribute, rescaleTextObjectContent));
        o.setContentIds(getAttributeContentIds(attribute, rescaleTextObjectContent));
        o.setDataType(attribute.getDescriptionTypeEntity().getDataType());
        o.setTitles(
            attribute
                .getDescriptionTypeEntity()
                .getLanguages()
                .stream()
                .collect(Collectors.toMap(l -> locales.getLocale(l.getLanguageID()), DescriptionTypeLanguageEntity::getTitle))
        );
        return o;
    }

    /**
     * Version is the stored revision plus one, so revision 0 is shown as 1. Approval details come
     * from a revision entry whose reason maps to approvedVersion, and each role becomes a sorted,
     * comma-separated list of names.
     */
    private MtbLiveWorkflowDto buildWorkflow(ChartModelEntity model) {
        var workflow = new MtbLiveWorkflowDto();

        // findAny picks an arbitrary matching entry, so with several approvals the date, user and
        // message shown all come from the same entry, though not necessarily the latest.
        var approveEntry = model
            .getRevisionLog()
            .stream()
            .filter(e -> "approvedVersion".equals(convertRevisionReason(e.getReason())))
            .findAny();

        var approvedDate = approveEntry.map(e -> LiveDataBean.zonedDateTimeStringOf(e.getTimestamp()));
        var approvedBy = approveEntry.map(e -> fullName(e.getUser()));
        var approvalMessage = approveEntry.map(RevisionLogEntity::getMessage);

        workflow.setVersion(Integer.toString(model.getRevision() + 1));
        workflow.setApprovedDate(approvedDate.orElse(""));
        workflow.setApprovedBy(approvedBy.orElse(""));
        workflow.setApprovalMessage(approvalMessage.orElse(""));

        var workflowRoles = loadWorkflowRoles();
        workflow.setMaintainers(workflowRoles.stream().filter(e -> e.getKey() == WorkflowRole.MAINTAINER).map(Map.Entry::getValue).sorted().collect(Collectors.joining(", ")));
        workflow.setReviewers(workflowRoles.stream().filter(e -> e.getKey() == WorkflowRole.REVIEWER).map(Map.Entry::getValue).sorted().collect(Collectors.joining(", ")));
        workflow.setApprovers(workflowRoles.stream().filter(e -> e.getKey() == WorkflowRole.APPROVER).map(Map.Entry::getValue).sorted().collect(Collectors.joining(", ")));
        return workflow;
    }

    /**
     * Copies id, email and names per subscriber kind. Group subscribers get no last name, and a
     * subscriber of any other kind is added with all values unset.
     */
    private List<MtbLiveSubscriberDto> buildSubscribers(ChartModelEntity model) {
        var subscribers = new ArrayList<MtbLiveSubscriberDto>();
        for (var sub : model.getSubscribers()) {
            var dto = new MtbLiveSubscriberDto();

            if (sub instanceof EmailSubscriberEntity emailSub) {
                dto.setId(emailSub.getId());
                dto.setEmail(emailSub.getEmail());
                dto.setFirstName(emailSub.getFirstName());
                dto.setLastName(emailSub.getLastName());
            } else if (sub instanceof UserSubscriberEntity userSub) {
                dto.setId(userSub.getId());
                dto.setEmail(userSub.getEmail());
                dto.setFirstName(userSub.getFirstName());
                dto.setLastName(userSub.getLastName());
            } else if (sub instanceof GroupSubscriberEntity groupSub) {
                dto.setId(groupSub.getId());
                dto.setEmail(groupSub.getEmail());
                dto.setFirstName(groupSub.getFirstName());
            }

            subscribers.add(dto);
        }

        return subscribers;
    }

    /**
     * One model-level dom-manipulator field per manipulator, using its model provider id and
     * function.
     */
    private List<MtbLiveFieldDto> buildExtensions() {
        return domManipulators.stream()
            .map(field -> buildDomManipulatorExtension(field.modelProviderId(), field.modelManipulatorFn())).toList();
    }

    /**
     * Per-object counterpart, using the vertex provider id and function. It is called once for
     * every object built.
     */
    private List<MtbLiveFieldDto> buildVertexExtensions() {
        return domManipulators.stream()
            .map(field -> buildDomManipulatorExtension(field.vertexProviderId(), field.vertexManipulatorFn())).toList();
    }

    /**
     * Wraps one manipulator function as a single dom-manipulator content.
     */
    private MtbLiveFieldDto buildDomManipulatorExtension(String providerId, String manipulatorFn) {
        var fieldDto = new MtbLiveFieldDto();
        fieldDto.setProvider(providerId);

        var contentDto = new MtbLiveFieldContentDto();
        contentDto.setType("dom-manipulator");
        contentDto.setDomManipulator(new MtbLiveFieldDomDto(manipulatorFn));

        fieldDto.setContents(List.of(contentDto));
        return fieldDto;
    }

    /**
     * Marks edges that break down into other models. For each result row of an edge of this model
     * with at least two control points, a marker is placed halfway along its first segment and
     * collects the web ids of the target models.
     */
    private Map<Long, MtbLiveEdgeBreakdownDto> loadEdgeBreakdowns(ChartModelEntity model) {
        var breakdowns = new HashMap<Long, MtbLiveEdgeBreakdownDto>();

        var rs = new JPQLResultSet(em
            .createNamedQuery("live.model.edgeBreakdowns")
            .setParameter(1, modelId)
            .setParameter(2, modelContext.getId())
            .getResultList()
        );

        while (rs.nextRow()) {
            var edgeId = rs.nextLong();
            var modelUUID = rs.nextString();
            var modelWebId = rs.nextString();
            // The web id falls back to the model UUID when blank, the same rule as actualWebId.
            var webId = (modelWebId != null && !modelWebId.isBlank()) ? modelWebId : modelUUID;

            // The row's edge is searched among the model's edges, so rows for unknown edges are
            // ignored.
            model
                .getEdgeEntities()
                .stream()
                .filter(edge -> edge.getId() == edgeId)
                .findAny()
                .ifPresent(edge -> {
                    var points = edge.getControlPoints();
                    if (points.size() > 1) {
                        var first = points.get(0);
                        var second = points.get(1);
                        // Midpoint of the first two control points. For example, points (10,30)
                        // and (30,50) give (20,40).
                        var x = first.x + (second.x - first.x) / 2;
                        var y = first.y + (second.y - first.y) / 2;

                        // The position is set only when the marker is created; later rows for the
                        // same edge only add further model web ids.
                        breakdowns
                            .computeIfAbsent(edgeId, k -> {
                                var dto = new MtbLiveEdgeBreakdownDto();
                                dto.setX(x);
                                dto.setY(y);
                                return dto;
                            })
                            .addModelWebId(webId);
                    }
                });
        }

        return breakdowns;
    }

    /**
     * Object id to the web ids of the models it breaks down to. Values are read in query column
     * order and appended, so one object can list several targets.
     */
    private void loadBreaksDownTo() {
        var rs = new JPQLResultSet(em.createNamedQuery("live.model.objectBreakdowns").setParameter(1, modelId).setParameter(2, modelContext.getId()).getResultList());
        while (rs.nextRow()) {
            var objectId = rs.nextLong();
            var modelUUID = rs.nextString();
            var modelWebId = rs.nextString();
            var webId = (modelWebId != null && !modelWebId.isBlank()) ? modelWebId : modelUUID;

            breaksDownToMap
                .computeIfAbsent(objectId, key -> new ArrayList<>())
                .add(webId);
        }
    }

    /**
     * Finds every other model in the context that places any of this model's objects. Each result
     * row is one object, model and language, and the DTO is created on the first row of each
     * model, with later rows adding titles.
     */
    private void loadUsedIn(ChartModelEntity model) {
        var rs = new NativeQuery.Longs(em,
            """
            select s.id, m.model_id, m.uuid, m.alt_id, m.short_id, m.model_type, lm.fk_language, lm.title
            from symbol s, vertex v, model m, language_model lm, model_context_entry ce
            where v.fk_symbol = s.id
            and v.fk_model = m.model_id
            and m.model_id = lm.fk_model
            and ce.fk_model = m.model_id
            and ce.fk_context = ?
            and m.model_id <> ?
            and s.id in ?
            """
        ).setParam(1, modelContext.getId()
        ).setParam(2, modelId
        ).setListParam(3, model.getVertexEntities().stream().map(VertexEntity::getSymbolID).collect(Collectors.toSet())
        ).getResultSet();
        // Columns must be read in the same order as the select list: the object id, model id,
        // UUID, alt id, short id, type, language and title.
        while (rs.nextRow()) {
            var objectId = rs.nextLong();
            // This local shadows the modelId field and holds the id of the other model.
            var modelId = rs.nextLong();
            var uuid = rs.nextString();
            var modelWebId = rs.nextString();
            var prefix = rs.nextString();
            var type = rs.nextString();
            var languageId = rs.nextLong();
            var title = rs.nextString();

            var usedInModels = usedInMap.computeIfAbsent(objectId, key -> new HashMap<>());
            if (usedInModels.containsKey(modelId)) {
                var dto = usedInModels.get(modelId);
                dto.getTitles().put(locales.getLocale(languageId), title);
            } else {
                var dto = new MtbLiveModelDto();
                dto.setId(modelId);
                dto.setUuid(UUID.fromString(uuid));
                dto.setWebId(actualWebId(uuid, modelWebId));
                dto.setPrefix(prefix);
                dto.setType(type);
                dto.getTitles().put(locales.getLocale(languageId), title);
                usedInModels.put(modelId, dto);
            }
        }
    }

    /**
     * Fills objectPropertyMap from the named query, with three levels of nesting so buildObject
     * can reach one provider's keys directly. A repeated key keeps the last value read.
     */
    private void loadObjectProperties() {
        var rs = new JPQLResultSet(em
            .createNamedQuery("live.model.objectProperties")
            .setParameter(1, modelId)
            .getResultList()
        );

        while (rs.nextRow()) {
            var objectId = rs.nextLong();
            var provider = rs.nextString();
            var key = rs.nextString();
            var value = rs.nextString();

            objectPropertyMap
                .computeIfAbsent(objectId, k1 -> new HashMap<>())
                .computeIfAbsent(provider, k2 -> new HashMap<>())
                .put(key, value);
        }
    }

    /**
     * Same nesting for vertex properties, read by buildVertex and loadVertexDecorators.
     */
    private void loadVertexProperties() {
        var rs = new JPQLResultSet(em
            .createNamedQuery("live.model.vertexProperties")
            .setParameter(1, modelId)
            .getResultList()
        );

        while (rs.nextRow()) {
            var vertexId = rs.nextLong();
            var provider = rs.nextString();
            var key = rs.nextString();
            var value = rs.nextString();

            vertexPropertyMap
                    .computeIfAbsent(vertexId, k1 -> new HashMap<>())
                    .computeIfAbsent(provider, k2 -> new HashMap<>())
                    .put(key, value);
        }
    }

    /**
     * Only the document id comes from the query; every reference is tagged with the mt.documents
     * source.
     */
    private void loadResponsibleFor() {
        var rs = new JPQLResultSet(em
            .createNamedQuery("live.model.responsibleFor")
            .setParameter(1, modelId)
            .getResultList()
        );

        while (rs.nextRow()) {
            var objectId = rs.nextLong();
            var sourceId = "mt.documents";
            var docId = rs.nextString();

            responsibleForMap
                .computeIfAbsent(objectId, k -> new HashSet<>())
                .add(new MtbDocumentIdDto(sourceId, docId));
        }
    }

    /**
     * Relations are loaded for every object placed in this model, in both directions, scoped to
     * the model context.
     */
    private void loadRelations(ChartModelEntity model) {
        var objectIds = model
            .getVertexEntities()
            .stream()
            .map(VertexEntity::getSymbolID)
            .collect(Collectors.toSet());

        loadRelations(SQL_RELATIONS_FROM, relationFromMap, objectIds);
        loadRelations(SQL_RELATIONS_TO, relationToMap, objectIds);
    }

    /**
     * Runs one relation query with the object ids and context id and groups the rows per object.
     * Rows for the same edge type and target merge into one DTO, each row adding one title per
     * language.
     */
    private void loadRelations(String sql, Map<Long, Map<String, MtbLiveRelationDto>> relationMap, Collection<Long> objectIds) {
        var rs = new NativeQuery.Longs(em,
            sql
        ).
        setListParam(1, objectIds)
        .setParam(2, modelContext.getId())
        .getResultSet();
        while (rs.nextRow()) {
            var objectId = rs.nextLong();
            var relatedObjectId = rs.nextLong();
            var objectUUID = rs.nextString();
            var objectWebId = rs.nextString();
            var objectPrefix = rs.nextString();
            var edgeType = rs.nextString();
            var targetId = rs.nextLong();
            var objectType = rs.nextString();
            var variant = rs.nextString();
            var languageId = rs.nextLong();
            var title = rs.nextString();
            var owningVertex = rs.nextBoolean();
            var modelUuid = rs.nextString();
            var modelWebId = rs.nextString();

            // Plain string concatenation, so edge type flow and target 42 give flow42.
            var uniqueKey = edgeType + targetId;

            var modelRef = actualWebId(modelUuid, modelWebId);
            var objectRef = actualWebId(objectUUID, objectWebId);

            var relation = relationMap
                .computeIfAbsent(objectId, k -> new HashMap<>())
                .computeIfAbsent(uniqueKey, k -> {
                    var dto = new MtbLiveRelationDto();
                    dto.setObjectId(relatedObjectId);
                    dto.setObjectRef(objectRef);
                    dto.setObjectPrefix(objectPrefix);
                    dto.setEdgeType(edgeType);
                    dto.setObjectType(objectType);
                    dto.setIcon("icon:symbol/" + ((variant == null) ? objectType : variant));
                    return dto;
                });

            // The first row sets the owning model. A row whose vertex is the owner overrides it,
            // so the owner's model wins whichever order rows arrive in.
            if (relation.getOwningModelRef() == null || owningVertex) {
                relation.setOwningModelRef(modelRef);
            }

            // One title per language row, so the relation ends up with every title of the related
            // object.
            relation.addTitle(locales.getLocale(languageId), title);
        }
    }

    /**
     * Resolves every object-typed attribute of the model and its objects to the object it points
     * at. It collects the referenced UUIDs and then looks them up across all models in the
     * context.
     */
    private void loadObjectAttributes(ChartModelEntity model) {
        var objectUuids = Stream.concat(
            model.getAttributes().stream(),
            model
                .getVertexEntities()
                .stream()
                .map(VertexEntity::getSymbolEntity)
                .flatMap(s -> s.getAttributes().stream()))
            .filter(attr -> attr.getDescriptionTypeEntity().getDataType().equals(OBJECT_ATTRIBUTE_DATA_TYPE))
            .map(attr -> attr.getLanguages().iterator().next().getText())
            .collect(Collectors.toSet())
        ;

        var rs = new NativeQuery.Strings(em,
            """
            select s.uuid, s.id, s.discriminator, v.do_owner, m.uuid, m.alt_id
            from symbol s, vertex v, model m, model_context_entry ce
            where v.fk_symbol = s.id
            and v.fk_model = m.model_id
            and ce.fk_model = m.model_id
            and ce.fk_context = ?
            and s.uuid in ?
        """).setParam(1, modelContext.getId()
        ).setListParam(2, objectUuids
        ).getResultSet();
        // One row per placement of a referenced object, so the same UUID can appear once for each
        // model that shows it.
        while (rs.nextRow()) {
            var uuid = rs.nextString();
            var id = rs.nextLong();
            var objectType = rs.nextString();
            var owningVertex = rs.nextBoolean();
            var modelUuid = rs.nextString();
            var modelWebId = rs.nextString();

            var modelRef = actualWebId(modelUuid, modelWebId);

            // The first row for a UUID fixes the id and type; only modelRef may change afterwards.
            var objectData = objectAttributeMap.computeIfAbsent(uuid, k -> new ObjectAttributeData(id, modelRef, objectType));

            // As for relations, a row from the owning vertex replaces the model reference taken
            // from the first row.
            if (objectData.modelRef == null || owningVertex) {
                objectData.modelRef = modelRef;
            }
        }
    }

    /**
     * Parses the stored XML of each info entity into the parent flag, localized definitions and an
     * optional example table. A parse or read error is rethrown unchecked and ends the whole
     * build.
     */
    private void loadInfoEntities(ChartModelEntity model) {
        var rs = new JPQLResultSet(em
            .createNamedQuery("live.model.infoEntities")
            .setParameter(1, model.getId())
            .getResultList()
        );

        while (rs.nextRow()) {
            var objectId = rs.nextLong();
            var xml = rs.nextString();
            // Recorded before parsing, so an object counts as having data even if its XML yields
            // nothing.
            infoEntityObjectIds.add(objectId);

            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // no external entities or DTDs
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                dbf.setXIncludeAware(false);
                dbf.setExpandEntityReferences(false);
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document doc = db.parse(new InputSource(new StringReader(xml)));

                // Every field-value element is scanned. A later parentEntity or definition value
                // overwrites an earlier one.
                NodeList nodeList = doc.getElementsByTagName("field-value");
                String defaultDefinition = null;
                for(int i = 0; i < nodeList.getLength(); i++) {
                    Element field = (Element)nodeList.item(i);
                    if ("parentEntity".equals(field.getAttribute("name"))) {
                        var parent = Boolean.parseBoolean(field.getAttribute("value"));
                        infoEntityParentMap.put(objectId, parent);
                    }

                    if ("definition".equals(field.getAttribute("name"))) {
                        defaultDefinition = field.getAttribute("value");
                    }
                }

                // Localized definitions are read only when the first info-entity element has
                // language-support set to true. Languages unknown to this context are dropped, and
                // a malformed lang attribute throws from UUID.fromString.
                nodeList = doc.getElementsByTagName("info-entity");
                var infoEntityDefinitions = infoEntityDefinitionsMap.computeIfAbsent(objectId, key -> new HashMap<>());
                if (nodeList.getLength() > 0) {
                    Element infoEntity = (Element) nodeList.item(0);
                    if (infoEntity.hasAttribute("language-support") && "true".equals(infoEntity.getAttribute("language-support"))) {
                        nodeList = doc.getElementsByTagName("definition");
                        for(int i = 0; i < nodeList.getLength(); i++) {
                            Element definition = (Element)nodeList.item(i);
                            var langUuid = UUID.fromString(definition.getAttribute("lang"));
                            var value = definition.getAttribute("value");

                            if (locales.getLocale(langUuid) != null) {
                                infoEntityDefinitions.put(locales.getLocale(langUuid), value);
                            }
                        }
                    }
                }

                // Locales still missing a definition get the default one. For example, with three
                // locales and only one localized definition, the other two receive the default
                // text.
                if (infoEntityDefinitions.size() < locales.getLocales().size() && defaultDefinition != null) {
                    for (var locale : locales.getLocales()) {
                        if (!infoEntityDefinitions.containsKey(locale)) {
                            infoEntityDefinitions.put(locale, defaultDefinition);
                        }
                    }
                }

                // Only the first table-example element is used. Columns of type property become
                // per-locale header maps, and each row becomes a list of cell maps.
                var tableExamples = doc.getElementsByTagName("table-example");
                if (tableExamples.getLength() > 0) {
                    var tableElement = (Element) tableExamples.item(0);
                    var fieldDto = infoTableExampleMap.computeIfAbsent(objectId, key -> new MtbLiveFieldDto());
                    fieldDto.setProvider("info-modeling-table-example");
                    fieldDto.setModelTypes(List.of("INFORMATION_MODEL"));

                    var contentDto = new MtbLiveFieldContentDto();
                    contentDto.setType("table");
                    fieldDto.getContents().add(contentDto);

                    var tableDto = new MtbLiveFieldTableDto();
                    contentDto.setTable(tableDto);

                    var columns = new ArrayList<Map<MtbLiveLocaleDto, String>>();
                    var rows = new ArrayList<List<Map<MtbLiveLocaleDto, String>>>();

                    // Non-property columns are skipped for headers but not for row values, so the
                    // cell lists are not filtered the same way as the columns.
                    nodeList = tableElement.getElementsByTagName("column");
                    for(int i = 0; i < nodeList.getLength(); i++) {
                        Element columnElement = (Element)nodeList.item(i);
                        if ("property".equals(columnElement.getAttribute("type"))) {
                            var column = new HashMap<MtbLiveLocaleDto, String>();

                            var titlesNodeList = columnElement.getElementsByTagName("column-title");
                            for (int j = 0; j < titlesNodeList.getLength(); j++) {
                                var titleElement = (Element) titlesNodeList.item(j);
                                var titleUUID = UUID.fromString(titleElement.getAttribute("lang"));
                                if (locales.getLocale(titleUUID) != null) {
                                    column.put(locales.getLocale(titleUUID), titleElement.getAttribute("value"));
                                }
                            }

                            columns.add(column);
                        }
                    }

                    nodeList = tableElement.getElementsByTagName("row");
                    for(int i = 0; i < nodeList.getLength(); i++) {
                        var rowElement = (Element) nodeList.item(i);
                        // Cells are collected by their index attribute in a TreeMap, so they come
                        // out in index order. For example, values with index 2, 0 and 1 end up in
                        // the order 0, 1, 2.
                        var rowMap = new TreeMap<Integer, Map<MtbLiveLocaleDto, String>>();

                        var valueNodeList = rowElement.getElementsByTagName("value");
                        for (int j = 0; j < valueNodeList.getLength(); j++) {
                            var valueElement = (Element) valueNodeList.item(j);
                            var index = Integer.parseInt(valueElement.getAttribute("index"));
                            var titleUUID = UUID.fromString(valueElement.getAttribute("lang"));
                            var value = valueElement.getAttribute("value");

                            if (locales.getLocale(titleUUID) != null) {
                                rowMap
                                    .computeIfAbsent(index, key -> new HashMap<>())
                                    .put(locales.getLocale(titleUUID), value);
                            }
                        }

                        rows.add(new ArrayList<>(rowMap.values()));
                    }

                    tableDto.setColumns(columns);
                    tableDto.setRows(rows);
                }
            } catch (ParserConfigurationException | IOException | SAXException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Each row is one property of an info entity. Its XML supplies titles, definitions and the
     * primaryKey flag, and unknown languages are skipped.
     */
    private void loadInfoProperties(ChartModelEntity model) {
        var rs = new JPQLResultSet(em
            .createNamedQuery("live.model.infoProperties")
            .setParameter(1, model.getId())
            .getResultList()
        );

        while (rs.nextRow()) {
            var objectId = rs.nextLong();
            var xml = rs.nextString();

            // The DTO is added to the map before parsing, so its place in the list follows row
            // order.
            var dto = new MtbLiveInfoPropertyDto();
            infoPropertiesMap.computeIfAbsent(objectId, key -> new ArrayList<>()).add(dto);

            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // no external entities or DTDs
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                dbf.setXIncludeAware(false);
                dbf.setExpandEntityReferences(false);
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document doc = db.parse(new InputSource(new StringReader(xml)));

                NodeList nodeList = doc.getElementsByTagName("title");
                for(int i = 0; i < nodeList.getLength(); i++) {
                    Element title = (Element)nodeList.item(i);
                    var lang = UUID.fromString(title.getAttribute("lang"));
                    var locale = locales.getLocale(lang);
                    if (locale != null) {
                        dto.getTitles().put(locale, title.getAttribute("value"));
                    }
                }

                nodeList = doc.getElementsByTagName("definition");
                for (int i = 0; i < nodeList.getLength(); i++) {
                    Element definition = (Element) nodeList.item(i);
                    var lang = UUID.fromString(definition.getAttribute("lang"));
                    var locale = locales.getLocale(lang);
                    if (locale != null) {
                        dto.getDefinitions().put(locale, definition.getAttribute("value"));
                    }
                }

                nodeList = doc.getElementsByTagName("field-value");
                for (int i = 0; i < nodeList.getLength(); i++) {
                    Element field = (Element)nodeList.item(i);
                    if ("primaryKey".equals(field.getAttribute("name"))) {
                        dto.setPrimaryKey(Boolean.parseBoolean(field.getAttribute("value")));
                    }
                }
            } catch (ParserConfigurationException | IOException | SAXException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Only in information models, every INFO_ENTITY object without an info-entity row gets one
     * default primary-key property titled with its own title plus id. For example, Customer gives
     * Customer id in each of its languages.
     */
    private void loadNewInfoEntityPrimaryKeys(ChartModelEntity model) {
        if ("INFORMATION_MODEL".equals(model.getModelType())) {
            for (var symbol : model.getVertexEntities().stream().map(VertexEntity::getSymbolEntity).distinct().toList()) {
                if ("INFO_ENTITY".equals(symbol.getObjectType()) && !infoEntityObjectIds.contains(symbol.getId())) {
                    // objects without data do not have any primary keys, create default entry
                    var objectId = symbol.getId();

                    var dto = new MtbLiveInfoPropertyDto();
                    infoPropertiesMap.computeIfAbsent(objectId, key -> new ArrayList<>()).add(dto);

                    dto.setPrimaryKey(true);
                    symbol.getLanguages().forEach(language -> dto.getTitles().put(locales.getLocale(language.getLanguageID()), symbol.getTitle(language.getLanguageEntity()) + " id"));
                }
            }
        }
    }

    /**
     * A blank or null web id falls back to the UUID. For example, (u, "") returns u and (u, "M-1")
     * returns M-1.
     */
    private String actualWebId(String uuid, String webId) {
        return (webId != null && !webId.isBlank()) ? webId : uuid;
    }

    private String fullName(UserEntity user) {
        return fullName(user.getFirstName(), user.getLastName());
    }

    /**
     * The last name is appended after a space only when it is not blank, so ("Ann", " ") gives
     * Ann.
     */
    private String fullName(String firstName, String lastName) {
        var name = firstName;
        if (!lastName.isBlank()) {
            name += " " + lastName;
        }

        return name;
    }

    /**
     * Union of everything drawn: vertex bounds, label bounds with non-blank titles, and edge
     * control points and labels. Edges routed by swimlane.router are skipped entirely, along with
     * their labels. With nothing to measure, the sentinels are reset and the result is an empty
     * rectangle at the origin.
     */
    @SuppressFBWarnings("FE_FLOATING_POINT_EQUALITY")
    private Rectangle modelBounds(ChartModelEntity model) {
        var minX = Double.MAX_VALUE;
        var minY = Double.MAX_VALUE;
        var maxX = Double.MIN_VALUE;
        var maxY = Double.MIN_VALUE;
        for (var vertex : model.getVertexEntities()) {
            var bounds = vertex.getBounds();
            minX = Math.min(minX, bounds.getX());
            minY = Math.min(minY, bounds.getY());
            maxX = Math.max(maxX, bounds.getX() + bounds.getWidth());
            maxY = Math.max(maxY, bounds.getY() + bounds.getHeight());

            // Label bounds count only when the title in that language is non-blank, matching how
            // buildVertex outputs an empty title for them.
            for (var titleBounds : vertex.getBoundsEntities()) {
                var title = vertex.getSymbolEntity().getTitle(titleBounds.getLanguageEntity());
                if (title == null || title.isBlank()) {
                    continue;
                }

                bounds = titleBounds.getBounds();
                minX = Math.min(minX, bounds.getX());
                minY = Math.min(minY, bounds.getY());
                maxX = Math.max(maxX, bounds.getX() + bounds.getWidth());
                maxY = Math.max(maxY, bounds.getY() + bounds.getHeight());
            }
        }

        for (var edge : model.getEdgeEntities()) {
            var points = edge.getControlPoints();
            if (points == null || points.isEmpty() || "swimlane.router".equals(edge.getRouterID())) {
                continue;
            }

            for (var p : points) {
                minX = Math.min(minX, p.getX());
                minY = Math.min(minY, p.getY());
                maxX = Math.max(maxX, p.getX());
                maxY = Math.max(maxY, p.getY());
            }

            for (var titleBounds : edge.getBoundsEntities()) {
                var title = edge.getTitle(titleBounds.getLanguageEntity());
                if (title == null || title.isBlank()) {
                    continue;
                }

                var bounds = titleBounds.getBounds();
                minX = Math.min(minX, bounds.getX());
                minY = Math.min(minY, bounds.getY());
                maxX = Math.max(maxX, bounds.getX() + bounds.getWidth());
                maxY = Math.max(maxY, bounds.getY() + bounds.getHeight());
            }
        }

        minX = (minX == Double.MAX_VALUE) ? 0 : minX;
        minY = (minY == Double.MAX_VALUE) ? 0 : minY;
        maxX = (maxX == Double.MIN_VALUE) ? 0 : maxX;
        maxY = (maxY == Double.MIN_VALUE) ? 0 : maxY;

        // Coordinates are truncated to int, so fractional extents are cut off rather than rounded.
        return new Rectangle((int) minX, (int) minY, (int) (maxX - minX), (int) (maxY - minY));
    }

    /**
     * Maps revision reasons onto three workflow labels. Only LOCKED_MODEL_BY_USER counts as an
     * approval, and every reason not listed becomes workflowStateChanged.
     */
    private String convertRevisionReason(RevisionLogType reason) {
        return switch (reason) {
            case LOCKED_MODEL_BY_USER -> "approvedVersion";
            case NEW_MODEL_BY_USER, NEW_MODEL_CONTAINS_SYMBOL, NEW_MODEL_SYMBOL_RENAMED -> "newVersion";
            default -> "workflowStateChanged";
        };
    }

    /**
     * Each row holds the role value and the user's first and last names.
     */
    private List<Map.Entry<WorkflowRole, String>> loadWorkflowRoles() {
        var result = new ArrayList<Map.Entry<WorkflowRole, String>>();
        var rs = new JPQLResultSet(em
            .createNamedQuery("live.model.maintainers")
            .setParameter(1, modelId)
            .getResultList()
        );
        while (rs.nextRow()) {
            // Java evaluates arguments left to right, so the three nextString calls read role,
            // first name and last name in column order.
            result.add(new AbstractMap.SimpleEntry<>(WorkflowRole.fromValue(rs.nextString()), fullName(rs.nextString(), rs.nextString())));
        }

        return result;
    }

    /**
     * The size is reduced by half a point. For example, a 12 pt font is reported as 11.5.
     */
    private MtbLiveFontPropertiesDto getFontProperties(Font font, int color) {
        var fontSize = font.getSize2D() - 0.5f;
        return new MtbLiveFontPropertiesDto(font.getName(), fontSize, translateFontStyle(font), translateFontColor(color));
    }

    /**
     * Color(int) ignores the alpha byte, so 0xFF3366 and 0x80FF3366 both give #ff3366.
     */
    private String translateFontColor(int colorValue) {
        var color = new Color(colorValue);
        return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
    }

    /**
     * Covers the four AWT style combinations; any other style value throws IllegalStateException.
     */
    private String translateFontStyle(Font font) {
        return switch (font.getStyle()) {
            case Font.PLAIN -> "plain";
            case Font.BOLD -> "bold";
            case Font.ITALIC -> "italic";
            case Font.BOLD | Font.ITALIC -> "bold-italic";
            default -> throw new IllegalStateException("Unexpected value: " + font.getStyle());
        };
    }

    /**
     * The size comes from the digits of the first path segment, and the whole icon path, prefix
     * included, is appended. For example, icon:h64/name gives /api/icons/64/icon:h64/name. Paths
     * without exactly two segments or without digits throw IllegalArgumentException.
     */
    private String iconPathToURL(String iconPath) {
        if (!iconPath.startsWith("icon:"))
            throw new IllegalArgumentException("Invalid icon format: " + iconPath);

        String path = iconPath.substring(5);
        String[] parts = path.split("/");

        if (parts.length != 2)
            throw new IllegalArgumentException("Invalid icon format: " + iconPath);

        String sizePart = parts[0].replaceAll("\\D+", ""); // get digit only as 64 from h64
        if (sizePart.isEmpty())
            throw new IllegalArgumentException("Invalid icon format: " + iconPath);

        return "/api/icons/" + sizePart + "/" + iconPath;
    }

    /**
     * Wraps a label to fit its bounds by measuring with the given font and joining TextPainter's
     * lines with newlines. Null or blank text and empty bounds return the text unchanged, as does
     * any layout failure.
     */
    public static String addLineBreaks(String text, Rectangle bounds, String fontName, int fontStyle, int fontSize, LanguageEntity language) {
        if (text == null || text.isBlank() || bounds == null || bounds.width <= 0 || bounds.height <= 0) {
            return text;
        }

        // The font is built from the vertex's name, style and size, so the measured widths follow
        // the label's real font.
        Font font = new Font(fontName, fontStyle, fontSize);
        // Create a temporary 1x1 graphics context for measuring
        BufferedImage bufferedImage = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics2D = bufferedImage.createGraphics();
        graphics2D.setFont(font);

        if (language != null &&
                language.getHyphenationDictionary() != null && !language.getHyphenationDictionary().isBlank()) {
            Logger.getLogger(LiveModelBuilder.class.getName()).log(Level.INFO,
                    "Hyphenation dictionary configured but not yet supported; falling back without hyphenation.");
        }

        List<String> lines = null;
        try {
            lines = TextPainter.layoutText(graphics2D, bounds, text, null, true);
        } catch (Exception e) {
            // If layout fails for any reason, log it and fall back to the original text.
            Logger.getLogger(LiveModelBuilder.class.getName()).log(Level.WARNING,
                    "Failed to add line breaks to label text.");
        } finally {
            graphics2D.dispose();
        }

        // Lines are joined with a line feed, and a failed layout leaves lines null so the original
        // text is returned.
        return (lines == null) ? text : String.join("\n", lines);
    }

    /**
     * Outgoing relations: edges from a vertex of one of our objects (v1) to another vertex (v2),
     * across all models in the context, with one row per language of the target symbol. The 14
     * columns match the reads in loadRelations.
     */
    private static final String SQL_RELATIONS_FROM = """
            select v1.fk_symbol, s.id, s.uuid, s.alt_id, s.short_id, e.edge_type, v2.fk_symbol, s.discriminator,
                s.alt_symbol, ls.fk_language, ls.title, v2.do_owner, m.uuid, m.alt_id
            from symbol s, edge e, language_symbol ls, vertex v1, vertex v2,
                 model m, model_context_entry ce
            where v1.fk_symbol in ?
              and v2.fk_symbol = s.id
              and v1.fk_model = m.model_id
              and e.from_vertex = v1.id
              and e.to_vertex = v2.id
              and ce.fk_model = m.model_id
              and ce.fk_context = ?
              and ls.fk_symbol = s.id
            """;

    /**
     * Incoming relations: the same columns, but the edge runs from v2 to v1, so s is the source
     * symbol.
     */
    private static final String SQL_RELATIONS_TO = """
            select v1.fk_symbol, s.id, s.uuid, s.alt_id, s.short_id, e.edge_type, v2.fk_symbol,
                s.discriminator, s.alt_symbol, ls.fk_language, ls.title, v2.do_owner, m.uuid, m.alt_id
            from symbol s, edge e, language_symbol ls, vertex v1, vertex v2,
                 model m, model_context_entry ce
            where v1.fk_symbol in ?
              and v2.fk_symbol = s.id
              and v1.fk_model = m.model_id
              and e.from_vertex = v2.id
              and e.to_vertex = v1.id
              and ce.fk_model = m.model_id
              and ce.fk_context = ?
              and ls.fk_symbol = s.id
            """;

    private static final String SQL_OBJECT_ATTRIBUTES = """
        select s.uuid, s.id, s.discriminator, v.do_owner, m.uuid, m.alt_id
        from symbol s, vertex v, model m, model_context_entry ce
        where v.fk_symbol = s.id
        and v.fk_model = m.model_id
        and ce.fk_model = m.model_id
        and ce.fk_context = ?
        and s.uuid in ?
        """;

    private static final String SQL_USED_IN = """
        select s.id, m.model_id, m.uuid, m.alt_id, m.short_id, m.model_type, lm.fk_language, lm.title
        from symbol s, vertex v, model m, language_model lm, model_context_entry ce
        where v.fk_symbol = s.id
        and v.fk_model = m.model_id
        and m.model_id = lm.fk_model
        and ce.fk_model = m.model_id
        and ce.fk_context = ?
        and m.model_id <> ?
        and s.id in ?
        """;

    /**
     * Captures the pixel value of each font-size declaration that ends in px and a semicolon.
     */
    private final Pattern FONT_SIZE_PATTERN = Pattern.compile("font-size:\\s*(\\d+)px;");
    /**
     * Case-insensitive. It matches a paragraph style with a text-align declaration and splits it
     * after that declaration, so a margin can be inserted at that point.
     */
    private final Pattern PARAGRAPH_PATTERN = Pattern
        .compile("(?i)(<p\\s+style=\"[^\"]*text-align:\\s*[^;\"]+;)([^\"]*\")");

    /**
     * Enlarges inline font sizes by 30 percent and adds margin: 3px after each paragraph's
     * text-align. Any exception is logged and the text as it stood is returned, which can already
     * include the font change.
     */
    private String rescaleTextObjectContent(String text) {
        if (text == null || text.isBlank()) {
            return text;
        }

        try {
            var m = FONT_SIZE_PATTERN.matcher(text);
            var sb = new StringBuilder();

            while (m.find()) {
                var originalFontSize = m.group(1);
                var size = Integer.parseInt(originalFontSize);
                // Increase font size by 30%
                final double FONT_RESCALE_FACTOR = 1.3;
                // Rounded to the nearest pixel. For example, 12px becomes round(15.6) = 16px, and
                // 10px becomes 13px.
                var newSize = (int) Math.round(size * FONT_RESCALE_FACTOR);
                var replacement = "font-size: " + newSize + "px;";

                // quoteReplacement stops any $ or backslash in the replacement from being read as
                // group references.
                m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(replacement));
            }

            m.appendTail(sb);
            text = sb.toString();

            m = PARAGRAPH_PATTERN.matcher(text);
            sb = new StringBuilder();

            while (m.find()) {
                var replacement = m.group(1) + " margin: 3px;" + m.group(2);
                m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(replacement));
            }

            m.appendTail(sb);

            return sb.toString();
        } catch (Exception e) {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, "Can't rescale text object content", e);
            return text;
        }
    }

    /**
     * Content per locale, formatted by the attribute formatter with the search space, type UUID
     * and language UUID. Rich text of TEXT objects is rescaled after formatting.
     */
    private Map<MtbLiveLocaleDto, String> getAttributeValues(DescriptionEntity attribute, boolean rescaleTextObjectContent) {
        return attribute.getLanguages()
                .stream()
                .collect(Collectors.toMap(
                        l -> locales.getLocale(l.getLanguageID()),
                        content -> {
                            var text = attributeFormatter.getStringValue(
                                    searchSpace,
                                    UUID.fromString(attribute.getDescriptionTypeEntity().getUuid()),
                                    UUID.fromString(content.getLanguageEntity().getUuid()),
                                    content.getText()
                            );
                            return rescaleTextObjectContent ? rescaleTextObjectContent(text) : text;
                        }
                ));
    }

    /**
     * The raw stored text per locale, without formatting, but rescaled the same way as the values.
     */
    private Map<MtbLiveLocaleDto, String> getAttributeContentIds(DescriptionEntity attribute, boolean rescaleTextObjectContent) {
        return attribute.getLanguages()
                .stream()
                .collect(
                        Collectors.toMap(
                                l -> locales.getLocale(l.getLanguageID()),
                                content -> rescaleTextObjectContent ? rescaleTextObjectContent(content.getText()) : content.getText()
                        )
                );
    }
}
