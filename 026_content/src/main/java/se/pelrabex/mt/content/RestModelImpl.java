/*
 * Wraps one model's JSON record and answers questions about it for REST callers. The constructor
 * parses vertices and edges once into id-keyed maps, and child vertices and edges are given this
 * model so they can find each other through vertex(id) and edge(id). Other getters read the JSON
 * on each call through the inherited stringValue, objectValue and listValue helpers. getBounds
 * computes the union rectangle of shapes, labels and edge points once and caches it. Custom data
 * is filled lazily from plugin data through the data providers, using the wrapped form from
 * wrap(), which render also uses.
 */
package se.pelrabex.mt.content;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.OutputStream;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import se.pelrabex.extensions.content.RestAttribute;
import se.pelrabex.extensions.content.RestDocument;
import se.pelrabex.extensions.content.RestEdge;
import se.pelrabex.extensions.content.RestGroup;
import se.pelrabex.extensions.content.RestModel;
import se.pelrabex.extensions.content.RestObject;
import se.pelrabex.extensions.content.RestRevisionEntry;
import se.pelrabex.extensions.content.RestSubscriber;
import se.pelrabex.extensions.content.RestUser;
import se.pelrabex.extensions.content.RestVertex;
import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.imageexport.ModelImageExporter;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.mt.content.wrap.WrapServices;
import se.pelrabex.mt.content.wrap.WrappedModel;
import se.pelrabex.mt.content.wrap.WrappedSwimlaneModel;
import se.pelrabex.mt.rest.JsonData;
import se.pelrabex.mt.rest.RestLocale;

public class RestModelImpl extends AbstractRestData implements RestModel {

    private static final Logger LOG = Logger.getLogger(RestModelImpl.class.getName());

    /**
     * Vertex wrappers keyed by the numeric ids parsed from the JSON keys. They are filled only in
     * the constructor and read by getVertices, vertex(id) and getBounds.
     */
    private final Map<Long, RestVertex> vertices = new HashMap<>();

    private final Map<Long, RestEdge> edges = new HashMap<>();

    /**
     * Cached result of getBounds. Only getBounds assigns it, so the first computed rectangle is
     * returned on every later call.
     */
    private Rectangle bounds;

    // custom data section
    private final Map<String, Object> customData = new HashMap<>();

    /**
     * True once plugin data has been loaded or setCustomData has been called. Either one stops
     * loadPluginData from running the providers.
     */
    private volatile boolean pluginDataLoaded = false;

    /**
     * Guards customData and pluginDataLoaded, so that provider loading and explicit puts do not
     * interleave.
     */
    private final Object PLUGIN_DATA_LOCK = new Object();

    /**
     * A missing "vertices" or "edges" section leaves its map empty. Each key is parsed with
     * Long.parseLong, so a non-numeric key throws NumberFormatException and the model is not
     * built.
     */
    RestModelImpl(final RestContextImpl context, final JsonData data, final boolean loadedDocuments) {
        super(context, data, loadedDocuments);

        // load vertices and edges
        JsonData vertexData = data.object("vertices");
        if (vertexData != null) {
            for (Object key : vertexData.keySet()) {
                final String keyString = key.toString();
                vertices.put(Long.parseLong(keyString), new RestVertexImpl(this, vertexData.object(keyString)));
            }
        }

        final JsonData edgeData = data.object("edges");
        if (edgeData != null) {
            for (Object key : edgeData.keySet()) {
                final String keyString = key.toString();
                edges.put(Long.parseLong(keyString), new RestEdgeImpl(this, edgeData.object(keyString)));
            }
        }
    }

    @Override
    public long getId() {
        return longValue("id");
    }

    @Override
    public String getUUID() {
        return stringValue("uuid");
    }

    @Override
    public String getModelType() {
        return stringValue("modelType");
    }

    @Override
    public String getPrefix() {
        return stringValue("prefix");
    }

    @Override
    public String getWebId() {
        return stringValue("webId");
    }

    @Override
    public int getRevision() {
        return intValue("revision");
    }

    @Override
    public Integer getParentRevision() {
        return intValue("parentRevision");
    }

    @Override
    public boolean isRevisionLocked() {
        return booleanValue("revisionLocked");
    }

    @Override
    public String getWorkflowState() {
        return stringValue("workflowState");
    }

