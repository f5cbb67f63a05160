/*
 * Runs a configured custom publish from start to finish: it gathers models, symbols and documents
 * from the store, sends each one through the configured write steps, and then runs the post steps,
 * adds any extra resources and uploads the result. Extension collections are set on the engine
 * beforehand and are copied into a new Context on every run. run is the only entry point.
 * createSteps builds the pre, write and post step lists, and writeModel writes one model's
 * contents. A CacheStep runs alongside the configured write steps and records which referenced
 * models, symbols and documents were never written, and run then fetches and writes those in later
 * rounds. Everything is built in a temporary directory, which is deleted when run ends, whether it
 * succeeds, fails or is aborted.
 */
package se.pelrabex.mt.publish.custom.engine;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributePresenter;
import se.pelrabex.extensions.attribute.AttributeWebWidget;
import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.Document.DocumentID;
import se.pelrabex.extensions.exportservice.MTExportService;
import se.pelrabex.extensions.imageexport.ModelImageExporter;
import se.pelrabex.extensions.publish.ContentFilter;
import se.pelrabex.extensions.publish.MenuProvider;
import se.pelrabex.extensions.publish.ModelFieldProvider;
import se.pelrabex.extensions.publish.PublishActions;
import se.pelrabex.extensions.publish.PublishListProvider;
import se.pelrabex.extensions.publish.PublishProfileLocatorService;
import se.pelrabex.extensions.publish.PublishRuntimeFilter;
import se.pelrabex.extensions.publish.PublishService;
import se.pelrabex.extensions.publish.VertexFieldProvider;
import se.pelrabex.extensions.publish.custom.ConfigStep;
import se.pelrabex.extensions.publish.custom.ConfigStepElement;
import se.pelrabex.extensions.publish.custom.CustomPublishConfig;
import se.pelrabex.extensions.publish.custom.CustomPublishException;
import se.pelrabex.extensions.publish.custom.PublishResource;
import se.pelrabex.extensions.renderer.ModelDecorator;
import se.pelrabex.extensions.renderer.RendererService;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.query.MTModelQuery;
import se.pelrabex.extensions.store.query.MTQueryProvider;
import se.pelrabex.extensions.store.query.MTSymbolQuery;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.extensions.uploadservice.UploadProfile;
import se.pelrabex.extensions.xml.XMLService;
import se.pelrabex.mt.publish.custom.Babel;
import se.pelrabex.mt.publish.custom.config.CustomExportConfigImpl;
import se.pelrabex.mt.publish.custom.config.ExportStep;
import se.pelrabex.mt.publish.custom.config.settings.ConfigSettingsImpl;
import se.pelrabex.mt.publish.custom.engine.steps.CacheStep;
import se.pelrabex.mt.publish.custom.engine.steps.PostStep;
import se.pelrabex.mt.publish.custom.engine.steps.PreStep;
import se.pelrabex.mt.publish.custom.engine.steps.StepFactory;
import se.pelrabex.mt.publish.custom.engine.steps.WriteStep;
import se.pelrabex.mt.tools.file.FileUtil;

/**
 * Holds the collaborators given to the constructor and the extension collections set through
 * setters; the step lists are instance state that each call to run replaces.
 */
public class CustomExportEngine {

	private final MTStore store;
	private final XMLService xmlService;
	private final MTExportService exportService;
	private final RendererService rendererService;
	private final WidgetFactory widgets;
	private final PublishListProvider listProvider;

	/**
	 * Assigned only by createSteps, so they stay null until run has been called, and each run
	 * starts with new lists.
	 */
	private List<PreStep> preSteps;
	private List<WriteStep> writeSteps;
	private List<PostStep> postSteps;

