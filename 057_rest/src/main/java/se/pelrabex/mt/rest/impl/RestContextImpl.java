/*
 * Holds one loaded server model context in memory and serves lookups from it. The constructor
 * fixes the repository, the requested data types and the expansions, and seeds a background layer.
 * `load` creates the server context when needed. It then fetches each requested type in a fixed
 * order into paired id and UUID maps. Only after everything is fetched does it call
 * `onContextLoaded` on the registered entities. The `loadAdditional` methods later pull in more
 * models and the objects they reference. A bounded static image cache is shared by every instance.
 */
package se.pelrabex.mt.rest.impl;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import se.pelrabex.mt.rest.RestAttribute;
import se.pelrabex.mt.rest.RestBasicDocument;
import se.pelrabex.mt.rest.RestContext;
import se.pelrabex.mt.rest.RestData;
import se.pelrabex.mt.rest.RestDocument;
import se.pelrabex.mt.rest.RestDocumentID;
import se.pelrabex.mt.rest.RestDocumentType;
import se.pelrabex.mt.rest.RestEdge;
import se.pelrabex.mt.rest.RestLanguage;
import se.pelrabex.mt.rest.RestLayer;
import se.pelrabex.mt.rest.RestModel;
import se.pelrabex.mt.rest.RestObject;
import se.pelrabex.mt.rest.impl.endpoint.AttributeEndpoint;
import se.pelrabex.mt.rest.impl.endpoint.ContextEndpoint;
import se.pelrabex.mt.rest.impl.endpoint.DocumentEndpoint;
import se.pelrabex.mt.rest.impl.endpoint.EndpointFactory;
import se.pelrabex.mt.rest.impl.endpoint.ImageEndpoint;
import se.pelrabex.mt.rest.impl.endpoint.JsonData;
import se.pelrabex.mt.rest.impl.endpoint.LayerEndpoint;
import se.pelrabex.mt.rest.impl.endpoint.ModelEndpoint;
import se.pelrabex.mt.rest.impl.endpoint.ObjectEndpoint;
import se.pelrabex.mt.rest.impl.endpoint.RepositoryEndpoint;

public class RestContextImpl implements RestContext {

    private static final Logger LOG = Logger.getLogger(RestContextImpl.class.getName());

    /**
     * Document lookups through `document(...)` are answered from this store, not from the
     * `basicDocument` maps.
     */
    private final DocumentStore documents;
    private final Collection<DataType> content;
    private final Collection<RestModel.ModelExpansions> modelExpansions;
    private final Collection<RestDocument.DocumentExpansions> documentExpansions;
    private final Collection<RestObject.ObjectExpansions> objectExpansions;

    //registry of all data objects for plugin loading
    private final Set<RestData> allData = new HashSet<>();

    /**
     * Mutable: `loadAdditionalModels` adds to it. It is a copy of the caller's collection.
     */
    private final Set<Long> contextModels;

    private final Map<Long, RestAttribute> attributeById = new HashMap<>();
    private final Map<String, RestAttribute> attributeByUuid = new HashMap<>();
    private final Map<Long, RestModel> modelById = new HashMap<>();
    private final Map<String, RestModel> modelByUuid = new HashMap<>();
    private final Map<Long, RestObject> objectById = new HashMap<>();
    private final Map<String, RestObject> objectByUuid = new HashMap<>();

    /**
     * Keyed by the document id's `getID()`. The UUID map beside it is keyed by the encoded id.
     */
    private final Map<String, RestBasicDocument> basicDocumentById = new HashMap<>();
    private final Map<String, RestBasicDocument> basicDocumentByUuid = new HashMap<>();

    private final Map<Long, RestDocumentType> documentTypeById = new HashMap<>();
    private final Map<String, RestDocumentType> documentTypeByUuid = new HashMap<>();

    private final Map<Long, RestLayer> layerById = new HashMap<>();
    private final Map<String, RestLayer> layerByUuid = new HashMap<>();

    private final Set<RestLanguage> languages = new HashSet<>();

    /**
     * Null until `load` creates the server context, unless the context was reused.
     */
    private Long contextId;
    private boolean contextLoaded = false;
    private final boolean reusedContext;
    private final boolean onlyLoadObjectsInModels;

