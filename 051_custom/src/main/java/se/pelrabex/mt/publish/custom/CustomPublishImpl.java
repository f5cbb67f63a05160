/*
 * Turns a profile zip into a custom export configuration and runs an export engine over it with
 * every collaborator collected so far. Single services arrive through setters and are held in
 * atomic references. Multi-valued providers arrive and leave through add/remove pairs and are held
 * in copy-on-write lists. readConfig parses the zip's root config.xml and attaches the whole zip
 * to the result. run then builds a fresh engine from the references as they stand at that moment,
 * hands it the live provider collections and the caller's settings, and delegates the export to
 * it.
 */
package se.pelrabex.mt.publish.custom;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.osgi.service.component.ComponentContext;

import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributePresenter;
import se.pelrabex.extensions.attribute.AttributeWebWidget;
import se.pelrabex.extensions.exportservice.MTExportService;
import se.pelrabex.extensions.imageexport.ModelImageExporter;
import se.pelrabex.extensions.publish.MenuProvider;
import se.pelrabex.extensions.publish.ModelFieldProvider;
import se.pelrabex.extensions.publish.PublishActions;
import se.pelrabex.extensions.publish.PublishListProvider;
import se.pelrabex.extensions.publish.PublishProfileLocatorService;
import se.pelrabex.extensions.publish.PublishRuntimeFilter;
import se.pelrabex.extensions.publish.PublishService;
import se.pelrabex.extensions.publish.VertexFieldProvider;
import se.pelrabex.extensions.publish.custom.CustomPublish;
import se.pelrabex.extensions.publish.custom.CustomPublishConfig;
import se.pelrabex.extensions.publish.custom.CustomPublishConfigException;
import se.pelrabex.extensions.publish.custom.CustomPublishException;
import se.pelrabex.extensions.publish.custom.PublishResource;
import se.pelrabex.extensions.renderer.ModelDecorator;
import se.pelrabex.extensions.renderer.RendererService;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.query.MTQueryProvider;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.extensions.uploadservice.UploadProfile;
import se.pelrabex.extensions.xml.XMLService;
import se.pelrabex.mt.publish.custom.config.ConfigParser;
import se.pelrabex.mt.publish.custom.config.CustomExportConfigFactoryImpl;
import se.pelrabex.mt.publish.custom.config.CustomExportConfigImpl;
import se.pelrabex.mt.publish.custom.engine.CustomExportEngine;

/**
 * Implements CustomPublish, so callers reach readConfig, createConfigFactory and run through that
 * interface.
 */
public class CustomPublishImpl implements CustomPublish {
	/**
	 * Each reference holds null until its setter is called, and a later set replaces the earlier
	 * value; no method here clears these references.
	 */
	private final AtomicReference<MTStore> store = new AtomicReference<>();
	private final AtomicReference<RendererService> rendererService = new AtomicReference<>();
	private final AtomicReference<XMLService> xmlService = new AtomicReference<>();
	private final AtomicReference<MTExportService> exportService = new AtomicReference<>();
	private final AtomicReference<WidgetFactory> widgetFactory = new AtomicReference<>();
	private final AtomicReference<PublishListProvider> listProvider = new AtomicReference<>();
	/**
	 * Copy-on-write lists let providers be added or removed while an export iterates them, because
	 * each iterator reads a snapshot; add keeps duplicates, and remove drops only the first equal
	 * entry.
	 */
	private final Collection<VertexFieldProvider> vertexFieldProviders = new CopyOnWriteArrayList<>();
	private final Collection<ModelFieldProvider> modelFieldProviders = new CopyOnWriteArrayList<>();
	private final Collection<MTQueryProvider> queryProviders = new CopyOnWriteArrayList<>();
	private final Collection<ModelDecorator> modelDecorators = new CopyOnWriteArrayList<>();
	private final Collection<PublishProfileLocatorService> profileLocators = new CopyOnWriteArrayList<>();
	private final Collection<PublishService> publishServices = new CopyOnWriteArrayList<>();
	private final Collection<PublishRuntimeFilter> runtimeFilters = new CopyOnWriteArrayList<>();
	private final Collection<PublishActions> publishActions = new CopyOnWriteArrayList<>();
	private final Collection<ModelImageExporter> imageExporters = new CopyOnWriteArrayList<>();
	private final Collection<MenuProvider> menuProviders = new CopyOnWriteArrayList<>();
	private final Collection<AttributeWebWidget> webWidgets = new CopyOnWriteArrayList<>();
	private final Collection<AttributeDataType> dataTypes = new CopyOnWriteArrayList<>();
	private final Collection<AttributePresenter> presenters = new CopyOnWriteArrayList<>();

