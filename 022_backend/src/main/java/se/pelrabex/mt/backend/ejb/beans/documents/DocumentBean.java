/*
 * Keeps, for each repository, workspace and language, a cached map of document sources keyed by
 * source ID, and answers source, document-ID and document lookups from it. Each call to
 * getDocumentSources refreshes that map: it puts in a new lazily initialised native source (plus
 * an example source in development mode), then loads the plug-in supplied sources through
 * PluginBean, initialising each with its stored settings. A second per-context map remembers which
 * plug-in sources were active last time, so sources a plug-in no longer supplies are dropped from
 * the cache.
 */
package se.pelrabex.mt.backend.ejb.beans.documents;

import jakarta.ejb.Singleton;
import jakarta.inject.Inject;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.documents.MetaDataType;
import se.pelrabex.mt.backend.ejb.beans.documents.exampledocumentsource.ExampleDocumentSource;
import se.pelrabex.mt.backend.ejb.beans.plugins.PluginBean;
import se.pelrabex.mt.backend.ejb.beans.query.QueryBean;
import se.pelrabex.mt.backend.web.db.entities.ExternalDocEntity;
import se.pelrabex.mt.backend.web.db.entities.LanguageEntity;
import se.pelrabex.mt.backend.web.injection.ServerMode;

@Singleton
public class DocumentBean {
	/**
	 * Plug-in identifier under which per-source settings rows are stored; getPluginData filters on
	 * it together with the repository and source ID.
	 */
	private static final String SETTINGS_PLUGIN_PROVIDER_UUID = "aa80b307-498a-475e-9e33-2c7edf04896c";

	@Inject
	private Logger logger;

	// mt-backend EntityManager
	@PersistenceContext(unitName = "mt-backend")
	private EntityManager em;

	@Inject
	private QueryBean queryBean;

	@Inject
	private PluginBean pluginBean;

	@Inject
	private ServerMode serverMode;

	/**
	 * Per context, the source-ID-to-source map whose values getDocumentSources returns; it is
	 * changed in place on every refresh.
	 */
	private Map<RepoContext, Map<String, DocumentSource>> documentSources = new HashMap<>();
	/**
	 * Per context, the plug-in sources that were active after the previous refresh; used only to
	 * find sources that have since disappeared.
	 */
	private Map<RepoContext, Map<String, DocumentSource>> extensionDocumentSources = new HashMap<>();

	/**
	 * Triggers a full refresh of the context's sources, then returns only their IDs.
	 */
	public Set<String> getSources(long repoId, long workspaceId, long languageId) {
		return getDocumentSources(repoId, workspaceId, languageId).stream().map(DocumentSource::getID).collect(Collectors.toSet());
	}

	/**
	 * Returns an empty list when the source ID is not known in this context.
	 */
	public List<String> getDocumentIDs(long repositoryId, long workspaceId, long languageId, String sourceId) {
		DocumentSource source = getDocumentSource(repositoryId, workspaceId, languageId, sourceId);
		if (source == null)
			return List.of();

		// Get the first metadatatype marked with TITLE, or null if none
		MetaDataType sortType = source
				.getMetaDataTypes()
				.stream()
				.filter(t -> t.isValue(MetaDataType.ColumnType.TITLE))
				.findAny()
				.orElse(null);

		return source.getDocumentIDs(Set.of(), sortType, true);
	}

	public List<Document> getDocuments(long repositoryId, long workspaceId, long languageId, String sourceId, List<String> keys) {
		DocumentSource source = getDocumentSource(repositoryId, workspaceId, languageId, sourceId);
		if (source == null)
			return List.of();

		// All of the source's metadata types are requested for every document.
		return source.getDocuments(keys, source.getMetaDataTypes());
	}

	public boolean isMTDocument(Document doc) {
		return asMTDocument(doc).isPresent();
	}

	/**
	 * Empty when the document has no "mt.source" metadata; when present, its data must be an
	 * ExternalDocEntity or the cast throws ClassCastException.
	 */
	public Optional<ExternalDocEntity> asMTDocument(Document doc) {
		return doc.getMetaData("mt.source")
				.map(md -> (ExternalDocEntity) md.getData());
	}

	/**
	 * Returns null when no source has that ID; the cache is keyed by ID, so at most one can match.
	 */
	public DocumentSource getDocumentSource(long repoId, long workspaceId, long languageId, String sourceId) {
		return getDocumentSources(repoId, workspaceId, languageId).stream()
				.filter(ds -> ds.getID().equals(sourceId))
				.findAny()
				.orElse(null);
	}