	/**
	 * Each setter stores the caller's collection itself, replacing these defaults; both the empty
	 * ArrayList defaults and the Collections.emptyList defaults act as empty collections for the
	 * loops in run.
	 */
	private Collection<VertexFieldProvider> vertexFieldProviders = new ArrayList<>();
	private Collection<ModelFieldProvider> modelFieldProviders = new ArrayList<>();
	private Collection<MTQueryProvider> queryProviders = new ArrayList<>();
	private Collection<ModelDecorator> modelDecorators = new ArrayList<>();
	private Collection<PublishService> publishServices = Collections.emptyList();
	private Collection<PublishProfileLocatorService> profileLocators = Collections.emptyList();
	private Collection<PublishRuntimeFilter> runtimeFilters = Collections.emptyList();
	private Collection<PublishActions> publishActions = Collections.emptyList();
	private Collection<ModelImageExporter> imageExporters = new ArrayList<>();
	private Collection<MenuProvider> menuProviders = new ArrayList<>();
	private Collection<AttributeWebWidget> webWidgets = new ArrayList<>();
	private Collection<AttributeDataType> dataTypes = new ArrayList<>();
	private Collection<AttributePresenter> presenters = new ArrayList<>();

	/**
	 * Passed unchanged to PublishActions.uploadFinished once a run ends without a user abort.
	 */
	private boolean notifySubscribers = false;

	public CustomExportEngine(XMLService xmlService,
			MTExportService exportService, RendererService rendererService, MTStore store, WidgetFactory widgets, PublishListProvider listProvider, Locale locale) {

		this.store = store;
		this.xmlService = xmlService;
		this.exportService = exportService;
		this.rendererService = rendererService;
		this.widgets = widgets;
		this.listProvider = listProvider;
		// The locale is set on the shared instance returned by Babel.getInstance(), and all
		// progress step titles in run are read from that instance.
		Babel.getInstance().setLocale(locale);
	}

	public Collection<AttributeWebWidget> getAttributeWebWidgets() {

		return this.webWidgets;
	}

	public void setWebWidgets(Collection<AttributeWebWidget> webWidgets) {

		this.webWidgets = webWidgets;
	}

	public Collection<AttributeDataType> getAttributeDataTypes() {

		return this.dataTypes;
	}

	public void setDataTypes(Collection<AttributeDataType> dataTypes) {

		this.dataTypes = dataTypes;
	}

	public Collection<AttributePresenter> getAttributePresenters() {

		return this.presenters;
	}

	public void setPresenters(Collection<AttributePresenter> presenters) {

		this.presenters = presenters;
	}

	public void setNotifySubscribers(boolean notifySubscribers) {

		this.notifySubscribers = notifySubscribers;
	}

	public void setImageExporters(Collection<ModelImageExporter> imageExporters) {

		this.imageExporters = imageExporters;
	}

	public void setMenuProviders(Collection<MenuProvider> menuProviders) {

		this.menuProviders = menuProviders;
	}

	public void setVertexFieldProviders(Collection<VertexFieldProvider> providers) {

		this.vertexFieldProviders = providers;
	}

	public void setQueryProviders(Collection<MTQueryProvider> providers) {

		this.queryProviders = providers;
	}

	public void setModelFieldProviders(Collection<ModelFieldProvider> providers) {

		this.modelFieldProviders = providers;
	}

	public void setModelDecorators(Collection<ModelDecorator> modelDecorators) {

		this.modelDecorators = modelDecorators;
	}

	public void setPublishServices(Collection<PublishService> publishServices) {

		this.publishServices = publishServices;
	}

	public void setProfileLocators(
			Collection<PublishProfileLocatorService> profileLocators) {

		this.profileLocators = profileLocators;
	}

	public void setRuntimeFilters(Collection<PublishRuntimeFilter> runtimeFilters) {

		this.runtimeFilters = runtimeFilters;
	}

	public void setPublishActions(Collection<PublishActions> publishActions) {
	
		this.publishActions = publishActions;
	}