    @Override
    public String getTitle(final RestLocale locale) {
        return objectValue("title").getString(locale);
    }

    /**
     * Runs the one-time provider load before the read, so the first lookup can be slow and can
     * call every data provider.
     */
    @Override
    public Object getCustomData(final String key) {
        loadPluginData();
        synchronized (PLUGIN_DATA_LOCK) {
            return customData.get(key);
        }
    }

    /**
     * Marking the data as loaded means a value set before the first getCustomData call stops the
     * providers from ever filling customData for this instance.
     */
    @Override
    public void setCustomData(final String key, final Object value) {
        synchronized (PLUGIN_DATA_LOCK) {
            pluginDataLoaded = true;
            customData.put(key, value);
        }
    }

    @Override
    public List<RestDocument> getDocuments() {
        return documentList("documents", context()::document);
    }

    public List<Document.DocumentID> getDocumentIDs() {
        return documentIDList("documents");
    }

    @Override
    public List<RestObject> getObjects() {
        return entityList("objects", RestObject.class, context()::object);
    }

    /**
     * Returns a fresh copy on every call, in HashMap order rather than JSON order, so callers may
     * change the list freely.
     */
    @Override
    public List<RestVertex> getVertices() {
        return new ArrayList<>(vertices.values());
    }

    @Override
    public List<RestEdge> getEdges() {
        return new ArrayList<>(edges.values());
    }

    @Override
    public String toString() {
        return "RestModel[id:" + getId() + ", uuid:" + getUUID() + "]";
    }

    /**
     * Walks attributes, then the attribute id as a string key, then "raw", then the localised
     * string. For attribute id 42 it reads attributes["42"]["raw"]. A missing level at any step
     * gives an empty Optional.
     */
    @Override
    public Optional<String> getAttributeValue(final RestAttribute attribute, final RestLocale locale) {
        return Optional.ofNullable(objectValue("attributes"))
                .map(attributes -> attributes.object("" + attribute.getId()))
                .map(attributesMap -> attributesMap.object("raw"))
                .map(attributeData -> attributeData.getString(locale));
    }

    /**
     * Attribute ids unknown to the context are skipped, and so are entries without a "raw" object,
     * so a listed attribute with no value is left out of the result.
     */
    @Override
    public Map<RestAttribute, String> getAttributeValues(RestLocale locale) {
        final Map<RestAttribute, String> result = new HashMap<>();
        final JsonData attributes = objectValue("attributes");
        if (attributes != null) {
            final Set<String> keys = attributes.keySet();
            keys.forEach(key -> {
                final RestAttribute attribute = context().attribute(Long.parseLong(key));
                if (attribute != null) {
                    final JsonData raw = attributes.object(key).object("raw");
                    if (raw != null) {
                        result.put(attribute, raw.getString(locale));
                    }
                }
            });
        }
        return result;
    }

    /**
     * Only ids that the context can resolve to an attribute are added. Values are not read.
     */
    @Override
    public Set<RestAttribute> getAttributes() {
        final Set<RestAttribute> restAttributes = new HashSet<>();
        final JsonData attributes = objectValue("attributes");
        if (attributes != null) {
            final Set<String> keys = attributes.keySet();
            keys.forEach(key -> {
                final RestAttribute restAttribute = context().attribute(Long.parseLong(key));
                if (restAttribute != null) {
                    restAttributes.add(restAttribute);
                }
            });
        }
        return restAttributes;
    }

    @Override
    public void render(final ModelImageExporter exporter, final OutputStream output, final RestLocale locale,
            final Map<String, Object> properties) throws IOException {
        // The exporter gets a freshly wrapped model and the language matching the requested
        // locale.
        exporter.write(wrap(), context().getWrapServices().getLanguage(locale), output, properties);
    }

    @Override
    public List<RestRevisionEntry> getRevisionLog() {
        // With no "revisionLog", the shared immutable empty list is returned, so callers must not
        // add to it.
        final List<JsonData> items = listValue("revisionLog");
        if (items != null) {
            return items.stream()
                    .map((i) -> (new RestRevisionEntryImpl(context(), i)))
                    .collect(Collectors.toList());
        }
        return Collections.EMPTY_LIST;
    }

    @Override
    public List<RestUser> getMaintainers() {
        // The three role getters differ only in the role string matched in workflowRoles.
        return getWorkflowRoles("MAINTAINER");
    }

