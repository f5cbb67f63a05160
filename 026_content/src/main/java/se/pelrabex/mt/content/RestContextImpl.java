/*
 * Builds an in-memory index of repository content fetched over REST. The constructor fixes which
 * data types to load. load then creates a server-side model context, pulls each selected type once
 * and files each item in id and UUID maps. Once every item exists, onContextLoaded runs on all of
 * them so items can resolve references to one another through this context. loadAdditionalModels
 * and loadAdditionalObjects extend a loaded context with more models and the objects their
 * vertices need, and dispose deletes the server context. Lookup methods read the maps, and a
 * static, size-bounded cache serves images by URL to all instances.
 */
package se.pelrabex.mt.content;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import se.pelrabex.extensions.content.RestAttribute;
import se.pelrabex.extensions.content.RestContext;
import se.pelrabex.extensions.content.RestData;
import se.pelrabex.extensions.content.RestDocument;
import se.pelrabex.extensions.content.RestDocumentType;
import se.pelrabex.extensions.content.RestEdge;
import se.pelrabex.extensions.content.RestLayer;
import se.pelrabex.extensions.content.RestModel;
import se.pelrabex.extensions.content.RestObject;
import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.content.wrap.WrapServices;
import se.pelrabex.mt.rest.AttributeApiService;
import se.pelrabex.mt.rest.ContextApiService;
import se.pelrabex.mt.rest.DocumentApiService;
import se.pelrabex.mt.rest.DocumentTypeApiService;
import se.pelrabex.mt.rest.JsonData;
import se.pelrabex.mt.rest.LayerApiService;
import se.pelrabex.mt.rest.ModelApiService;
import se.pelrabex.mt.rest.ObjectApiService;

/**
 * Implements the {@link RestContext} interface and holds REST API objects in
 * memory, for quick access.
 *
 */
public class RestContextImpl implements RestContext {
	private static final Logger LOG = Logger.getLogger(RestContextImpl.class.getName());

	private final MTStore store;
	private final WrapServices wrapServices;

	private final DocumentStore documents;
	/**
	 * Concrete data types to load; after construction it never contains DataType.ALL.
	 */
	private final Collection<DataType> content;
	private final Collection<RestModel.ModelExpansions> modelExpansions;
	private final Collection<RestDocument.DocumentExpansions> documentExpansions;
	private final Collection<RestObject.ObjectExpansions> objectExpansions;

	/**
	 * Every item created by load or the additional-load methods, kept so onContextLoaded can be
	 * called once all items exist. Document types and the background layer are not added to it.
	 */
	private final Set<RestData> allData = new HashSet<>();
	/**
	 * Model IDs the server context is created from; loadAdditionalModels adds to this set.
	 */
	private final Set<Long> contextModels;

	private final Map<Long, RestAttribute> attributeById = new HashMap<>();
	private final Map<String, RestAttribute> attributeByUuid = new HashMap<>();

	private final Map<Long, RestModel> modelById = new HashMap<>();
	private final Map<String, RestModel> modelByUuid = new HashMap<>();

	private final Map<Long, RestObject> objectById = new HashMap<>();
	private final Map<String, RestObject> objectByUuid = new HashMap<>();

	private final Map<Long, RestDocumentType> documentTypeById = new HashMap<>();
	private final Map<String, RestDocumentType> documentTypeByUuid = new HashMap<>();

	private final Map<Long, RestLayer> layerById = new HashMap<>();
	private final Map<String, RestLayer> layerByUuid = new HashMap<>();

	/**
	 * Id of the server-side model context. It is null until load sets it, and load, isLoaded, the
	 * additional-load methods and dispose use it as the loaded flag.
	 */
	private Long contextId;