	/**
	 * Errors are not thrown to the caller; any Exception inside the main block goes to
	 * progress.exception. progress.finished is called after a normal end or an exception, but an
	 * abort returns from inside the try, so finished and uploadFinished are skipped in that case.
	 */
	public void run(
			CustomPublishConfig customConfig,
			Collection<MTLanguage> allLanguages,
			ProgressCallback progress,
			UploadProfile uploadProfile,
			BiFunction<Path, String, Boolean> serviceRemoveFilter,
			Map<String, String> transformParameters,
			MTColorScheme colorScheme,
			PublishResource... resources) {

		File dir = null;
		try {
			// Every file the steps produce is written here, and this directory is the source of
			// the upload.
			dir = FileUtil.createTempDir("2c8-publish");

			if(!dir.exists()) {
				dir.mkdirs();
			}

			// A config of any other class fails this cast with a ClassCastException, which the
			// catch below sends to progress.exception.
			CustomExportConfigImpl config = (CustomExportConfigImpl) customConfig;

			Context context = new Context();

			context.setStore(store);
			context.setOutputDirectory(dir);
			context.setColorScheme(colorScheme);
			context.setTransformParameters(transformParameters);
			context.setRenderService(rendererService);
			context.setXMLService(xmlService);
			context.setExportService(exportService);
			context.setListProvider(listProvider);
			// Variables and the substitution come from the store's current repository at the
			// moment run is called.
			context.setVariables(store.getCurrentRepository().findVariables());
			context.setVariableSubstitution(store.getCurrentRepository().createVariableSubstitution());

			context.setVertexFieldProviders(vertexFieldProviders);
			context.setModelFieldProviders(modelFieldProviders);

			context.setWebWidgets(webWidgets);
			context.setPresenters(presenters);
			context.setDataTypes(dataTypes);
			context.setQueryProviders(queryProviders);

			context.setModelDecorators(modelDecorators);

			context.setPublishServices(publishServices);
			context.setProfileLocators(profileLocators);
			context.setImageExporters(imageExporters);
			context.setMenuProviders(menuProviders);

			context.setProgressCallback(progress);

			Collection<MTLanguage> languages = new ArrayList<>();

			// Only languages the settings accept are kept; for example, if 2 of 5 given languages
			// pass isLanguageIncluded, the context holds those 2 together with the store's current
			// language.
			for(MTLanguage lang : allLanguages) {
				if(((ConfigSettingsImpl) config.getSettings()).isLanguageIncluded(lang, context)) {
					languages.add(lang);
				}
			}

			context.setLanguages(languages, store.getCurrentLanguage());

			if(context.getOutputDirectory() == null) {
				throw new IllegalStateException("Output directory is null in profile");
			}

			// config.init gets the fully filled context, including the filtered languages, before
			// any step is created from the config.
			config.init(context);

			createSteps(config, store, context);

			int current;

			// Pre steps run before progress.startProgress, and the abort flag is checked before
			// each one.
			for(current = 0;current < preSteps.size();current++) {
				if(progress.isUserAborting()) {
					progress.aborted();
					// Returning here still runs the finally block, which deletes the temporary
					// directory.
					return;
				}

				PreStep step = preSteps.get(current);
				step.execute(progress);
			}

			// Content is built only after every pre step has run, so it sees whatever those steps
			// changed.
			ExportContent content = new ExportContent(store, config.getSettings(), context.getQueryProviders());

			context.setContent(content);

			// Config resources are unpacked into the output directory before any write step runs.
			config.unpack(context.getOutputDirectory());

			// Six fixed slots plus one per post step. For example, with 2 post steps the indices
			// are: 0 collecting, 1 preloading, 2 models, 3 documents, 4 and 5 post steps, 6
			// external resources and 7 upload, which is 8 in total.
			int numSteps = postSteps.size() + 6;
			current = 0;
			progress.startProgress(numSteps);

			if(progress.isUserAborting()) {
				progress.aborted();
				return;
			}

			progress.startStep(current++, Babel.getInstance().getString("CustomExportEngineImpl.collectingContent"), false);
			progress.stepProgress(10);

			// Both queries run inside the collecting step, and stepProgress reports fixed marks of
			// 10, 50, 75 and 100 around them.
			MTIterator<MTCompleteModel> models = content.findModels();

			progress.stepProgress(50);

			if(progress.isUserAborting()) {
				progress.aborted();
				return;
			}

			MTIterator<Document> documents = content.findDocuments();

			progress.stepProgress(75);

			if(progress.isUserAborting()) {
				progress.aborted();
				return;
			}

			progress.stepProgress(100);

			SummaryCache summaryCache = new SummaryCache(context, config.getSettings());

			context.setCache(summaryCache);
			
			// The cache step gets no config element and no widget factory, unlike the configured
			// steps built in createSteps.
			CacheStep cacheStep = new CacheStep(summaryCache);
			
			cacheStep.init(store, context, null, null);
			// It goes last in writeSteps, so it sees every item after all configured writers have
			// handled it. Because createSteps makes a new list on each run, cache steps do not
			// pile up across runs.
			writeSteps.add(cacheStep);
			
			context.setRuntimeFilter(new RuntimeFilter(this.runtimeFilters, content.getNamedQuery()));

			// A failing action is logged as a warning and does not stop the publish.
			for(PublishActions actions:this.publishActions) {
				try {
					actions.beforeWriteSteps(context.getOutputDirectory());
				} catch(Throwable thr) {
					Logger.getLogger(getClass().getName()).log(Level.WARNING, null, thr);
				}
			}
			
			// The IDs of the preloaded documents go to the cache step once preloading has
			// finished.
			progress.startStep(current++, Babel.getInstance().getString("CustomExportEngineImpl.preloadingDocuments"), true);
			summaryCache.preloadDocuments();
			cacheStep.setPreloadedDocuments(summaryCache.getDocumentIDs());

			// These sets are filled by writeModel and hold what has already been written across
			// the whole run.
			Set<DocumentID> visitedDocIdsAll = new HashSet<>();
			Set<Long> visitedSymIdsAll = new HashSet<>();
			Set<Long> visitedModelIdsAll = new HashSet<>();

			if(progress.isUserAborting()) {
				progress.aborted();
				return;
			}

			progress.startStep(current++, Babel.getInstance().getString("CustomExportEngineImpl.creatingXMLFromModels"), false);

			// Progress is the iterator position over the size; for example, position 3 of 12 gives
			// 25 percent.
			int totalModels = models == null ? 0 : models.getSize();

			while(models != null && models.hasNext()) {
				if(progress.isUserAborting()) {
					progress.aborted();
					return;
				}

				MTCompleteModel model = models.next();

				// Models repeated in the iterator are handled once. An ID is marked visited even
				// when content.filter rejects the model, so a later copy of that model is not
				// tried again.
				if(model != null && !visitedModelIdsAll.contains(model.getID())) {
					visitedModelIdsAll.add(model.getID());
					if (content.filter(model)) {
						writeModel(model, writeSteps, visitedSymIdsAll, visitedDocIdsAll, content, summaryCache);
					}
				}

				int percentComplete = (int) ((models.getPosition() / (float) totalModels) * 100.0f);

				progress.stepProgress(percentComplete);
			}

			// The cache step collects UUIDs of models that were referenced but not written. Each
			// round writes those models, then takes the newly reported set and drops the UUIDs
			// that were just handled, and the loop ends when nothing new is left.
			Set<String> uuidBuffer = cacheStep.getAndClearMissingModels();
			while (!uuidBuffer.isEmpty()) {
				// With the LOCKED_REVISIONS filter, the query is limited to locked revisions in
				// the same way as the main content query, based on isIncludeNonRevised.
				MTModelQuery query = store.getCurrentWorkspace().createQuery().models().selectByUUID(new ArrayList<String>(uuidBuffer));
				if (content.getModelFilters().contains(ExportContent.ContentFilter.LOCKED_REVISIONS)) {
					query = query.withLockedRevisions(content.isIncludeNonRevised());
				}

				// Models fetched here do not pass through content.filter, but writeModel still
				// filters their vertices and still runs afterWriteModel.
				for (MTCompleteModel model : query.execute().getCompleteIterator(MTCompleteModel.class)) {
					if (model != null) {
						writeModel(model, writeSteps, visitedSymIdsAll, visitedDocIdsAll, content, summaryCache);
					}
				}
				Set<String> processed = new HashSet<>(uuidBuffer);
				uuidBuffer = cacheStep.getAndClearMissingModels();
				uuidBuffer.removeAll(processed);
			}

			// Symbols that were referenced but not written are resolved in the same rounds as
			// models. Each symbol goes straight to every write step, without vertex or document
			// handling and without updating the visited sets.
			uuidBuffer = cacheStep.getAndClearMissingSymbols();

			while (!uuidBuffer.isEmpty()) {
				MTSymbolQuery query = store.getCurrentWorkspace().createQuery().symbols().selectByUUID(new ArrayList<String>(uuidBuffer));
				if (content.getModelFilters().contains(ExportContent.ContentFilter.LOCKED_REVISIONS)) {
					query = query.inLockedModels(content.isIncludeNonRevised());
				}

				for (MTCompleteSymbol symbol : query.execute().getCompleteIterator(MTCompleteSymbol.class)) {
					if (symbol != null) {
						for (WriteStep writer : writeSteps) {
							writer.write(symbol);
						}
					}
				}
				Set<String> processed = new HashSet<>(uuidBuffer);
				uuidBuffer = cacheStep.getAndClearMissingSymbols();
				uuidBuffer.removeAll(processed);
			}

			int totalDocuments = documents == null ? 0 : documents.getSize();

			progress.startStep(current++, Babel.getInstance().getString("CustomExportEngineImpl.creatingXMLFromDocuments"), false);

			while(documents != null && documents.hasNext()) {
				if(progress.isUserAborting()) {
					progress.aborted();
					return;
				}

				Document doc = documents.next();

				// A document already written through a model in writeModel is not written again.
				if (!visitedDocIdsAll.contains(doc.getID())) {
					for (WriteStep writer : this.writeSteps) {
						writer.write(doc);
					}
				}

				int percentComplete = (int) ((documents.getPosition() / (float) totalDocuments) * 100.0f);

				progress.stepProgress(percentComplete);
			}

			// Documents that were referenced but not written are fetched by ID from the document
			// sources in repeated rounds, the same way as models and symbols.
			Set<DocumentID> docBuffer = cacheStep.getAndClearMissingDocuments();
			while (!docBuffer.isEmpty()) {
				MTIterator<Document> iter = store.getCurrentWorkspace().createQuery().documentSources().select(new ArrayList<DocumentID>(docBuffer)).execute().getIterator(Document.class);
				while (iter.hasNext()) {
					Document doc = iter.next();
					if (doc != null) {
						for (WriteStep writer : this.writeSteps) {
							writer.write(doc);
						}
					}
				}
				Set<DocumentID> processed = new HashSet<>(docBuffer);
				docBuffer = cacheStep.getAndClearMissingDocuments();
				docBuffer.removeAll(processed);
			}

			// finished is called once on every write step, including the cache step, after all the
			// missing-item rounds are done.
			for (WriteStep writer : this.writeSteps) {
				writer.finished();
			}

			for(int postStepIndex = 0;postStepIndex < this.postSteps.size();postStepIndex++) {
				if(progress.isUserAborting()) {
					progress.aborted();
					return;
				}

				PostStep step = postSteps.get(postStepIndex);

				// Post step i uses progress index i + 4, after the four fixed steps started
				// earlier. Each post step gets the summary cache that the write phase filled.
				progress.startStep(postStepIndex + 4, step.getDescription(), step.isIndeterminate());
				step.execute(summaryCache, progress);
			}

			progress.startStep(this.postSteps.size() + 4, Babel.getInstance().getString("creating.external.resources"), true);

			// Each resource gets a filter that answers from the summary cache, so it can include
			// only the models, symbols and documents that were actually published, and only in the
			// selected languages.
			for(PublishResource resource:resources) {
				resource.addTo(dir.toPath(), new ContentFilter() {

					@Override
					public Set<MTLanguage> getLanguages() {

						return new HashSet<>(context.getLanguages());
					}

					@Override
					public boolean isModelIncluded(String uuid) {

						return summaryCache.hasModel(uuid);
					}

					@Override
					public boolean isSymbolIncluded(String uuid) {

						return summaryCache.hasSymbol(uuid);
					}

					@Override
					public boolean isDocumentIncluded(DocumentID id) {

						return summaryCache.hasDocument(id);
					}
					
				});
			}
			
			// Called after all files are in place and before any upload; failures are logged and
			// ignored.
			for(PublishActions actions:this.publishActions) {
				try {
					actions.beforeUpload(uploadProfile, context.getOutputDirectory());
				} catch(Throwable thr) {
					Logger.getLogger(getClass().getName()).log(Level.WARNING, null, thr);
				}
			}
			
			int startUpload = this.postSteps.size() + 4;
			int nextStep = startUpload + 1;

			// index.html is preferred. If there is none, the browsable file name becomes
			// index.aspx, even if that file does not exist either.
			String indexFileName = "index.html";
			Path indexFile = dir.toPath().resolve(indexFileName);
			
			if(!Files.exists(indexFile)) {
				indexFileName = "index.aspx";
				indexFile = dir.toPath().resolve(indexFileName);
			}
			
			progress.startStep(nextStep, Babel.getInstance().getString("uploadingProfile"), false);

			// A zipped upload sends the whole directory in one call with the caller's remove
			// filter, and the browsable path is set only when the upload is not zip-only.
			if(uploadProfile.isZipped()) {
				if(!uploadProfile.isZipOnly()) {
					uploadProfile.setBrowsablePath(indexFileName);
				}

				uploadProfile.upload(dir, serviceRemoveFilter, progress);
			} else {
				// Make sure that the index file is transferred last.
				uploadProfile.setBrowsablePath(indexFileName);
				// Only top-level names are collected, and this happens before the index file is
				// moved out, so the index name is in the set as well.
				Set<String> uploadedFiles;
				try (Stream<Path> listing = Files.list(dir.toPath())) {
					uploadedFiles = listing
						.map(Path::getFileName)
						.map(Path::toString)
						.collect(Collectors.toSet());
				}

				Path tmpDir = null;
				
				// The index is moved to its own temporary directory so that the first upload sends
				// everything except the index.
				if(Files.exists(indexFile)) {
					tmpDir = Files.createTempDirectory("2c8-publish-tmp");
					Files.move(indexFile, tmpDir.resolve(indexFileName));
				}
				
				// The remove filter here always returns false, so this pass only adds files and
				// deletes nothing remote.
				uploadProfile.upload(dir, (path,name) -> false, progress);

				progress.startStep(++nextStep, Babel.getInstance().getString("uploadingProfile"), false);

				if(tmpDir != null) {
					uploadProfile.upload(tmpDir.toFile(), (path, name) -> false, progress);
					FileUtil.deltree(tmpDir.toFile());
				}

				// Upload an empty directory so that only stale remote files are removed
				tmpDir = Files.createTempDirectory("2c8-publish-tmp");
				// Uploading an empty directory sends no files. A remote name is removed only if it
				// is not among the uploaded top-level names and the caller's filter also accepts
				// it.
				uploadProfile.upload(tmpDir.toFile(), (path, name) -> ! uploadedFiles.contains(name) && serviceRemoveFilter.apply(path, name), progress);

				FileUtil.deltree(tmpDir.toFile());
			}

			// On success the directory is deleted here; the finally block covers exceptions and
			// early returns.
			if(dir.exists()) {
				FileUtil.deltree(dir);
			}
		} catch(Exception ex) {
			// The exception is passed to progress and not rethrown, so the code after the try
			// still runs.
			progress.exception(ex);
		} finally {
			// Errors while deleting are only logged, so cleanup never hides the result of the
			// publish.
			if(dir != null && dir.exists()) {
				try {
					FileUtil.deltree(dir);
				} catch(Exception ex) {
					Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
				}
			}
		}

		// Unlike the earlier action hooks, uploadFinished is not wrapped, so an exception here
		// reaches the caller and progress.finished is not called.
		if(!progress.isUserAborting()) {
			for(PublishActions actions:this.publishActions) {
				actions.uploadFinished(this.notifySubscribers);
			}
		}

		progress.finished();
	}