	/**
	 * Both lifecycle hooks are empty, so the component's state is only what the setters and
	 * add/remove methods have stored.
	 */
	protected void activate(final ComponentContext ctx) {
	}

	protected void deactivate(final ComponentContext ctx) {
	}

	/**
	 * These setters are public, unlike most of the add/remove pairs, and each one simply
	 * overwrites the held value.
	 */
	public void setRendererService(final RendererService rendererService) {
		this.rendererService.set(rendererService);
	}

	public void setExportService(final MTExportService service) {
		this.exportService.set(service);
	}

	public void setListProvider(final PublishListProvider listProvider) {
		this.listProvider.set(listProvider);
	}

	public void setStore(final MTStore store) {
		this.store.set(store);
	}

	/**
	 * Each add/remove pair edits the list that run later passes to the engine, so a provider
	 * removed before run starts is not seen by that run.
	 */
	protected void addWebWidget(final AttributeWebWidget webWidget) {
		this.webWidgets.add(webWidget);
	}

	protected void removeWebWidget(final AttributeWebWidget webWidget) {
		this.webWidgets.remove(webWidget);
	}

	protected void addDataType(final AttributeDataType dataType) {
		this.dataTypes.add(dataType);
	}

	protected void removeDataType(final AttributeDataType dataType) {
		this.dataTypes.remove(dataType);
	}

	protected void addPresenter(final AttributePresenter presenter) {
		this.presenters.add(presenter);
	}

	protected void removePresenter(final AttributePresenter presenter) {
		this.presenters.remove(presenter);
	}

	public void setWidgetFactory(final WidgetFactory widgetFactory) {
		this.widgetFactory.set(widgetFactory);
	}

	public void setXmlService(final XMLService xmlService) {
		this.xmlService.set(xmlService);
	}

	public void addVertexFieldProvider(final VertexFieldProvider provider) {
		this.vertexFieldProviders.add(provider);
	}

	public void removeVertexFieldProvider(final VertexFieldProvider provider) {
		this.vertexFieldProviders.remove(provider);
	}

	protected void addModelFieldProvider(final ModelFieldProvider provider) {
		this.modelFieldProviders.add(provider);
	}

	protected void removeModelFieldProvider(final ModelFieldProvider provider) {
		this.modelFieldProviders.remove(provider);
	}

	public void addQueryProvider(final MTQueryProvider provider) {
		this.queryProviders.add(provider);
	}

	public void removeQueryProvider(final MTQueryProvider provider) {
		this.queryProviders.remove(provider);
	}

	public void addModelDecorator(final ModelDecorator decorator) {
		this.modelDecorators.add(decorator);
	}

	public void removeModelDecorator(final ModelDecorator decorator) {
		this.modelDecorators.remove(decorator);
	}

	protected void addProfileLocator(final PublishProfileLocatorService ppls) {
		this.profileLocators.add(ppls);
	}

	protected void removeProfileLocator(final PublishProfileLocatorService ppls) {
		this.profileLocators.remove(ppls);
	}

	protected void addPublishService(final PublishService ps) {
		this.publishServices.add(ps);
	}

	protected void removePublishService(final PublishService ps) {
		this.publishServices.remove(ps);
	}

	protected void addRuntimeFilter(final PublishRuntimeFilter filter) {
		this.runtimeFilters.add(filter);
	}

	protected void removeRuntimeFilter(final PublishRuntimeFilter filter) {
		this.runtimeFilters.remove(filter);
	}

	protected void addPublishActions(final PublishActions filter) {
		this.publishActions.add(filter);
	}

	protected void removePublishActions(final PublishActions filter) {
		this.publishActions.remove(filter);
	}

	protected void addImageExporter(final ModelImageExporter imageExporter) {
		this.imageExporters.add(imageExporter);
	}

	protected void removeImageExporter(final ModelImageExporter imageExporter) {
		this.imageExporters.remove(imageExporter);
	}