	public RestContextImpl(
			MTStore store,
			WrapServices wrapServices,
			Collection<Long> contextModels,
			Collection<DataType> content,
			Collection<RestModel.ModelExpansions> modelExpansions,
			Collection<RestDocument.DocumentExpansions> documentExpansions,
			Collection<RestObject.ObjectExpansions> objectExpansions) {

		this.store = store;
		this.wrapServices = wrapServices;
		this.documents = new DocumentStore(this);
		this.contextModels = new HashSet<>(contextModels);
		// ALL expands to every enum constant, and the next line removes ALL itself, so both {ALL}
		// and {MODEL, ALL} become the set of every concrete type.
		this.content = content.contains(DataType.ALL)
				? new HashSet<>(Arrays.asList(DataType.values()))
				: new HashSet<>(content);
		this.content.remove(DataType.ALL);

		this.modelExpansions = modelExpansions;
		this.documentExpansions = documentExpansions;
		this.objectExpansions = objectExpansions;

		// Add the background layer to the context.
		RestLayer bgLayer = new RestLayerImpl(this);
		// The background layer is present before load and whatever content is chosen, keyed by its
		// fixed id -1 and its fixed UUID.
		layerById.put(bgLayer.getId(), bgLayer);
		layerByUuid.put(bgLayer.getUUID(), bgLayer);
	}

	public WrapServices getWrapServices() {
		return wrapServices;
	}

	@Override
	public Set<Long> modelIDs() {
		// Returns an immutable snapshot, whereas models() streams the live map values.
		return Set.copyOf(modelById.keySet());
	}