	/**
	 * True when at least one ID has the source "mt.documents"; an empty set gives false.
	 */
	private boolean containsNativeDocuments(Set<DocumentID> docs) {

		return docs.stream()
				.map(DocumentID::getSource)
				.filter(source -> "mt.documents".equals(source))
				.findAny().isPresent();
	}

	/**
	 * True when at least one ID has a source other than "mt.documents", including a null source;
	 * an empty set gives false.
	 */
	private boolean containsForeignDocuments(Set<DocumentID> docs) {

		return docs.stream()
				.map(DocumentID::getSource)
				.filter(source -> ! "mt.documents".equals(source))
				.findAny().isPresent();
	}

	/**
	 * Each write step handles the whole model in turn: first the model, then each included vertex
	 * with its symbol's documents, then the documents connected to the model. After all steps, the
	 * publish actions receive the model together with its included vertices.
	 */
	private void writeModel(
		MTCompleteModel model,
		List<WriteStep> writeSteps,
		Set<Long> visitedSymIdsAll,
		Set<DocumentID> visitedDocIdsAll,
		ExportContent content, 
		SummaryCache cache
	) throws Exception {

		for (WriteStep writer : writeSteps) {
			// The visited sets are new for each step and each model, so every writer gets each
			// symbol and document of this model once, even when other writers or models have
			// already written it.
			Set<DocumentID> visitedDocIdsInThisStep = new HashSet<>();
			Set<Long> visitedSymIdsInThisStep = new HashSet<>();

			writer.write(model);

			for(MTCompleteVertex v : model.getVertices()) {
				if (!content.filter(v)) {
					continue;
				}
				
				MTCompleteSymbol symbol = v.getSymbol();

				// Only the first included vertex of each symbol is written. Later vertices with
				// the same symbol are skipped completely, including their documents.
				if(!visitedSymIdsInThisStep.contains(symbol.getID())) {
					writer.write(v);
					visitedSymIdsInThisStep.add(symbol.getID());
				} else {
					continue;
				}

				// Documents come from the summary cache that was preloaded earlier, not from new
				// store queries.
				Collection<Document> docs = cache.getDocuments(symbol);

				for (Document doc : docs) {
					if (!visitedDocIdsInThisStep.contains(doc.getGlobalID())) {
						writer.write(doc);
						visitedDocIdsInThisStep.add(doc.getGlobalID());
					}
				}
			}
			
			for(Document doc:cache.getDocuments(model.getConnectedDocumentIDs())) {
				if(!visitedDocIdsInThisStep.contains(doc.getGlobalID())) {
					writer.write(doc);
					visitedDocIdsInThisStep.add(doc.getGlobalID());
				}
			}

			// After each step these IDs are added to the run-wide sets, which let the documents
			// phase in run skip documents already written.
			visitedSymIdsAll.addAll(visitedSymIdsInThisStep);
			visitedDocIdsAll.addAll(visitedDocIdsInThisStep);
		}
		
		// The included vertices are collected only when there are actions to call. They use the
		// same content.filter test as the write loop above.
		if(!this.publishActions.isEmpty()) {
			Collection<MTCompleteVertex> included = new HashSet<>();
			
			for(MTCompleteVertex vertex : model.getVertices()) {
				if (content.filter(vertex)) {
					included.add(vertex);
				}
			}

			for(PublishActions actions:this.publishActions) {
				try {
					actions.afterWriteModel(model, included);
				} catch(Throwable thr) {
					Logger.getLogger(getClass().getName()).log(Level.WARNING, null, thr);
				}
			}
		}
	}