	/**
	 * Native sources are put first and extension sources second, so an extension with the same ID
	 * as a native source replaces it. The returned collection is a live view of the cached map,
	 * not a copy.
	 */
	public Collection<DocumentSource> getDocumentSources(long repoId, long workspaceId, long languageId) {

		RepoContext cacheKey = new RepoContext(repoId, workspaceId, languageId);
		Map<String, DocumentSource> sources = documentSources.computeIfAbsent(cacheKey, k -> new HashMap<>());

		createOrReplaceNativeDocumentSources(repoId, workspaceId, languageId, sources);
		loadNewAndUpdatedExtensionDocumentSources(cacheKey, repoId, sources);

		return sources.values();
	}

	private void createOrReplaceNativeDocumentSources(long repositoryId, long workspaceId, long languageId, Map<String, DocumentSource> sources) {

		// em.find yields null for an unknown language ID, and that null is passed on to the native
		// source unchanged.
		LanguageEntity languageEntity = em.find(LanguageEntity.class, languageId);
		DocumentSource mtDocumentSource = createMTDocumentSource(repositoryId, workspaceId, languageEntity);
		// Putting under the same ID replaces the previous call's instance, so each refresh yields
		// a new, uninitialised native source.
		sources.put(mtDocumentSource.getID(), mtDocumentSource);

		// Use development configuration to add an example document source
		if (ServerMode.DEVELOPMENT.equals(serverMode)) {
			DocumentSource exampleDocumentSource = new ExampleDocumentSource();
			sources.put(exampleDocumentSource.getID(), exampleDocumentSource);
		}
	}

	/**
	 * The proxy answers the listed methods without initialising; any other method first calls
	 * initialize with null settings, once per proxy instance.
	 */
	private DocumentSource createMTDocumentSource(long repositoryId, long workspaceId, LanguageEntity language) {
		MTDocumentSource internalDocSource = new MTDocumentSource(queryBean, em, repositoryId, workspaceId, language);
		return LazyMTDocumentSource.create(DocumentSource.class, internalDocSource, null,
			LazyMTDocumentSource.excludeMethods(Set.of(
					"getRepositoryId",
					"getWorkspaceId",
					"getLanguage",
					"getID",
					"getIcon",
					"getTitle",
					"getColor")));
	}

	/**
	 * Load document source extensions, supplied by documents plug-ins.
	 */
	private void loadNewAndUpdatedExtensionDocumentSources(RepoContext cacheKey, long repositoryId, Map<String, DocumentSource> sources) {

		Map<String, DocumentSource> previousExtensionSources = extensionDocumentSources.computeIfAbsent(cacheKey, k -> new HashMap<>());
		Map<String, DocumentSource> activeExtensionSources = new HashMap<>();

		// Every refresh re-reads the plug-in services and calls initialize on each returned
		// instance again.
		for (DocumentSource documentSource : pluginBean.getSpiServices(repositoryId, DocumentSource.class)) {

			try {
				// The source counts as active before it is initialised, so one whose initialize
				// throws is not removed below; an earlier instance with that ID stays in the
				// cache.
				activeExtensionSources.put(documentSource.getID(), documentSource);
				logger.info("Loading document source extension: " + documentSource.getID());
				String pluginData = getPluginData(repositoryId, documentSource.getID());
				documentSource.initialize(pluginData);
				sources.put(documentSource.getID(), documentSource);
			} catch (Exception e) {
				logger.log(Level.WARNING, "Failed to initialize document source extension " + documentSource.getID(), e);
			}

		}

		// Remove non-active extension sources that are no longer in use
		previousExtensionSources.entrySet().stream()
				.filter(entry -> !activeExtensionSources.containsKey(entry.getKey()))
				.filter(entry -> sources.get(entry.getKey()) == entry.getValue())
				.map(Map.Entry::getKey)
				.forEach(sources::remove);

		// Reset active extension sources
		previousExtensionSources.clear();
		// Replacing the remembered set makes the next refresh remove only sources missing since
		// now. Example: round one returns A and B, round two returns only A, so B is removed, but
		// only while the cached B is still the recorded instance; a native source sharing B's ID
		// is kept.
		previousExtensionSources.putAll(activeExtensionSources);
	}

	/**
	 * Returns null when no settings row exists, and the first row when there are several.
	 */
	private String getPluginData(long repoId, String documentSourceId) {
		String jpql = """
					SELECT      data.textContent
					FROM        PluginDataEntity data
					WHERE       data.plugin = :pluginUUID AND
								data.repositoryID = :repositoryID AND
								data.key = :key
				""";
		List<String> result = em.createQuery(jpql)
				.setParameter("pluginUUID", SETTINGS_PLUGIN_PROVIDER_UUID)
				.setParameter("repositoryID", repoId)
				.setParameter("key", documentSourceId)
				.getResultList();
		return result.isEmpty() ? null : result.getFirst();
	}

	/**
	 * A record compares by its three IDs, so equal contexts share one cache entry.
	 */
	private record RepoContext(long repositoryId, long workspaceId, long languageId) {
	}
}