    @Override
    public List<RestUser> getReviewers() {
        return getWorkflowRoles("REVIEWER");
    }

    @Override
    public List<RestUser> getApprovers() {
        return getWorkflowRoles("APPROVER");
    }

    @Override
    public List<RestSubscriber> getSubscribers() {
        final List<JsonData> items = listValue("subscribers");
        if (items != null) {
            return items.stream()
                    .map((i) -> (new RestSubscriberImpl(context(), i)))
                    .collect(Collectors.toList());
        }
        return Collections.EMPTY_LIST;
    }

    /**
     * Each vertex adds its shape and, for every current store language, its label box. A label
     * counts only when the object title in that language is non-blank, and a null title is logged
     * and skipped. Edges add their points and a label box per language. For example, a single
     * vertex at (10,20) sized 100x50 with blank titles yields (10,20,100,50).
     */
    @Override
    public Rectangle getBounds() {
        if (bounds == null) {
            bounds = new Rectangle();

            // The min and max sentinels start at opposite extremes, so the first coordinate seen
            // replaces both.
            double minX = Double.MAX_VALUE;
            double minY = Double.MAX_VALUE;
            double maxX = -Double.MAX_VALUE;
            double maxY = -Double.MAX_VALUE;

            for (RestVertex vertex : getVertices()) {

                // vertex bounds
                Rectangle bounds = vertex.getBounds();
                // The local variable bounds here shadows the field. The field is filled only once,
                // by setBounds after both loops.
                minX = Math.min(minX, bounds.getX());
                minY = Math.min(minY, bounds.getY());
                maxX = Math.max(maxX, (bounds.getX() + bounds.getWidth()));
                maxY = Math.max(maxY, (bounds.getY() + bounds.getHeight()));

                // label bounds for each available language
                for (MTLanguage lang : context().getStore().getCurrentLanguages()) {
                    final RestLocale langCode = context().getWrapServices().getLocale(lang);
                    final String vt = vertex.getObject().getTitle(langCode);
                    if (vt == null) {
                        LOG.warning(String.format("Vertex with object id=%s has null title for lang=%s",
                                vertex.getObject().getId(), langCode));
                        continue; // skip labels with null value
                    }
                    // Whitespace-only titles are treated like empty ones, so their label boxes
                    // never widen the model bounds.
                    if (vt.trim().length() > 0) {
                        bounds = vertex.getLabelBounds(langCode);
                        minX = Math.min(minX, bounds.getX());
                        minY = Math.min(minY, bounds.getY());
                        maxX = Math.max(maxX, (bounds.getX() + bounds.getWidth()));
                        maxY = Math.max(maxY, (bounds.getY() + bounds.getHeight()));
                    }
                }
            }

            for (RestEdge edge : getEdges()) {
                final List<Point> points = edge.getPoints();
                // Edges with no points are skipped, and so are swimlane-routed edges, along with
                // their labels. A point adds no width, so a point at (300,40) only moves maxX to
                // 300.
                if (points == null || points.isEmpty() || "swimlane.router".equals(edge.getRouter())) {
                    continue;
                }

                // set edge bounds from points
                for (Point p : points) {
                    minX = Math.min(minX, p.getX());
                    minY = Math.min(minY, p.getY());
                    maxX = Math.max(maxX, p.getX());
                    maxY = Math.max(maxY, p.getY());
                }

                // Edge labels are added for every language without checking the label text, unlike
                // vertex labels.
                for (MTLanguage lang : context().getStore().getCurrentLanguages()) {
                    final Rectangle bounds = edge.getLabelBounds(context().getWrapServices().getLocale(lang));

                    minX = Math.min(minX, bounds.getX());
                    minY = Math.min(minY, bounds.getY());
                    maxX = Math.max(maxX, (bounds.getX() + bounds.getWidth()));
                    maxY = Math.max(maxY, (bounds.getY() + bounds.getHeight()));
                }
            }

            // no content
            minX = minX == Double.MAX_VALUE ? 0 : minX;
            // With no vertices and no usable edges, every sentinel is still untouched and is reset
            // to 0, giving an empty rectangle at the origin.
            minY = minY == Double.MAX_VALUE ? 0 : minY;
            maxX = maxX == -Double.MAX_VALUE ? 0 : maxX;
            maxY = maxY == -Double.MAX_VALUE ? 0 : maxY;

            // The casts to int truncate, so fractional coordinates are cut toward zero before the
            // width and height are formed.
            bounds.setBounds((int) minX, (int) minY, (int) (maxX - minX), (int) (maxY - minY));
        }
        return bounds;
    }