    //repository this context is built from.
    private final long repositoryId;

    //endpoints to the rest service.
    private final AttributeEndpoint attributeEndpoint;
    private final ContextEndpoint contextEndpoint;
    private final DocumentEndpoint documentEndpoint;
    private final LayerEndpoint layerEndpoint;
    private final ModelEndpoint modelEndpoint;
    private final ObjectEndpoint objectEndpoint;
    private final RepositoryEndpoint repositoryEndpoint;
    private final ImageEndpoint imageEndpoint;

    //Simple Image caching

    private static final int MAX_IMAGE_CACHE = 500;

    /**
     * Static, so every context shares it. With insertion order, once a 501st URL is stored the
     * first-inserted entry is evicted. All access goes through `image`, which locks on this map.
     */
    private static final Map<URL, BufferedImage> images = new LinkedHashMap<URL, BufferedImage>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<URL, BufferedImage> eldest) {
            return size() > MAX_IMAGE_CACHE;
        }
    };

    public RestContextImpl(
            Long contextId,
            long repositoryId,
            Collection<Long> contextModels,
            Collection<DataType> content,
            Collection<RestModel.ModelExpansions> modelExpansions,
            Collection<RestDocument.DocumentExpansions> documentExpansions,
            Collection<RestObject.ObjectExpansions> objectExpansions,
            EndpointFactory endpoints
    ) {
        this.contextId = contextId;
        this.reusedContext = contextId != null;
        // Reused contexts fetch only the objects listed by their model, instead of every object in
        // the context.
        this.onlyLoadObjectsInModels = this.reusedContext;
        if (onlyLoadObjectsInModels) {
            // Currently reused contexts does only support one model
            if (contextModels.size() != 1) {
                throw new IllegalStateException(
                        "Currently reused context does only support one model, contextModels=" + contextModels);
            }
        }
        //set repository
        this.repositoryId = repositoryId;
        this.documents = new DocumentStore(this);
        // set models
        this.contextModels = new HashSet<>(
                Objects.requireNonNull(contextModels, "models can not be null"));
        //set content and expansions
        this.content = content.contains(DataType.ALL)
                ? new HashSet<>(Arrays.asList(DataType.values()))
                : new HashSet<>(content);
        this.content.remove(DataType.ALL);
        this.modelExpansions = modelExpansions;
        this.documentExpansions = documentExpansions;
        this.objectExpansions = objectExpansions;

        // A background layer is seeded under id -1 before any loading. A server layer loaded later
        // with the same id or UUID would replace it in these maps.
        RestLayer bgLayer = new RestLayerImpl(this);
        layerById.put(-1L, bgLayer);
        layerByUuid.put("031b4d07-931e-4ca1-8dfd-c74a697f01f9", bgLayer);

        //add endpoints
        attributeEndpoint = endpoints.createAttributeEndpoint();
        contextEndpoint = endpoints.createContextEndpoint();
        documentEndpoint = endpoints.createDocumentEndpoint();
        layerEndpoint = endpoints.createLayerEndpoint();
        modelEndpoint = endpoints.createModelEndpoint();
        objectEndpoint = endpoints.createObjectEndpoint();
        repositoryEndpoint = endpoints.createRepositoryEndpoint();
        imageEndpoint = endpoints.createImageEndpoint();
    }

    @Override
    public Set<Long> modelIDs() {
        // Returns an immutable snapshot, so later loads do not change a set already handed out.
        return Set.copyOf(modelById.keySet());
    }

    @Override
    public RestModel model(long id) {
        return modelById.get(id);
    }

    @Override
    public RestModel model(String uuid) {
        return modelByUuid.get(uuid);
    }

    @Override
    public Set<Long> objectIDs() {
        return Set.copyOf(objectById.keySet());
    }

    @Override
    public RestObject object(long id) {
        return objectById.get(id);
    }

    @Override
    public RestBasicDocument document(RestDocumentID id) {
        return documents.document(id);
    }

    @Override
    public RestBasicDocument document(String uuid) {
        return documents.document(uuid);
    }

    @Override
    public RestObject object(String uuid) {
        return objectByUuid.get(uuid);
    }

    @Override
    public RestDocumentType documentType(long id) {
        return documentTypeById.get(id);
    }

    @Override
    public RestDocumentType documentType(String uuid) {
        return documentTypeByUuid.get(uuid);
    }

    @Override
    public RestAttribute attribute(long id) {
        return attributeById.get(id);
    }

    @Override
    public RestAttribute attribute(String uuid) {
        return attributeByUuid.get(uuid);
    }

    @Override
    public RestLayer layer(Long id) {
        return layerById.get(id);
    }

    @Override
    public RestLayer layer(String uuid) {
        return layerByUuid.get(uuid);
    }

    @Override
    public void load(BiConsumer<String, Integer> callback) {
        long time = System.currentTimeMillis();
        // The flag is set before any fetching, so a second call throws even if the first one
        // failed partway.
        if (contextLoaded) {
            throw new IllegalStateException("Context is already loaded.");
        }
        contextLoaded = true;

        // A no-op callback lets every step below report without null checks.
        if (callback == null) {
            callback = (message, percent) -> {
            };
        }
        long repo = repositoryId;
        int total = this.content.size();
        int count = 0;

        // Only a new context asks the server for an id here. A reused context already has
        // `contextId`.
        if (contextId == null) {
            callback.accept("Creating context...", -1);
            contextId = contextEndpoint
                    .createModelContext(repositoryId, contextModels)
                    .getLong("id");
        }
        // Filled only while models are loaded. If MODEL is not requested, a reused context
        // therefore fetches no objects.
        Set<Long> objectIDsIncludedInModels = new HashSet<>();

        if (content.contains(DataType.MODEL) && !contextModels.isEmpty()) {
            // Progress is the share of finished steps. With 4 requested types, the third step
            // reports 2/4 = 50.
            callback.accept("models - ", progress(total, count++));
            // Several models are fetched in one bulk call. A single model is fetched on its own
            // and wrapped in a list so both cases are handled alike.
            List<JsonData> data = contextModels.size() > 1
                    ? modelEndpoint
                            .getModels(repo, expansions(modelExpansions), contextId, null, null)
                            .getList("models")
                    : List.of(modelEndpoint
                            .getModel(repositoryId, contextModels.iterator().next(), expansions(modelExpansions), contextId));
            data.forEach(d -> {
                RestModelImpl o = new RestModelImpl(this, d);
                modelById.put(o.getId(), o);
                modelByUuid.put(o.getUUID(), o);
                allData.add(o);
                List<Long> objList = d.getList("objects");
                if (objList != null) {
                    objectIDsIncludedInModels.addAll(objList);
                }
            });
        }
        if (content.contains(DataType.DOCUMENT)) {
            callback.accept("documents - ", progress(total, count++));
            // Documents go into the store and the two maps but, unlike the other types, are not
            // added to `allData`, so `onContextLoaded` below does not reach them.
            List<JsonData> data = documentEndpoint
                    .getDocuments(repo, expansions(documentExpansions), contextId, null, null)
                    .getList("documents");
            data.forEach(d -> {
                RestBasicDocumentImpl o = new RestBasicDocumentImpl(this, d);
                basicDocumentById.put(o.getId().getID(), o);
                basicDocumentByUuid.put(o.getId().encode(), o);
                documents.addDocument(o);
            });
        }
        if (content.contains(DataType.OBJECT)) {
            callback.accept("objects - ", progress(total, count++));
            // A reused context fetches each object named by its model one at a time. Otherwise all
            // objects of the context come in one bulk call.
            List<JsonData> data = onlyLoadObjectsInModels
                    ? objectIDsIncludedInModels
                    .stream()
                    .map(objectId -> objectEndpoint
                    .getObject(repo, objectId, expansions(objectExpansions), contextId))
                    .collect(Collectors.toList())
                    : objectEndpoint
                    .getObjects(repo, expansions(objectExpansions), contextId, null, null)
                    .getList("objects");
            data.forEach(d -> {
                RestObjectImpl o = new RestObjectImpl(this, d);
                objectById.put(o.getId(), o);
                objectByUuid.put(o.getUUID(), o);
                allData.add(o);
            });
        }
        if (content.contains(DataType.ATTRIBUTE)) {
            callback.accept("attributes - ", progress(total, count++));
            List<JsonData> data = attributeEndpoint
                    .getAttributes(repo)
                    .getList("attributes");
            data.forEach(d -> {
                RestAttributeImpl o = new RestAttributeImpl(this, d);
                attributeById.put(o.getId(), o);
                attributeByUuid.put(o.getUUID(), o);
                allData.add(o);
            });
        }
        if (content.contains(DataType.LAYER)) {
            callback.accept("layers - ", progress(total, count++));
            List<JsonData> data = layerEndpoint
                    .getLayers(repo)
                    .getList("layers");
            data.forEach(d -> {
                RestLayerImpl o = new RestLayerImpl(this, d);
                layerById.put(o.getId(), o);
                layerByUuid.put(o.getUUID(), o);
                allData.add(o);
            });
        }
        // Languages report no progress message, and DOCUMENT_USAGE has no step here, so the
        // percentages may not reach 100 before "Finished.".
        if (content.contains(DataType.LANGUAGE)) {
            List<JsonData> data = repositoryEndpoint
                    .getLanguages(repositoryId)
                    .getList("languages");
            data.forEach(d -> {
                RestLanguage language = new RestLanguageImpl(this, d);
                languages.add(language);
            });
        }
        callback.accept("Initializing data...", -1);

        //initialize content (=plugin logic)
        long pluginTime = System.currentTimeMillis();
        // Runs after every type is in the maps, so each entity's hook can resolve references to
        // models, objects, attributes and layers.
        allData.forEach(RestData::onContextLoaded);
        pluginTime = System.currentTimeMillis() - pluginTime;
        callback.accept("Finished.", 100);

        LOG.info("Context loaded in " + (System.currentTimeMillis() - time) + " ms"
                + " (" + pluginTime + " ms of that was plugins).");
    }

    @Override
    public void loadAdditionalModels(Collection<Long> modelIDs) {
        // `contextId` is set either by a finished `load` or by reuse, so a reused context passes
        // this check even before loading.
        if (this.contextId == null) {
            throw new IllegalStateException("Context is not loaded.");
        }
        this.contextModels.addAll(modelIDs);
        boolean secondaryLoad = content.contains(DataType.DOCUMENT);
        Set<Long> requiredObjectIDs = new HashSet<>();
        Set<RestData> added = new HashSet<>();
        if (content.contains(DataType.MODEL)) {
            // Each new model is fetched on its own within the existing server context.
            List<JsonData> data = modelIDs
                    .stream()
                    .map(modelID -> modelEndpoint
                    .getModel(this.repositoryId, modelID,
                            expansions(modelExpansions), this.contextId))
                    .collect(Collectors.toList());
            data.forEach(d -> {
                RestModel o = new RestModelImpl(this, d);
                modelById.put(o.getId(), o);
                modelByUuid.put(o.getUUID(), o);
                allData.add(o);
                added.add(o);
                // The object ids are taken from the `object` field of each entry in the model's
                // `vertices` map.
                JsonData vertexData = d.object("vertices");
                if (vertexData != null) {
                    for (Object key : vertexData.keySet()) {
                        String keyString = key.toString();
                        requiredObjectIDs.add(vertexData.object(keyString).getLong("object"));
                    }
                }
            });
            // Objects already held are dropped, so only missing ones are fetched. If MODEL is not
            // requested this set stays empty and no objects are fetched.
            requiredObjectIDs.removeAll(this.objectById.keySet());
        }
        if (content.contains(DataType.OBJECT) && !requiredObjectIDs.isEmpty()) {
            List<JsonData> data = requiredObjectIDs
                    .stream()
                    .map(objectID -> objectEndpoint
                    .getObject(repositoryId, objectID,
                            expansions(objectExpansions), this.contextId))
                    .collect(Collectors.toList());
            data.forEach(d -> {
                RestObject o = new RestObjectImpl(this, d);
                objectById.put(o.getId(), o);
                // The id map is always overwritten, but the UUID map keeps the higher revision.
                // For example, a held revision 5 survives a fetched revision 3, while a fetched
                // revision 6 replaces it.
                objectByUuid.compute(
                        o.getUUID(),
                        (uuid, presentObject) -> presentObject == null
                        || presentObject.getRevision() < o.getRevision()
                                        ? o
                                        : presentObject);
                allData.add(o);
                added.add(o);
            });
        }
        // Before `load` has run, the hooks are skipped here because `load` later calls them for
        // everything in `allData`.
        if (contextLoaded) {
            added.forEach(RestData::onContextLoaded);
        }
    }

    @Override
    public void loadAdditionalObjects(Collection<Long> objectIDs) {
        if (this.contextId == null) {
            throw new IllegalStateException("Context is not loaded.");
        }
        // Nothing is done unless MODEL is requested, because the objects are loaded together with
        // their containing models.
        if (content.contains(DataType.MODEL)) {
            boolean secondaryLoad = content.contains(DataType.DOCUMENT);
            // These objects are fetched with a null context id rather than this context's id.
            List<JsonData> data = objectIDs.stream()
                    .map(objectID -> objectEndpoint
                    .getObject(repositoryId, objectID, expansions(objectExpansions), null))
                    .collect(Collectors.toList());
            Set<Long> containingModelIDs = new HashSet<>();
            Set<RestData> added = new HashSet<>();
            data.forEach(d -> {
                RestObject o = new RestObjectImpl(this, d);
                objectById.put(o.getId(), o);
                objectByUuid.compute(
                        o.getUUID(),
                        (uuid, presentObject) -> presentObject == null
                        || presentObject.getRevision() < o.getRevision()
                                        ? o
                                        : presentObject);
                allData.add(o);
                added.add(o);
                // Only the first model listed for each object is loaded. The element is cast to
                // `Long`.
                List modelIDs = d.getList("models");
                if (modelIDs != null && !modelIDs.isEmpty()) {
                    containingModelIDs.add(((Long) modelIDs.get(0)));
                }
            });
            // The objects were put in `objectById` above, so this call does not fetch them again.
            // It loads only the models and any other objects they reference.
            loadAdditionalModels(containingModelIDs);
            // The object hooks run after the models arrive, so the objects can see their
            // containing models.
            if (contextLoaded) {
                added.forEach(RestData::onContextLoaded);
            }
        }
    }

    @Override
    public boolean isLoaded() {
        return contextLoaded;
    }

    @Override
    public void dispose() {
        // A reused context is rejected before the state check, so its server context is never
        // deleted here.
        if (reusedContext) {
            throw new IllegalStateException("Context is reused, disposing reused contexts are not allowed");
        }
        // Deleting needs a created server context. This throws if `load` was never called.
        if (!contextLoaded || contextId == null) {
            throw new IllegalStateException("Context is not loaded.");
        }
        contextEndpoint.deleteModelContext(this.contextId);
    }

    @Override
    public Set<RestLanguage> languages() {
        // Returns the context's own set rather than a copy.
        return languages;
    }

    public Collection<RestEdge> objectRelations(RestObject object) {
        // Scans the edges of every loaded model and matches endpoints by reference (`==`), so only
        // this exact object instance counts. Each matching edge appears once per model that holds
        // it.
        return modelById.values()
                .stream()
                .flatMap(m -> m.getEdges().stream())
                .filter(e -> e.getFrom().getObject() == object || e.getTo().getObject() == object)
                .collect(Collectors.toList());
    }

    public BufferedImage image(URL url) {
        // Locks the shared static cache, since several contexts may read images at once.
        synchronized (images) {
            if (url == null) {
                return null;
            }
            // `containsKey` is used instead of a null check because failed reads are cached as
            // null. Such URLs are not retried until they are evicted.
            if (images.containsKey(url)) {
                return images.get(url);
            }
            try {
                BufferedImage img = ImageIO.read(url);
                images.put(url, img);
                return img;
            } catch (IOException ex) {
                Logger
                        .getLogger(getClass().getName())
                        .log(Level.SEVERE, null, ex);
            }
            // Reached only after an `IOException`. The null entry records the failure.
            images.put(url, null);
            return null;
        }
    }

    private int progress(int total, int count) {
        // The float division avoids integer truncation to 0 before scaling. For example, total 7
        // and count 3 give 42.
        return (int) ((((float) count) / total) * 100);
    }

    private String expansions(Collection<?> expansions) {
        // Turns a collection's `toString` into a comma-separated query value. For example, [A, B]
        // becomes "A,B".
        return expansions
                .toString()
                .replaceAll("[\\[\\] ]", "");
    }
}