	@Override
	public Stream<RestModel> models() {
		return modelById.values().stream();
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
	public Stream<RestObject> objects() {
		return objectById.values().stream();
	}

	@Override
	public RestObject object(long id) {
		return objectById.get(id);
	}

	@Override
	public RestObject object(String uuid) {
		return objectByUuid.get(uuid);
	}

	@Override
	public RestDocument document(Document.DocumentID id) {
		// A null id returns null here, so the DocumentStore lookup is not called with null.
		if (id == null) {
			return null;
		}

		return documents.document(id);
	}

	@Override
	public RestDocument document(String uuid) {
		if (uuid == null) {
			return null;
		}

		return documents.document(uuid);
	}

	@Override
	public RestDocument document(Document document) {
		if (document == null) {
			return null;
		}

		return documents.document(document);
	}

	@Override
	public Stream<RestDocument> documents() {
		return documents.documents();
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

		// load may run only once per instance; a second call throws before any REST call is made.
		if (contextId != null) {
			throw new IllegalStateException("Context is already loaded.");
		}

		long repo = store.getCurrentRepository().getID();
		// total counts every selected type, but only models, documents, objects, attributes and
		// layers advance count. With MODEL and OBJECT selected, total is 2 and the callbacks
		// report 0 and then 50.
		int total = content.size();
		int count = 0;

		// -1 marks a step that has no percentage.
		callback.accept("Creating context...", -1);

		// This must come before the content fetches, because models, documents and objects are
		// requested within this context id.
		contextId = store.rest(ContextApiService.class)
				.createModelContext(repo, contextModels)
				.getLong("id");

		// Passed to each model and object so they know whether DOCUMENT content is part of this
		// context.
		boolean loadedDocuments = content.contains(DataType.DOCUMENT);

		if (content.contains(DataType.MODEL)) {
			callback.accept("models - ", progress(total, count++));

			List<JsonData> data = store.rest(ModelApiService.class)
					.getModels(repo, expansions(modelExpansions), contextId, null, null)
					.getList("models");

			data.forEach(d -> {
				RestModel o = new RestModelImpl(this, d, loadedDocuments);
				modelById.put(o.getId(), o);
				modelByUuid.put(o.getUUID(), o);
				allData.add(o);
			});
		}

		if (content.contains(DataType.DOCUMENT)) {
			callback.accept("documents - ", progress(total, count++));

			List<JsonData> data = store.rest(DocumentApiService.class)
					.getDocuments(repo, expansions(documentExpansions), contextId, null, null)
					.getList("documents");

			// Groups document ids by source id so each wrap document source is asked once, with
			// all of its ids.
			Map<String, List<String>> bySource = new HashMap<>();
			data.forEach(d -> {
				String sourceId = d.getString("source");
				String id = d.getString("id");

				bySource
						.computeIfAbsent(sourceId, key -> new ArrayList<>())
						.add(id);
			});

			List<MTLanguage> languages = store.getCurrentLanguages();

			bySource.forEach((sourceId, ids) -> {
				// A source that getDocumentSource does not find is skipped, so its documents are
				// left out without an error.
				wrapServices.getDocumentSource(sourceId)
						.ifPresent(source -> {
							source.getDocuments(ids, source.getMetaDataTypes()).stream()
									.map(doc -> new SourceRestDocument(doc, languages, this))
									.forEach(doc -> {
										documents.addDocument(doc);
										allData.add(doc);
									});
						});
			});

		}

		// Document types report no progress and are not put in allData, so onContextLoaded is not
		// called on them.
		if (content.contains(DataType.DOCUMENT_TYPE)) {
			List<JsonData> documentTypes = store.rest(DocumentTypeApiService.class)
					.getDocumentTypes(repo)
					.getList("documentTypes");

			documentTypes.forEach(d -> {
				RestDocumentType documentType = new RestDocumentTypeImpl(d);

				documentTypeById.put(documentType.getId(), documentType);
				documentTypeByUuid.put(documentType.getUuid(), documentType);
			});
		}

		if (content.contains(DataType.OBJECT)) {
			callback.accept("objects - ", progress(total, count++));

			List<JsonData> data = store.rest(ObjectApiService.class)
					.getObjects(repo, expansions(objectExpansions), contextId, null, null)
					.getList("objects");

			data.forEach(d -> {
				RestObject o = new RestObjectImpl(this, d, loadedDocuments);
				objectById.put(o.getId(), o);
				objectByUuid.put(o.getUUID(), o);
				allData.add(o);
			});
		}

		if (content.contains(DataType.ATTRIBUTE)) {
			callback.accept("attributes - ", progress(total, count++));

			List<JsonData> data = store.rest(AttributeApiService.class)
					.getAttributes(repo)
					.getList("attributes");

			data.forEach(d -> {
				RestAttribute o = new RestAttributeImpl(this, d);
				attributeById.put(o.getId(), o);
				attributeByUuid.put(o.getUUID(), o);
				allData.add(o);
			});
		}

		if (content.contains(DataType.LAYER)) {
			callback.accept("layers - ", progress(total, count++));

			List<JsonData> data = store.rest(LayerApiService.class)
					.getLayers(repo)
					.getList("layers");

			data.forEach(d -> {
				RestLayer o = new RestLayerImpl(this, d);
				layerById.put(o.getId(), o);
				layerByUuid.put(o.getUUID(), o);
				allData.add(o);
			});
		}

		callback.accept("Initializing data...", -1);
		long pluginTime = System.currentTimeMillis();

		// Runs only after every type is loaded so items can resolve cross-references. allData is a
		// HashSet, so the call order is unspecified.
		allData.forEach(RestData::onContextLoaded);

		pluginTime = System.currentTimeMillis() - pluginTime;

		callback.accept("Finished.", 100);

		LOG.info("Context loaded in "
				+ (System.currentTimeMillis() - time)
				+ " ms (" + pluginTime + " ms of that was plugins).");
	}

	@Override
	public void loadAdditionalModels(Collection<Long> modelIDs) {
		if (contextId == null) {
			throw new IllegalStateException("Context is not loaded.");
		}

		long repo = store.getCurrentRepository().getID();

		// No REST call updates the server context here; later requests reuse the same contextId.
		contextModels.addAll(modelIDs);

		boolean loadedDocuments = content.contains(DataType.DOCUMENT);

		Set<Long> requiredObjectIDs = new HashSet<>();
		List<RestData> added = new ArrayList<>();

		if (content.contains(DataType.MODEL)) {
			// Each model is requested separately, within the existing context id.
			List<JsonData> data = modelIDs.stream()
					.map(modelID -> store.rest(ModelApiService.class)
					.getModel(repo, modelID, expansions(modelExpansions), contextId))
					.collect(Collectors.toList());

			data.forEach(d -> {
				RestModel o = new RestModelImpl(this, d, loadedDocuments);
				modelById.put(o.getId(), o);
				modelByUuid.put(o.getUUID(), o);
				allData.add(o);
				added.add(o);
				// Collects the object id behind each vertex so the objects the new models show can
				// be fetched.
				JsonData vertexData = d.object("vertices");
				if (vertexData != null) {
					for (Object key : vertexData.keySet()) {
						String keyString = key.toString();
						Long objID = vertexData.object(keyString).getLong("object");
						requiredObjectIDs.add(objID);
					}
				}
			});
			// Objects already in the context are not fetched again.
			requiredObjectIDs.removeAll(objectById.keySet());
		}

		// requiredObjectIDs is filled only when MODEL is loaded. Items added here are passed to
		// onContextLoaded once all of them are loaded.
		if (content.contains(DataType.OBJECT) && !requiredObjectIDs.isEmpty()) {
			List<JsonData> data = requiredObjectIDs.stream()
					.map(objectID -> store.rest(ObjectApiService.class)
					.getObject(repo, objectID, expansions(objectExpansions), contextId))
					.collect(Collectors.toList());

			data.forEach(d -> {
				RestObject o = new RestObjectImpl(this, d, loadedDocuments);
				objectById.put(o.getId(), o);
				objectByUuid.put(o.getUUID(), o);
				allData.add(o);
				added.add(o);
			});
		}

		// Only the newly added items are initialised; items from earlier loads are not called
		// again.
		added.forEach(RestData::onContextLoaded);
	}

	/**
	 * Loads additional specified Object into the context.
	 *
	 * @param objectIDs IDs of objects to load.
	 */
	public void loadAdditionalObjects(Collection<Long> objectIDs) {
		if (contextId == null) {
			throw new IllegalStateException("Context is not loaded.");
		}

		long repo = store.getCurrentRepository().getID();

		// Gated on MODEL content because the containing model of each object is loaded as well.
		if (content.contains(DataType.MODEL)) {
			boolean loadedDocuments = content.contains(DataType.DOCUMENT);

			// Objects are requested without a context id.
			List<JsonData> data = objectIDs.stream()
					.map(objectID -> store.rest(ObjectApiService.class)
					.getObject(repo, objectID, expansions(objectExpansions), null))
					.collect(Collectors.toList());

			Set<Long> containingModelIDs = new HashSet<>();
			List<RestData> added = new ArrayList<>();
			data.forEach(d -> {
				RestObject o = new RestObjectImpl(this, d, loadedDocuments);
				objectById.put(o.getId(), o);
				objectByUuid.put(o.getUUID(), o);
				allData.add(o);
				added.add(o);
				// Only the first listed model of each object is queued. loadAdditionalModels also
				// fetches the other missing objects shown in that model.
				List modelIDs = d.getList("models");
				if (modelIDs != null && !modelIDs.isEmpty()) {
					containingModelIDs.add((Long)modelIDs.get(0));
				}
			});
			loadAdditionalModels(containingModelIDs);
			// Runs after the models are in place so the new objects can resolve them.
			added.forEach(RestData::onContextLoaded);
		}
	}

	@Override
	public boolean isLoaded() {
		return contextId != null;
	}

	@Override
	public void dispose() {
		if (contextId == null) {
			throw new IllegalStateException("Context is not loaded.");
		}

		store.rest(ContextApiService.class).deleteModelContext(contextId);
	}

	@Override
	public MTStore getStore() {
		return store;
	}

	@Override
	public Collection<RestEdge> objectRelations(RestObject object) {
		// Scans every edge of every loaded model and matches by reference identity, so only the
		// object instance held by this context matches.
		return modelById.values().stream()
				.flatMap(m -> m.getEdges().stream())
				.filter(e -> e.getFrom().getObject() == object
				|| e.getTo().getObject() == object)
				.collect(Collectors.toList());
	}

	private static final int MAX_IMAGE_CACHE = 500;
	@SuppressWarnings("serial")
	private static final Map<URL, BufferedImage> images = new LinkedHashMap<URL, BufferedImage>() {
		@Override
		protected boolean removeEldestEntry(Map.Entry<URL, BufferedImage> eldest) {
			return size() > MAX_IMAGE_CACHE;
		}
	};

	@Override
	public BufferedImage image(URL url) {
		// Locking the shared map serialises lookups and loads across threads and contexts,
		// including the ImageIO.read call.
		synchronized (images) {
			if (url == null) {
				return null;
			} else if (images.containsKey(url)) {
				return images.get(url);
			} else {
				try {
					BufferedImage img = ImageIO.read(url);
					images.put(url, img);
					return img;
				} catch (IOException ex) {
					Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
					images.put(url, null);
					return null;
				}
			}
		}
	}

	/**
	 * Percentage of steps done, truncated: count 1 of total 3 gives 33.
	 */
	private int progress(int total, int count) {
		return (int) (((float)count / (float)total) * 100.0f);
	}

	/**
	 * Turns a collection's toString into a comma list for the REST expansion argument: [A, B]
	 * becomes A,B. Any spaces inside element names are removed as well.
	 */
	public static String expansions(Collection<?> expansions) {
		return expansions
				.toString()
				.replaceAll("[\\[\\] ]", "");
	}
}