    @Override
    public ZonedDateTime getLastModified() {
        // The stored text must carry an offset, for example "+01:00" or "Z". Otherwise parsing
        // throws DateTimeParseException.
        return ZonedDateTime.parse(stringValue("lastModified"), DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    @Override
    public RestUser getOwner() {
        // A new user wrapper is built on every call, even when "owner" is absent.
        return new RestUserImpl(context(), objectValue("owner"));
    }

    @Override
    public RestGroup getGroup() {
        // Unlike the owner, a missing group gives null rather than a wrapper.
        final JsonData grp = objectValue("group");
        return grp != null ? new RestGroupImpl(context(), grp) : null;
    }

    @Override
    public ZonedDateTime getCreated() {
        return ZonedDateTime.parse(stringValue("created"), DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    @Override
    public RestUser getLastModifiedBy() {
        return new RestUserImpl(context(), objectValue("lastModifiedBy"));
    }

    @Override
    public Set<String> getPropertyProviders() {
        // The keys of "properties" are provider names. The copy lets callers change the set
        // without affecting the JSON.
        final Map<String, Object> allProps = objectValue("properties");
        return allProps == null ? new HashSet<>() : new HashSet<>(allProps.keySet());
    }

    @Override
    public Map<String, String> getProperties(final String provider) {
        // Returns a copy of that provider's string map, or an empty map when either the properties
        // or the provider are missing.
        final JsonData allProps = objectValue("properties");
        if (allProps != null) {
            final Map<String, String> props = allProps.object(provider);
            if (props != null) {
                return new HashMap<>(props);
            }
        }
        return new HashMap<>();
    }

    public final MTCompleteModel wrap() {
        // Swimlane models get a wrapper that also carries their "swimlaneSettings" object. Each
        // call builds a new wrapper.
        if ("SWIMLANE_MODEL".equals(getModelType())) {
            return new WrappedSwimlaneModel(context().getWrapServices(), this, objectValue("swimlaneSettings"));
        }
        return new WrappedModel(context().getWrapServices(), this);
    }

    final RestVertex vertex(final long id) {
        // Returns null for an id that was not in the "vertices" section.
        return vertices.get(id);
    }

    final RestEdge edge(final long id) {
        return edges.get(id);
    }

    // private methods
    private List<RestUser> getWorkflowRoles(final String role) {
        // Keeps only entries whose "role" matches exactly and wraps each entry's nested "user". An
        // absent list gives the shared immutable empty list.
        final List<JsonData> items = listValue("workflowRoles");
        if (items != null) {
            return items.stream()
                    .filter((i) -> role.equals(i.getString("role")))
                    .map((i) -> (new RestUserImpl(context(), i.object("user"))))
                    .collect(Collectors.toList());
        }
        return Collections.EMPTY_LIST;
    }

    /**
     * Runs once under the lock. For each provider that reports data for the wrapped model, it
     * collects the pluginData entries whose "provider" equals that provider's UUID string and
     * stores the provider's result under that same key.
     */
    private void loadPluginData() {
        synchronized (PLUGIN_DATA_LOCK) {
            if (pluginDataLoaded) {
                return; // already loaded
            }
            final List<JsonData> pluginData = listValue("pluginData");
            if (pluginData != null) {
                final WrapServices wrap = context().getWrapServices();
                final MTCompleteModel m = wrap();
                wrap.getDataProviders().stream().filter((p) -> (p.hasData(m))).forEach((provider) -> {
                    final String providerId = provider.getProviderUUID().toString();
                    final List<MTPluginData> providerData = pluginData.stream()
                            .filter((d) -> d.getString("provider").equals(providerId))
                            .map((d) -> wrap.getRestBridge().createPluginData(d))
                            .collect(Collectors.toList());
                    customData.put(providerId, provider.createOrLoadData(context().getStore(), m, providerData));
                });
            }
            // The flag is set even when there is no "pluginData", so later calls return at once.
            pluginDataLoaded = true;
        }
    }
}