	/**
	 * Builds all three step lists again from the config's steps, in config order. The order within
	 * each list is the order in which run executes them.
	 */
	private void createSteps(CustomExportConfigImpl config, MTStore store, Context context) throws CustomPublishException {
		StepFactory factory = new StepFactory();

		this.preSteps = new ArrayList<>();
		this.writeSteps = new ArrayList<>();
		this.postSteps = new ArrayList<>();

		for(ConfigStep configStep : config.getSteps()) {
			// The step's tag name comes from a ConfigStepElement annotation on one of its interfaces
			ConfigStepElement annotation = null;

			Class cls = configStep.getClass();

			// Only interfaces declared directly on the step's class are checked, not those of
			// superclasses. The first one with the annotation decides the tag name.
			for (Class iface : cls.getInterfaces()) {
				annotation = (ConfigStepElement) iface.getAnnotation(ConfigStepElement.class);

				if (annotation != null) {
					break;
				}
			}

			if(annotation == null) {
				throw new IllegalStateException("Class " + cls.getName() + " does not have a ConfigStepElement annotation");
			}

			// The factory maps the annotation's tag name to an engine step, and the step is
			// initialised with the config element and the widget factory.
			ExportStep step = factory.createStep(annotation.tagName());

			step.init(store, context, configStep, widgets);

			// A step that implements more than one phase interface is added to every matching
			// list. A step that implements none of them aborts the whole build with a
			// CustomPublishException.
			boolean isAnyStep = false;

			if(step instanceof PreStep) {
				preSteps.add((PreStep) step);
				isAnyStep = true;
			}

			if (step instanceof WriteStep) {
				writeSteps.add((WriteStep) step);
				isAnyStep = true;
			}

			if(step instanceof PostStep) {
				this.postSteps.add((PostStep) step);
				isAnyStep = true;
			}

			if(!isAnyStep) {
				throw new CustomPublishException("The class " + step.getClass().getName() + " is neither a PreStep, WriteStep nor a PostStep");
			}
		}
	}
}