	protected void addMenuProvider(final MenuProvider menuProvider) {
		this.menuProviders.add(menuProvider);
	}

	protected void removeMenuProvider(final MenuProvider menuProvider) {
		this.menuProviders.remove(menuProvider);
	}

	@Override
	public CustomPublishConfig readConfig(final byte[] zipData)
			throws IOException, CustomPublishConfigException {
		// Entries are scanned in stored order, and the first one named config.xml ends the scan;
		// any later entry with that name is ignored.
		ZipEntry entry;
		// The stream reads the caller's byte array in place, and a null array throws before the
		// try block is entered.
		final ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(
				zipData));
		try {
			while ((entry = zis.getNextEntry()) != null) {
				// The match is exact and case-sensitive, so "conf/config.xml" or "Config.xml" does
				// not count, which the final error message points at.
				if (entry.getName().equals("config.xml")) {
					// A new parser and factory are made for each call, so parsing shares no state
					// between configs.
					final ConfigParser parser = new ConfigParser();
					final CustomExportConfigFactoryImpl factory = createConfigFactory();
					parser.setFactory(factory);
					// The XML service is read at call time; if it was never set, the parser
					// receives null.
					parser.setXMLService(xmlService.get());
					// The parser reads from the zip stream while it is positioned on this entry,
					// so it sees only config.xml's bytes.
					final CustomExportConfigImpl config = parser
							.createConfig(zis);
					// The whole zip, not just config.xml, is stored on the config so that later
					// steps can reach its other entries.
					config.setZipFileContent(zipData);
					return config;
				} else {
					// Skips the rest of a non-matching entry before getNextEntry moves on.
					zis.closeEntry();
				}
			}
		} finally {
			// Runs on every path: after a successful return, a parse exception, or the end of the
			// scan.
			zis.close();
		}
		// Reached only when no entry matched, for example an empty zip or one whose config.xml
		// sits inside a folder.
		throw new CustomPublishConfigException(
				"config.xml is missing, is it in the root?");
	}

	@Override
	public CustomExportConfigFactoryImpl createConfigFactory() {
		return new CustomExportConfigFactoryImpl();
	}

	@Override
	public void run(final CustomPublishConfig config,
			final Collection<MTLanguage> languages,
			final ProgressCallback progress,
			final UploadProfile profile,
			final BiFunction<Path, String, Boolean> removeExistingFilter,
			final Map<String, String> transformParameters,
			final MTColorScheme colorScheme,
			final boolean notifySubscribers,
			final PublishResource... resources)
			throws CustomPublishException, IOException {
		// A new engine is made for each run, using the JVM default locale rather than Babel's
		// locale.
		final CustomExportEngine engine = createExportEngine(Locale
				.getDefault());
		// The engine gets the live collections, so providers bound or unbound during the export
		// affect whatever the engine iterates later.
		engine.setVertexFieldProviders(vertexFieldProviders);
		engine.setModelFieldProviders(modelFieldProviders);
		engine.setQueryProviders(queryProviders);
		engine.setModelDecorators(modelDecorators);
		engine.setPublishServices(publishServices);
		engine.setProfileLocators(profileLocators);
		engine.setRuntimeFilters(runtimeFilters);
		engine.setPublishActions(publishActions);
		engine.setImageExporters(imageExporters);
		engine.setMenuProviders(menuProviders);
		engine.setDataTypes(dataTypes);
		engine.setWebWidgets(webWidgets);
		engine.setPresenters(presenters);
		// Set last, just before run, so the engine has all of its collaborators and flags in place
		// when the export begins.
		engine.setNotifySubscribers(notifySubscribers);
		// Any CustomPublishException or IOException from the engine passes straight to the caller.
		engine.run(config, languages, progress, profile,
				removeExistingFilter, transformParameters, colorScheme,
				resources);

	}

	/**
	 * Each reference is read once, so a service swapped mid-export does not reach an engine
	 * already built; unset ones are passed as null.
	 */
	private CustomExportEngine createExportEngine(final Locale locale) {
		return new CustomExportEngine(xmlService.get(),
				exportService.get(),
				rendererService.get(),
				store.get(),
				widgetFactory.get(),
				listProvider.get(),
				locale);
	}
}
