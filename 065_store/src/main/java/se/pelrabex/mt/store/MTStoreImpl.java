/*
 * Keeps the client's view of one data-source connection: the current repository, workspace, user,
 * permission group and languages. It also hands out the sub-stores and collects the extensions and
 * providers that OSGi binds. It dispatches listener events and runs a background queue that merges
 * edits and saves them. setDataSourceConnection recomputes the current state under the store lock,
 * then fetches the enabled users outside the lock, guarded by a generation counter. Queued edits
 * are flushed every two seconds on a single-threaded executor, and save failures are rethrown on
 * the Swing event thread. repositoryClosing drains that queue into a fresh EditService before it
 * clears the repository state.
 */
package se.pelrabex.mt.store;

import java.awt.Graphics2D;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.url.AbstractURLStreamHandlerService;
import org.osgi.service.url.URLStreamHandlerService;

import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.Refinement;
import se.pelrabex.extensions.auth.Server;
import se.pelrabex.extensions.auth.UserIdentity;
import se.pelrabex.extensions.configuration.ApplicationSettings;
import se.pelrabex.extensions.documents.DocumentCacheControl;
import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.documentservice.DocumentService;
import se.pelrabex.extensions.drawable.DrawableFactory;
import se.pelrabex.extensions.imageexport.ModelImageExporter;
import se.pelrabex.extensions.merge.MTMerger;
import se.pelrabex.extensions.messaging.MessageService;
import se.pelrabex.extensions.renderer.DrawableRenderer;
import se.pelrabex.extensions.renderer.RendererService;
import se.pelrabex.extensions.repoconfig.ConfigurationHandler;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTDocumentStore;
import se.pelrabex.extensions.store.MTDocumentType;
import se.pelrabex.extensions.store.MTDocumentTypeHeader;
import se.pelrabex.extensions.store.MTEdit;
import se.pelrabex.extensions.store.MTGroupHeader;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTModelStore;
import se.pelrabex.extensions.store.MTNotificationStore;
import se.pelrabex.extensions.store.MTPermissionGroup;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTServer;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSubscriber;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserStore;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.extensions.store.MTVertex;
import se.pelrabex.extensions.store.MTVertexHeader;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.connection.MTConnection;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.extensions.store.connection.MTServerConnection;
import se.pelrabex.extensions.store.event.DocumentChangeEvent;
import se.pelrabex.extensions.store.event.ListChangeEvent;
import se.pelrabex.extensions.store.event.MTAttributeTypeListener;
import se.pelrabex.extensions.store.event.MTDocumentListener;
import se.pelrabex.extensions.store.event.MTDocumentTypeListener;
import se.pelrabex.extensions.store.event.MTLanguageListener;
import se.pelrabex.extensions.store.event.MTListListener;
import se.pelrabex.extensions.store.event.MTRepositoryStateListener;
import se.pelrabex.extensions.store.event.MTSubscriberListener;
import se.pelrabex.extensions.store.event.MTSymbolStoreListener;
import se.pelrabex.extensions.store.event.MTVariableListener;
import se.pelrabex.extensions.store.plugin.MTDataProvider;
import se.pelrabex.extensions.store.query.MTAttributeFilterType;
import se.pelrabex.extensions.store.query.MTQueryProvider;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.features.Features;
import se.pelrabex.mt.server.ModelService;
import se.pelrabex.mt.server.RepositoryService;
import se.pelrabex.mt.server.StoreService;
import se.pelrabex.mt.server.UserService;
import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.mt.store.bridge.StoreRestBridge;
import se.pelrabex.mt.store.connection.RepositoryConnection;
import se.pelrabex.mt.store.connection.ServerDataSourceConnection;
import se.pelrabex.mt.store.connection.ServerRepositoryConnection;
import se.pelrabex.mt.store.connection.WsMessageService;
import se.pelrabex.mt.store.event.RemoteEventHandler;
import se.pelrabex.mt.store.types.UnknownEdgeType;
import se.pelrabex.mt.store.types.UnknownModelType;
import se.pelrabex.mt.store.types.UnknownSymbolType;

/**
 * Most mutable state is guarded by the instance monitor through synchronized methods. Extension
 * collections are copy-on-write lists, so their getters can return views without holding the lock.
 */
public class MTStoreImpl extends AbstractMTImpl implements MTStore {

  private static final Logger LOG = Logger.getLogger(MTStoreImpl.class.getName());
  /**
   * setModelImageExporter keeps an exporter only if its getMimeType equals this string; exporters
   * for any other type are ignored.
   */
  private static final String SVG_MIME_TYPE = "image/svg+xml";
  /**
   * Created in the constructor around this store. It is published as an OSGi service in activate
   * and unregistered in deactivate.
   */
  private final StoreRestBridge restBridge;
  
  /**
   * The four atomic references below are set and cleared by OSGi bind methods and read without
   * taking the store lock.
   */
  private AtomicReference<UserIdentity> userIdentity = new AtomicReference<>();
  private AtomicReference<ApplicationSettings> applicationSettings = new AtomicReference<>();
  private AtomicReference<RepositoryConfiguration> configuration = new AtomicReference<>();
  private AtomicReference<ConfigurationHandler> configurationHandler = new AtomicReference<>();
  /**
   * Set in activate. registerMessageService registers through it, so a server connection has to be
   * set only after activation.
   */
  private BundleContext bundleContext;
  /**
   * Holds listeners keyed by their listener class. EventListenerList synchronizes add and remove
   * on itself, which is why some add/remove methods here skip the store lock.
   */
  private final EventListenerList listeners = new EventListenerList();
  private final RouterLookup routerLookup = new RouterLookup();
  /**
   * Replaced by repositoryClosing. An EditService that is no longer this field forwards queue
   * calls to the current one, so callers holding an old reference still reach the live queue.
   */
  private volatile EditService editService;
  /**
   * The sub-stores stay null until their synchronized getter first creates them, and after that
   * each getter returns the same instance.
   */
  private MTModelStoreImpl modelStore;
  private MTUserStore userStore;
  private MTDocumentStoreImpl documentStore;
  private MTSymbolStoreImpl symbolStore;
  private MTNotificationStoreImpl notificationStore;
  /**
   * The current user, repository, workspace, languages and groups below are derived from the
   * connection in setDataSourceConnection and its update helpers.
   */
  private MTUser currentUser;
  private MTRepository currentRepository;
  /**
   * Maps a repository ID to the user IDs of its enabled users. It is cleared on every connection
   * change and on close, and only refreshEnabledUserIdsWithRepositoryAccess refills it.
   */
  private final Map<Long, Set<String>> enabledUserIdsWithRepositoryAccess = new ConcurrentHashMap<>();
  private MTWorkspace currentWorkspace;
  /**
   * An atomic reference, but every write shown happens while the store lock is held.
   */
  private final AtomicReference<MTLanguage> currentLanguage = new AtomicReference<>();
  private List<MTLanguage> currentLanguages;
  private MTPermissionGroup currentGroup = MTPermissionGroup.getDefault();
  /**
   * A copy-on-write set, so getCurrentPermissionGroups can return a view without the lock. It
   * keeps insertion order, which updateUserAndGroup makes alphabetical by title.
   */
  private Set<MTPermissionGroup> currentPermissionGroups = new CopyOnWriteArraySet<>();

  /**
   * Holds service names, not services; addDocumentService keeps each name at most once.
   */
  private final Collection<String> extensionDocumentProviders = new CopyOnWriteArrayList<>();
  private final Collection<MTDataProvider> dataProviders = new CopyOnWriteArrayList<>();
  private final Collection<MTQueryProvider> queryProviders = new CopyOnWriteArrayList<>();
  private final Collection<ModelExtension> modelExtensions = new CopyOnWriteArrayList<>();
  private final Collection<DrawableFactory> drawableFactories = new CopyOnWriteArrayList<>();
  private final Collection<MTAttributeFilterType> attributeFilters = new CopyOnWriteArrayList<>();
  private final Collection<DocumentSource> documentSources = new CopyOnWriteArrayList<>();
  private final AtomicReference<DrawableRenderer<Graphics2D>> drawableRenderer = new AtomicReference<>();
  private final AtomicReference<MTMerger> merger = new AtomicReference<>();
  private final AtomicReference<ModelImageExporter> svgImageExporter = new AtomicReference<>();
  private final AtomicReference<Features> features = new AtomicReference<>();
  private final AtomicReference<DocumentCacheControl> docCacheControl = new AtomicReference<>();
  /**
   * Null means no connection. In that state isLocal is true, and service throws MTAccessException.
   */
  private MTConnection dataSourceConnection;
  // Bumped under the store lock whenever connection state is invalidated.
  // Enabled-user refreshes capture this value and drop their result if it changed
  // before they store it.
  private long connectionGeneration;
  /**
   * Set only when a server message service is registered. After unregisterMessageService it still
   * refers to the last service, which has been set inactive.
   */
  private WsMessageService messageService;
  /**
   * Non-null exactly while a message service is registered; unregisterMessageService uses it as
   * the marker that there is something to tear down.
   */
  private ServiceRegistration cometServiceReg;
  private RemoteEventHandler remoteEventHandler;
  private ServiceRegistration urlHandlerReg;
  private ServiceRegistration restBridgeReg;
  /**
   * Guards the message-service fields. Both of its users run while setDataSourceConnection or
   * deactivate already holds the store lock.
   */
  private final Object messageLock = new Object();

  /** Fast lookup for symbol types. */
  private final Map<String,SymbolType> symbolTypeCache = new ConcurrentHashMap<String,SymbolType>();

  public StoreRestBridge getRestBridge(){
    return restBridge;
  }

  /**
   * OPEN is set only once updateWorkspace picks a workspace. CLOSING lasts for the whole of
   * repositoryClosing, and CLOSED otherwise.
   */
  private enum RepositoryState {

    OPEN, CLOSING, CLOSED
  };
  /**
   * Volatile so unsynchronized reads see the latest value. It is null until the first connection
   * is set, and in that state assertRepositoryOpen logs nothing.
   */
  private volatile RepositoryState state;

  /**
   * The edit service starts here, so its timer and result thread run from construction on, before
   * activate.
   */
  public MTStoreImpl() {
    super(null);
    restBridge = new StoreRestBridge(this);
    editService = new EditService();
    editService.start();
  }

  public synchronized MTConnection getConnection() {
    return dataSourceConnection;
  }

  /**
   * Returns null both for a plain server connection and when there is no connection.
   */
  public MTRepositoryConnection getRepositoryConnection() {
    if (getConnection() instanceof MTRepositoryConnection) {
      return (MTRepositoryConnection) getConnection();
    } else {
      return null;
    }
  }

  /**
   * A plain server connection is returned as it is; for a repository-on-server connection, the
   * server connection beneath it is returned.
   */
  public MTServerConnection getServerConnection() {
    if (getConnection() instanceof MTServerConnection) {
      return (MTServerConnection) getConnection();
    } else if (getConnection() instanceof ServerRepositoryConnection) {
      // A repository connection on a server runs on its server connection.
      return ((ServerRepositoryConnection) getConnection()).getServerConnection();
    } else {
      return null;
    }
  }

  /**
   * Replaces the connection and rebuilds all derived state in one locked block. The repository and
   * workspace are set first because the user, group and language steps read currentRepository. The
   * values needed for the enabled-user refresh are captured under the lock, and the remote fetch
   * then runs after the lock is released, so other store calls are not blocked on it.
   */
  public void setDataSourceConnection(MTConnection connection) {
    long repositoryID;
    UserService userService;
    long generation;
    synchronized (this) {
      Server currentServer = null;
      // The old server is read before the field is overwritten, so it can be compared with the new
      // connection's server further down.
      if (this.dataSourceConnection instanceof ServerDataSourceConnection) {
        currentServer = ((ServerDataSourceConnection) this.dataSourceConnection).getServer();
      } else if (this.dataSourceConnection instanceof ServerRepositoryConnection) {
        currentServer = ((ServerRepositoryConnection) this.dataSourceConnection).getServerConnection().getServer();
      }
      this.dataSourceConnection = connection;

      // Increasing the generation makes any refresh still running for the previous connection
      // discard its result.
      this.connectionGeneration++;
      this.enabledUserIdsWithRepositoryAccess.clear();
      updateRepoAndWorkspace(connection);
      updateUserAndGroup(connection);
      updateLanguages(connection);

      validateData(this.currentRepository);

      // A null connection tears the message service down. A server data-source connection
      // re-registers it only when its Server object differs by identity from the old one. Any
      // other connection type leaves the registration as it was.
      if (connection == null) {
        unregisterMessageService();
      } else if (connection instanceof ServerDataSourceConnection) {
        ServerDataSourceConnection conn = (ServerDataSourceConnection) connection;
        Server newServer = conn.getServer();
        if (newServer != currentServer) {
          unregisterMessageService();
          registerMessageService(conn);
        }
      }
      // Without a repository, the ID becomes 0 and userService becomes null, so the refresh below
      // is skipped.
      repositoryID = this.currentRepository == null ? 0 : this.currentRepository.getID();
      userService = this.currentRepository == null ? null : service(UserService.class);
      generation = this.connectionGeneration;
    }
    if (userService != null) {
      refreshEnabledUserIdsWithRepositoryAccess(repositoryID, connection, generation, userService);
    }
  }

  @Override
  protected MTStoreImpl getStore() {
    return this;
  }

  /**
   * Collects the userId of each user map whose "enabled" flag is true. The lock is taken only to
   * check that the captured generation, connection and repository ID still match before storing.
   * For example, a refresh captured at generation 5 is discarded if another
   * setDataSourceConnection has moved the counter to 6.
   */
  private void refreshEnabledUserIdsWithRepositoryAccess(long repositoryID, MTConnection connection,
          long generation, UserService userService) {
    Set<String> users = new HashSet<>();
    for (ValueMap user : userService.getUsersInRepository(repositoryID, true)) {
      if (user.getBoolean("enabled")) {
        users.add(user.getString("userId"));
      }
    }
    synchronized (this) {
      MTRepository repository = getCurrentRepository();
      if (generation != this.connectionGeneration || this.dataSourceConnection != connection
              || repository == null || repository.getID() != repositoryID) {
        // Drop the stale answer instead of overwriting whatever the current connection holds.
        return;
      }
      // Stores an immutable copy, so readers can share the set without copying it.
      enabledUserIdsWithRepositoryAccess.put(repositoryID, Set.copyOf(users));
    }
  }

  /**
   * Returns an empty set for a repository that has no entry, including while a refresh is still
   * pending or just after a clear.
   */
  Set<String> getEnabledUserIdsWithRepositoryAccess(long repositoryID) {
    return enabledUserIdsWithRepositoryAccess.getOrDefault(repositoryID, Set.of());
  }

  /**
   * Builds a new MTServerImpl on each call. Its provider reads dataSourceConnection every time it
   * is asked, so the server view follows later connection changes rather than the connection in
   * place at creation.
   */
  public MTServer getServer() {
    return new MTServerImpl(this, new MTServerImpl.RemoteServiceProvider() {
      @Override
      <T> T remoteService(Class<T> serviceClass) {
        return MTStoreImpl.this.service(serviceClass);
      }

      @Override
      ServerDataSourceConnection getConnection() {
        if (dataSourceConnection instanceof ServerRepositoryConnection) {
          return ((ServerRepositoryConnection) dataSourceConnection).getServerConnection();
        } else if (dataSourceConnection instanceof ServerDataSourceConnection) {
          return (ServerDataSourceConnection) dataSourceConnection;
        } else {
          return null;
        }
      }
    });
  }

  public void updateColorScheme() {
    MTColorSchemeImpl.init(this);
  }

  /**
   * Registered for the "mt" URL protocol in activate; each URL opened creates an MTUrlConnection
   * bound to this store.
   */
  private class MTURLStreamHandler extends AbstractURLStreamHandlerService {

    @Override
    public URLConnection openConnection(URL url) throws IOException {
      return new MTUrlConnection(MTStoreImpl.this, url);
    }
  }

  /**
   * isLocal and isRemote are exact complements: with no connection the store counts as local, not
   * remote.
   */
  public boolean isLocal() {
    return getConnection() == null || !getConnection().isServerConnection();
  }

  public boolean isRemote() {
    return getConnection() != null && getConnection().isServerConnection();
  }

  public boolean isConnected() {
    return getConnection() != null;
  }

  @Override
  public synchronized MTLanguage getCurrentLanguage() {
    assertRepositoryOpen();
    return currentLanguage.get();
  }

  /**
   * The language must be equal to one of getCurrentLanguages. Listeners run on the calling thread
   * while the store lock is held, and they receive the previous language, which may be null.
   */
  public synchronized void setCurrentLanguage(MTLanguage language) {
    assertRepositoryOpen();
    if (language == null) {
      throw new IllegalArgumentException("Language can not be null");
    }
    if (!getCurrentLanguages().contains(language)) {
      throw new IllegalArgumentException("Language is not one of the current languages.");
    }
    MTLanguage previous = currentLanguage.get();
    currentLanguage.set(language);
    MTLanguageListener[] listenerList = getListeners(MTLanguageListener.class);
    for (MTLanguageListener l : listenerList) {
      l.languageChanged(previous, currentLanguage.get());
    }
  }

  /**
   * Linear search by UUID; returns null when no current language matches.
   */
  public synchronized MTLanguage getLanguage(String uuid) {
    for (MTLanguage lang : getCurrentLanguages()) {
      if (lang.getUUID().equals(uuid)) {
        return lang;
      }
    }
    return null;
  }

  /**
   * Not synchronized itself, but it iterates the copy that getCurrentLanguages returns. Returns
   * null when the ID is not found.
   */
  public MTLanguage getLanguage(long languageID) {
    for (MTLanguage lang : getCurrentLanguages()) {
      if (lang.getID() == languageID) {
        return lang;
      }
    }
    return null;
  }

  @Override
  public synchronized List<MTLanguage> getCurrentLanguages() {
    assertRepositoryOpen();
    return currentLanguages == null ? new ArrayList<MTLanguage>() : new ArrayList(currentLanguages);
  }

  @Override
  public synchronized MTRepository getCurrentRepository() {
    return currentRepository;
  }

  public synchronized MTUser getCurrentUser() {
    return currentUser;
  }

  public synchronized void setCurrentUser(MTUser user) {
    this.currentUser = user;
  }

  public synchronized MTPermissionGroup getCurrentPermissionGroup() {
    return currentGroup;
  }

  /**
   * Only groups computed for the current user and repository in updateUserAndGroup are accepted.
   */
  public synchronized void setCurrentPermissionGroup(MTPermissionGroup group) {
    if (!this.currentPermissionGroups.contains(group)) {
      throw new IllegalArgumentException("Not one of the currently available permission groups.");
    }
    this.currentGroup = group;
  }

  public Set<MTPermissionGroup> getCurrentPermissionGroups() {
    return Collections.unmodifiableSet(this.currentPermissionGroups);
  }

  @Override
  public synchronized MTWorkspace getCurrentWorkspace() {
    return currentWorkspace;
  }

  @Override
  public synchronized MTModelStore getModelStore() {
    if (modelStore == null) {
      modelStore = new MTModelStoreImpl(this);
    }
    return modelStore;
  }

  @Override
  public synchronized MTUserStore getUserStore() {
    if (userStore == null) {
      userStore = new MTUserStoreImpl(this);
    }
    return userStore;
  }

  public synchronized MTDocumentStore getDocumentStore() {
    if (documentStore == null) {
      documentStore = new MTDocumentStoreImpl(this);
    }
    return documentStore;
  }

  @Override
  public synchronized MTNotificationStore getNotificationStore() {
    if (notificationStore == null) {
      notificationStore = new MTNotificationStoreImpl(this);
    }
    return notificationStore;
  }

  @Override
  public synchronized MTSymbolStoreInternal getSymbolStore() {
    if (symbolStore == null) {
      symbolStore = new MTSymbolStoreImpl(this);
    }
    return symbolStore;
  }

  /**
   * Registers three services: the URL handler for the "mt" scheme, the rich-text AttributeDataType
   * and the REST bridge. The handles for the URL handler and the bridge are kept so deactivate can
   * unregister them.
   */
  protected void activate(ComponentContext ctx) {
    this.bundleContext = ctx.getBundleContext();

    Hashtable properties = new Hashtable();
    properties.put("url.handler.protocol", new String[]{"mt"});

    urlHandlerReg = bundleContext.registerService(URLStreamHandlerService.class.getName(),
            new MTURLStreamHandler(), properties);
    bundleContext.registerService(AttributeDataType.class.getName(), createDescriptionDataType(), null);
    restBridgeReg = bundleContext.registerService(StoreRestBridge.class.getName(), restBridge, null);
  }

  /**
   * Shuts down in order. Symbol-store listeners are dropped, then the message service is torn down
   * under the store lock, then the edit service saves its pending edits and stops. If that
   * shutdown fails, it is only logged and the OSGi registrations are still removed.
   */
  protected void deactivate(ComponentContext ctx) {
    ((MTSymbolStoreImpl) getSymbolStore()).removeAllMTSymbolStoreListener();
    synchronized (this) {
      unregisterMessageService();
    }
    try {
      editService.dispose();
    } catch (InterruptedException | ExecutionException ex) {
      LOG.log(Level.WARNING, "Edit service did not shut down cleanly.", ex);
    }
    urlHandlerReg.unregister();
    restBridgeReg.unregister();
    Logger.getLogger(getClass().getName()).log(Level.INFO, "MTStore stopped.");
  }

  protected void setUserIdentity(UserIdentity userIdentity) {
    this.userIdentity.set(userIdentity);
  }

  public ApplicationSettings getApplicationSettings() {
    return applicationSettings.get();
  }

  protected void setApplicationSettings(ApplicationSettings applicationSettings) {
    this.applicationSettings.set(applicationSettings);
  }

  public RepositoryConfiguration getConfiguration() {
    return configuration.get();
  }

  protected void bindConfiguration(RepositoryConfiguration configuration) {
    this.configuration.set(configuration);
  }

  protected void unbindConfiguration(RepositoryConfiguration configuration) {
    this.configuration.set(null);
  }

  public ConfigurationHandler getConfigurationHandler() {
    return configurationHandler.get();
  }

  protected void bindConfigurationHandler(ConfigurationHandler configurationHandler) {
    this.configurationHandler.set(configurationHandler);
  }

  protected void unbindConfigurationHandler(ConfigurationHandler configurationHandler) {
    this.configurationHandler.set(null);
  }

  public synchronized MTMerger getMerger() {
    return merger.get();
  }

  public synchronized void setMerger(MTMerger merger) {
    this.merger.set(merger);
  }

  /**
   * A later SVG exporter replaces an earlier one.
   */
  public synchronized void setModelImageExporter(ModelImageExporter modelImageExporter) {
    if (modelImageExporter.getMimeType().equals(SVG_MIME_TYPE)) {
      svgImageExporter.set(modelImageExporter);
    }
  }

  public synchronized void setFeatures(Features features) {
    this.features.set(features);
  }

  public Features getFeatures() {
    return features.get();
  }

  public synchronized void removeModelImageExporter(ModelImageExporter modelImageExporter) {
    ;
  }

  public synchronized ModelImageExporter getModelImageExporter() {
    return svgImageExporter.get();
  }

  /**
   * Null providers are ignored, so the provider collection holds no nulls.
   */
  public synchronized void addMTDataProvider(MTDataProvider provider) {
    if (provider != null) {
      dataProviders.add(provider);
    }
  }

  public synchronized void removeMTDataProvider(MTDataProvider provider) {
    dataProviders.remove(provider);
  }

  public synchronized void addQueryProvider(MTQueryProvider provider) {
    if (provider != null) {
      queryProviders.add(provider);
    }
  }

  public synchronized void setCacheControl(DocumentCacheControl cacheControl) {
    this.docCacheControl.set(cacheControl);
  }

  public synchronized void removeQueryProvider(MTQueryProvider provider) {
    queryProviders.remove(provider);
  }

  /**
   * Registers the extension and copies its symbol types into symbolTypeCache, so getSymbolType can
   * answer from the map.
   */
  public synchronized void addModelExtension(ModelExtension extension) {
    modelExtensions.add(extension);
    // Load symbol types into a cache.
    for (SymbolType st : extension.getSymbolTypes()) {
      symbolTypeCache.put(st.getID(), st);
    }
  }

  public synchronized void removeModelExtension(ModelExtension extension) {
    modelExtensions.remove(extension);
    for (SymbolType st : extension.getSymbolTypes()) {
      symbolTypeCache.remove(st.getID());
    }
  }

  public synchronized void addEdgeRouter(EdgeRouter router) {
    routerLookup.add(router);
  }

  public synchronized void removeEdgeRouter(EdgeRouter router) {
    routerLookup.remove(router);
  }

  public synchronized void addDrawableFactory(DrawableFactory factory) {
    drawableFactories.add(factory);
  }

  public synchronized void removeDrawableFactory(DrawableFactory factory) {
    drawableFactories.remove(factory);
  }

  public synchronized void addAttributeFilter(MTAttributeFilterType filter) {
    attributeFilters.add(filter);
  }

  public synchronized void removeAttributeFilter(MTAttributeFilterType filter) {
    attributeFilters.remove(filter);
  }

  public synchronized void addDocumentSource(DocumentSource source) {
    this.documentSources.add(source);
  }

  public synchronized void removeDocumentSource(DocumentSource source) {
    this.documentSources.remove(source);
  }

  /**
   * Tracks names only. If two providers report the same service name, the second adds nothing, and
   * removing either of them removes the name.
   */
  public synchronized void addDocumentService(DocumentService provider) {
    if (!extensionDocumentProviders.contains(provider.getServiceName())) {
      extensionDocumentProviders.add(provider.getServiceName());
    }
  }

  public synchronized void removeDocumentService(DocumentService provider) {
    extensionDocumentProviders.remove(provider.getServiceName());
  }

  /**
   * The renderer is created once, at bind time, using the service's default flavor. Binding a
   * second service replaces it, and removeRendererService clears whatever renderer is held,
   * whichever service is passed in.
   */
  public synchronized void addRendererService(RendererService service) {
    drawableRenderer.set(service.createDrawableRenderer(service.getDefaultFlavor()));
  }

  public synchronized void removeRendererService(RendererService service) {
    drawableRenderer.set(null);
  }

  public MessageService getMessageService() {
    return messageService;
  }

  /**
   * Returns a copy, so callers cannot change the registered names.
   */
  public Set<String> getExtensionDocumentProviders() {
    return new HashSet<>(extensionDocumentProviders);
  }

  /**
   * The views below wrap copy-on-write lists, so iterating one sees a fixed snapshot even while
   * extensions bind or unbind.
   */
  public Collection<MTDataProvider> getDataProviders() {
    return Collections.<MTDataProvider>unmodifiableCollection(dataProviders);
  }

  public Collection<MTQueryProvider> getQueryProviders() {
    return Collections.unmodifiableCollection(queryProviders);
  }

  public Collection<DrawableFactory> getDrawableFactories() {
    return Collections.unmodifiableCollection(drawableFactories);
  }

  public Collection<MTAttributeFilterType> getAttributeFilters() {
    return Collections.unmodifiableCollection(attributeFilters);
  }

  public Collection<DocumentSource> getDocumentSources() {
    return Collections.unmodifiableCollection(documentSources);
  }

  public DrawableRenderer<Graphics2D> getDrawableRenderer() {
    return drawableRenderer.get();
  }

  public Collection<ModelExtension> getModelExtensions() {
    return modelExtensions;
  }

  /**
   * Scans extensions in registration order, and the first match wins; null type lists are skipped.
   * An unknown or null ID yields an UnknownModelType placeholder, so the method does not return
   * null.
   */
  public synchronized ModelType getModelType(String typeID) {
    for (ModelExtension ext : modelExtensions) {
      if (ext.getModelTypes() != null) {
        for (ModelType type : ext.getModelTypes()) {
          if (typeID != null && typeID.equals(type.getID())) {
            return type;
          }
        }
      }
    }
    return new UnknownModelType(typeID);
  }

  /**
   * Types found by the scan are not added to the cache; they are found again by scanning on each
   * call.
   */
  public synchronized SymbolType getSymbolType(String typeID) {
    SymbolType result = symbolTypeCache.get(typeID);
    if (result != null) {
      return result;
    }
    // Fall back to the slow path.
    for (ModelExtension ext : modelExtensions) {
      if (ext.getSymbolTypes() != null) {
        for (SymbolType type : ext.getSymbolTypes()) {
          if (typeID != null && typeID.equals(type.getID())) {
            return type;
          }
        }
      }
    }
    return new UnknownSymbolType(typeID);
  }

  public synchronized EdgeType getEdgeType(String typeID) {
    for (ModelExtension ext : modelExtensions) {
      if (ext.getEdgeTypes() != null) {
        for (EdgeType type : ext.getEdgeTypes()) {
          if (typeID != null && typeID.equals(type.getID())) {
            return type;
          }
        }
      }
    }
    return new UnknownEdgeType(typeID);
  }

  /**
   * Compares each variant's ID with variantID. If none matches, the result is an UnknownSymbolType
   * built from variantID.
   */
  public SymbolVariant getSymbolVariant(String typeID, String variantID) {
    SymbolType type = getSymbolType(typeID);
    for (SymbolVariant variant : type.getVariants()) {
      if (variant.getID().equals(variantID)) {
        return variant;
      }
    }
    return new UnknownSymbolType(variantID);
  }

  /**
   * Throws MTAccessException when there is no connection; otherwise it asks the connection's data
   * source for the service.
   */
  @Override
  public <T> T service(Class<T> serviceInterface) {
    if (getConnection() == null) {
      throw new MTAccessException("No current connection");
    }
    return getConnection().getDataSource().getService(serviceInterface);
  }

  public <T> T rest(final Class<T> service) {
    return getConnection().getDataSource().getRestService(service);
  }

  public RouterLookup getRouterLookup() {
    return routerLookup;
  }

  /**
   * Describes the rich-text attribute type. Its ID is fixed, and its display name is read from the
   * "LangBundle" resource bundle for the requested locale. It offers no refinements, so both
   * factory methods return null.
   */
  private AttributeDataType createDescriptionDataType() {
    return new AttributeDataType() {

      public LocalizationHint getLocalizationHint() {
        return LocalizationHint.NONE;
      }

      public String getID() {
        return "se.pelrabex.rich.text";
      }

      public String getName(Locale locale) {
        return ResourceBundle.getBundle("LangBundle", locale).getString("rich.text.field.type");
      }

      public Refinement createDefaultRefinement() {
        return null;
      }

      @Override
      public String toString() {
        return "Description attribute type";
      }

      public Refinement createRefinement(String serialized) {
        return null;
      }
    };
  }

  /**
   * Returns a snapshot array, so a listener added or removed during a dispatch does not affect
   * that dispatch.
   */
  private <T extends EventListener> T[] getListeners(Class<T> aClass) {
    synchronized (this.listeners) {
      return this.listeners.getListeners(aClass);
    }
  }

  public synchronized void addMTDocumentListener(MTDocumentListener listener) {
    listeners.add(MTDocumentListener.class, listener);
  }

  public synchronized void removeMTDocumentListener(MTDocumentListener listener) {
    listeners.remove(MTDocumentListener.class, listener);
  }

  public synchronized void addMTDocumentTypeListener(MTDocumentTypeListener listener) {
    listeners.add(MTDocumentTypeListener.class, listener);
  }

  public synchronized void removeMTDocumentTypeListener(MTDocumentTypeListener listener) {
    listeners.remove(MTDocumentTypeListener.class, listener);
  }

  public void addMTAttributeTypeListener(MTAttributeTypeListener l) {
    listeners.add(MTAttributeTypeListener.class, l);
  }

  public void removeMTAttributeTypeListener(MTAttributeTypeListener l) {
    listeners.remove(MTAttributeTypeListener.class, l);
  }

  /**
   * A listener added while the store is closing is sent repositoryClosing at once, and outside the
   * lock. At any other time it only receives later events; a repositoryOpened that already
   * happened is not replayed.
   */
  public void addRepositoryStateListener(MTRepositoryStateListener l) {
    // Register and query repository state atomically so a concurrent close cannot slip between
    // an unsynchronized state read and the subsequent notification callback.
    MTRepository repository;
    MTWorkspace workspace;
    synchronized (this) {
      listeners.add(MTRepositoryStateListener.class, l);
      if (state != MTStoreImpl.RepositoryState.CLOSING) {
        return;
      }
      repository = currentRepository;
      workspace = currentWorkspace;
    }
    notifyRepositoryClosing(l, repository, workspace);
  }

  public synchronized void removeRepositoryStateListener(MTRepositoryStateListener l) {
    listeners.remove(MTRepositoryStateListener.class, l);
  }

  public synchronized void addLanguageListener(MTLanguageListener l) {
    listeners.add(MTLanguageListener.class, l);
  }

  public synchronized void removeLanguageListener(MTLanguageListener l) {
    listeners.remove(MTLanguageListener.class, l);
  }

  public synchronized void addListListener(MTListListener l) {
    listeners.add(MTListListener.class, l);
  }

  public synchronized void removeListListener(MTListListener l) {
    listeners.remove(MTListListener.class, l);
  }

  /**
   * Symbol-store listeners are kept by the symbol store, not in the listeners list here, which is
   * why deactivate removes them through that store.
   */
  public synchronized void addMTSymbolStoreListener(MTSymbolStoreListener listener) {
    getSymbolStore().addMTSymbolStoreListener(listener);
  }

  public synchronized void removeMTSymbolStoreListener(MTSymbolStoreListener listener) {
    getSymbolStore().removeMTSymbolStoreListener(listener);
  }

  /**
   * The variable and subscriber add/remove methods skip the store lock and rely on
   * EventListenerList's own synchronization.
   */
  public void addVariableListener(MTVariableListener l) {
    listeners.add(MTVariableListener.class, l);
  }

  public void removeVariableListener(MTVariableListener l) {
    listeners.remove(MTVariableListener.class, l);
  }

  public void addSubscriberListener(MTSubscriberListener l) {
    listeners.add(MTSubscriberListener.class, l);
  }

  public void removeSubscriberListener(MTSubscriberListener l) {
    listeners.remove(MTSubscriberListener.class, l);
  }

  /*
   * True internal events
   */
  public void repositoryOpened() {
    try {
      docCacheControl.get().setRepositoryOpen(true);
    } catch (Exception ex) {
      LOG.log(Level.SEVERE, "DocumentCacheControl failed to handle opening repository", ex);
    }

    MTRepositoryStateListener[] listenerList = getListeners(MTRepositoryStateListener.class);
    MTQueryImpl.initialize(this);
    for (MTRepositoryStateListener l : listenerList) {
      l.repositoryOpened(currentRepository, currentWorkspace);
      if (currentWorkspace != null) {
        l.workspaceOpened(currentWorkspace);
      }

    }
  }

  public void workspaceOpened() {
    MTRepositoryStateListener[] listenerList = getListeners(MTRepositoryStateListener.class);
    for (MTRepositoryStateListener l : listenerList) {
      l.workspaceOpened(currentWorkspace);
    }
  }

  /**
   * Runs in three phases. It first sets CLOSING and invalidates the enabled-user data under the
   * lock. It then disposes queries, tells the cache control and notifies listeners. Finally it
   * drains the edit queue. The finally block marks the store CLOSED and clears the repository
   * state even if saving fails.
   */
  public void repositoryClosing() {
    // Change state to closing.
    MTRepositoryStateListener[] listenerList;
    synchronized (this) {
      // Changing the state, bumping the generation and clearing the cache happen in one locked
      // block, so a refresh that finishes afterwards cannot store users for the repository being
      // closed.
      state = RepositoryState.CLOSING;
      connectionGeneration++;
      enabledUserIdsWithRepositoryAccess.clear();
      listenerList = getListeners(MTRepositoryStateListener.class);
    }

    MTQueryImpl.dispose();
    try {
      docCacheControl.get().setRepositoryOpen(false);
    } catch (Exception ex) {
      LOG.log(Level.SEVERE, "DocumentCacheControl failed to handle closing repository", ex);
    }

    // The repository and workspace are cleared only in the finally block below, so listeners still
    // receive the values being closed.
    for (MTRepositoryStateListener l : listenerList) {
      notifyRepositoryClosing(l, currentRepository, currentWorkspace);
    }

    try {
      // Save the edits that are left and restart the edit service.
      if (symbolStore != null) {
        symbolStore.clearCache();
      }
      // dispose blocks until every queued edit has been saved. It is the first task of the fresh
      // service, so edits queued from here on, blocking ones too, are saved after the old ones and
      // while the repository is still open.
      EditService previous = editService;
      EditService next = new EditService();
      // The new service's executor exists from construction, so this drain task can be queued
      // before start. Because it is that executor's first task, every task submitted to the new
      // executor later, blocking saves included, waits behind it.
      Future<?> drained = next.executor.submit(() -> {
        previous.dispose();
        return null;
      });
      // The new service is published before the wait. Edits queued concurrently then go to its
      // queue, and calls made on the old instance are forwarded there.
      editService = next;
      try {
        drained.get();
      } finally {
        // start runs in finally, so the new service's timer and result thread run even if draining
        // failed.
        next.start();
      }
      // Pushes a marker edit through the new service, so edits queued while the old one drained
      // are also saved before the state is cleared.
      waitUntilCurrentQueueIsSaved();
    } catch (InterruptedException | ExecutionException ex) {
      // Checked failures from draining are rethrown unchecked, after the finally block has closed
      // the store.
      throw new RuntimeException(ex);
    } finally {
      synchronized (this) {
        // Mark the store closed and clear the repository state.
        state = RepositoryState.CLOSED;
        currentRepository = null;
        currentLanguage.set(null);
        currentLanguages = null;
        currentWorkspace = null;
      }
    }

  }

  /**
   * Any exception from the listener is caught here. Both the closing loop and
   * addRepositoryStateListener use this helper, so one failing listener does not stop the others.
   */
  private void notifyRepositoryClosing(MTRepositoryStateListener listener, MTRepository repository, MTWorkspace workspace) {
    try {
      listener.repositoryClosing(repository, workspace);
    } catch (Exception ex) {
      // Make sure an error in one of the listeners does not prevent others from being notified.
      LOG.log(Level.WARNING, "Caught an exception when trying to call repositoryClosing() in MTRepositoryStateListener.", ex);
    }
  }

  /**
   * Requires an open repository, because currentLanguages is null after close. Listeners run while
   * the store lock is held.
   */
  public synchronized void languageAdded(MTLanguage language) {
    assertRepositoryOpen();
    currentLanguages.add(language);
    for (MTLanguageListener l : listeners.getListeners(MTLanguageListener.class)) {
      l.languageAdded(language);
    }
  }

  /**
   * Finds the language by equality and replaces it at the same position. For example, with [A, B,
   * C] and an edited B' equal to B, B is removed at index 1 and B' is inserted there. A language
   * not found is appended.
   */
  public synchronized void languageEdited(MTLanguage language) {
    assertRepositoryOpen();
    int idx = currentLanguages.indexOf(language);
    if (idx == -1) {
      currentLanguages.add(language);
    } else {
      currentLanguages.remove(idx);
      currentLanguages.add(idx, language);
    }
    for (MTLanguageListener l : listeners.getListeners(MTLanguageListener.class)) {
      l.languageEdited(language);
    }
  }

  public synchronized void languageRemoved(MTLanguage language) {
    assertRepositoryOpen();
    currentLanguages.remove(language);
    for (MTLanguageListener l : listeners.getListeners(MTLanguageListener.class)) {
      l.languageRemoved(language);
    }
  }

  /**
   * Clears the default flag on every MTLanguageImpl that is not equal to the new default.
   * Languages of other classes are left untouched, and no listeners are notified.
   */
  synchronized void languageDefaultChanged(MTLanguageImpl newDefaultLanguage) {
    assertRepositoryOpen();
    for (MTLanguage lang : currentLanguages) {
      if (lang instanceof MTLanguageImpl) {
        MTLanguageImpl langImpl = (MTLanguageImpl) lang;
        if (!langImpl.equals(newDefaultLanguage)) {
          langImpl.unsetDefault();
        }
      }
    }
  }

  /**
   * The fire methods share one pattern: a log-only state check, a listener snapshot, then calls on
   * the caller's thread. An exception from one listener reaches the caller and skips the listeners
   * after it.
   */
  public void fireDocumentAdded(MTDocument document, MTRepository repo) {
    assertRepositoryOpen();
    MTDocumentListener[] listenerList = getListeners(MTDocumentListener.class);
    for (MTDocumentListener l : listenerList) {
      l.documentAdded(document, repo);
    }
  }

  public void fireDocumentRemoved(MTDocumentHeader document, MTRepository repo) {
    assertRepositoryOpen();
    MTDocumentListener[] listenerList = getListeners(MTDocumentListener.class);
    for (MTDocumentListener l : listenerList) {
      l.documentRemoved(document, repo);
    }
  }

  public void fireDocumentChanged(DocumentChangeEvent event) {
    assertRepositoryOpen();
    MTDocumentListener[] listenerList = getListeners(MTDocumentListener.class);
    for (MTDocumentListener l : listenerList) {
      l.documentChanged(event);
    }
  }

  public void fireDocumentTypeAdded(MTDocumentType type, MTRepository repo) {
    assertRepositoryOpen();
    MTDocumentTypeListener[] listenerList = getListeners(MTDocumentTypeListener.class);
    for (MTDocumentTypeListener l : listenerList) {
      l.documentTypeAdded(type, repo);
    }
  }

  public void fireDocumentTypeRemoved(MTDocumentType type, MTRepository repo) {
    assertRepositoryOpen();
    MTDocumentTypeListener[] listenerList = getListeners(MTDocumentTypeListener.class);
    for (MTDocumentTypeListener l : listenerList) {
      l.documentTypeRemoved(type, repo);
    }
  }

  public void fireListAdded(MTList list, MTRepository repository) {
    assertRepositoryOpen();
    for (MTListListener l : getListeners(MTListListener.class)) {
      l.listAdded(list, repository);
    }
  }

  public void fireListChanged(MTList list, ListChangeEvent evt) {
    assertRepositoryOpen();
    for (MTListListener l : getListeners(MTListListener.class)) {
      l.listChanged(list, evt);
    }
  }

  public void fireListRemoved(MTList list, MTRepository repository) {
    assertRepositoryOpen();
    for (MTListListener l : getListeners(MTListListener.class)) {
      l.listRemoved(list, repository);
    }
  }

  /**
   * The three attribute-type events pass the store's current repository to listeners, not a
   * repository supplied by the caller.
   */
  public void fireAttributeTypeAdded(MTAttributeTypeImpl attributeType) {
    assertRepositoryOpen();
    for (MTAttributeTypeListener l : getListeners(MTAttributeTypeListener.class)) {
      l.attributeTypeAdded(attributeType, currentRepository);
    }
  }

  public void fireAttributeTypeChanged(MTAttributeTypeImpl attributeType) {
    assertRepositoryOpen();
    for (MTAttributeTypeListener l : getListeners(MTAttributeTypeListener.class)) {
      l.attributeTypeChanged(attributeType, currentRepository);
    }
  }

  public void fireAttributeTypeRemoved(MTAttributeTypeImpl attributeType) {
    assertRepositoryOpen();
    for (MTAttributeTypeListener l : getListeners(MTAttributeTypeListener.class)) {
      l.attributeTypeRemoved(attributeType, currentRepository);
    }
  }

  /**
   * Calls imported on every data provider, but only when repoID is the current repository's ID.
   */
  public void firePluginDataRefresh(long repoID) {
    assertRepositoryOpen();
    if (getCurrentRepository().getID() == repoID) {
      for (MTDataProvider provider : dataProviders) {
        provider.imported();
      }
    }
  }

  public void fireVariableAdded(MTVariable variable, MTRepository repository) {
    assertRepositoryOpen();
    for (MTVariableListener l : getListeners(MTVariableListener.class)) {
      l.variableAdded(variable, repository);
    }
  }

  public void fireVariableChanged(MTVariable variable, MTRepository repository) {
    assertRepositoryOpen();
    for (MTVariableListener l : getListeners(MTVariableListener.class)) {
      l.variableChanged(variable, repository);
    }
  }

  public void fireVariableRemoved(MTVariable variable, MTRepository repository) {
    assertRepositoryOpen();
    for (MTVariableListener l : getListeners(MTVariableListener.class)) {
      l.variableRemoved(variable, repository);
    }
  }

  public void fireSubscriberAdded(MTSubscriber subscriber) {
    assertRepositoryOpen();
    for (MTSubscriberListener l : getListeners(MTSubscriberListener.class)) {
      l.subscriberAdded(subscriber);
    }
  }

  public void fireSubscriberChanged(MTSubscriber subscriber) {
    assertRepositoryOpen();
    for (MTSubscriberListener l : getListeners(MTSubscriberListener.class)) {
      l.subscriberChanged(subscriber);
    }
  }

  public void fireSubscriberRemoved(MTSubscriber subscriber) {
    assertRepositoryOpen();
    for (MTSubscriberListener l : getListeners(MTSubscriberListener.class)) {
      l.subscriberRemoved(subscriber);
    }
  }

  /**
   * Delegates to whichever edit service is current. Any failure, including the five-minute
   * timeout, is rethrown wrapped in a RuntimeException.
   */
  public void waitUntilCurrentQueueIsSaved() {
    try {
      this.editService.waitUntilCurrentQueueIsSaved();
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }

  /**
   * Takes save futures from the result queue and hands each one to a single-thread executor to
   * wait on, so this loop can keep emptying the bounded queue while a save is still running. A
   * failed save is rethrown on the Swing event thread; other failures are discarded. Interrupting
   * the thread stops the loop and shuts down the executor.
   */
  private class ResultConsumerThread extends Thread {

    /**
     * A single thread, so futures are awaited in the order they were taken.
     */
    private final ExecutorService resultExecutor = Executors.newSingleThreadExecutor();
    private final BlockingQueue<Future> resultQueue;

    public ResultConsumerThread(BlockingQueue<Future> resultQueue) {
      super("Edit Service Result Consumer and Error Reporter");
      this.resultQueue = resultQueue;
    }

    @Override
    public void run() {
      // Queue up the checking and pick up the exceptions in a try/catch block.
      try {
        while (true) {
          // Pull a future from the queue and make sure it was successful.
          final Future checkForError = resultQueue.take();
          resultExecutor.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
              try {
                // Trigger a later mt exception if the result was an exception.
                checkForError.get();
              } catch (ExecutionException ex) {
                SwingUtilities.invokeLater(new Runnable() {
                  @Override
                  public void run() {
                    // Throwing inside the Runnable makes the save's cause surface as an uncaught
                    // exception on the event dispatch thread.
                    throw new RuntimeException(ex.getCause());
                  }
                });
              } catch (Throwable e) {
                // Silently ignore other failures.
              }
              return null;
            }
          });
        }
      } catch (InterruptedException ex) {
        resultExecutor.shutdownNow();
        return;
      }
    }
  }

  private final class EditService {

    /**
     * In milliseconds: the timer first flushes the queue two seconds after start, then every two
     * seconds after that.
     */
    private static final int QUEUE_DELAY = 2000;
    /**
     * Limits how many save futures can wait unchecked. When all 100 slots are full, EditMerger's
     * put blocks the edit executor until the result thread takes one.
     */
    private static final int ERROR_QUEUE_MAX_CAPACITY = 100;
    // Runs the merging and saving of queued edits.
    private final ExecutorService executor;
    private Thread resultConsumer;
    private Timer queueCheckTimer;
    /**
     * A synchronized list, but each compound step, such as copy-then-clear or check-then-add, also
     * locks editQueue explicitly so no edit slips between the two.
     */
    private final List<MTEdit> editQueue = Collections.synchronizedList(new ArrayList<>());
    private final BlockingQueue<Future> resultQueue = new ArrayBlockingQueue<>(ERROR_QUEUE_MAX_CAPACITY);

    public EditService() {
      this.executor = Executors.newSingleThreadExecutor();
    }

    /**
     * The timer is a daemon, so it does not keep the JVM alive. The result thread is also made a
     * daemon.
     */
    public void start() {
      queueCheckTimer = new Timer(true);
      queueCheckTimer.scheduleAtFixedRate(new TimerTask() {
        @Override
        public void run() {
          consumeQueue();
        }
      }, QUEUE_DELAY, QUEUE_DELAY);

      resultConsumer = new ResultConsumerThread(resultQueue);
      resultConsumer.setDaemon(true);
      resultConsumer.start();
    }

    /**
     * Queues a marker edit that refuses to merge; saving it releases the latch. The timer's flush
     * and the explicit consumeQueue submit batches in queue order, and EditMerger submits each
     * batch's saves to the same single-threaded executor, so the marker is saved after edits
     * queued before it. The wait fails after five minutes.
     */
    public void waitUntilCurrentQueueIsSaved() throws Exception {
      final CountDownLatch latch = new CountDownLatch(1);
      queueEdit(new MTEdit() {
        public boolean merge(MTEdit other) {
          return false;
        }

        public void save() throws MTRemoteChangeException {
          latch.countDown();
        }

        @Override
        public void setExceptionHandler(MTRemoteChangeHandler exceptionHandler) {
        }

        public ValueMap getEditValueMap() {
          return null;
        }
      });

      consumeQueue();
      if (!latch.await(5, TimeUnit.MINUTES)) {

        throw new RuntimeException("Failed to wait for queue changes to be saved");
      }
    }

    /**
     * This causes the edit service to shut down.
     *
     * @throws InterruptedException
     */
    public synchronized void dispose() throws InterruptedException, ExecutionException {
      // Stops the timer and submits the last batch, then waits for the merger. That merger has
      // already submitted its saves, and shutdown still runs them, so awaitTermination, which
      // waits up to ten minutes, covers the saves too. Only then is the result thread stopped.
      queueCheckTimer.cancel();
      Future blocker;
      synchronized (editQueue) {
        blocker = executor.submit(new EditMerger(new ArrayList<>(editQueue)));
        editQueue.clear();
      }

      blocker.get();
      executor.shutdown();
      executor.awaitTermination(10, TimeUnit.MINUTES);
      resultConsumer.interrupt();
      resultConsumer.join();
    }

    /**
     * Go through the queue and submit another blocking queue and empty the
     * current one.
     */
    private void consumeQueue() {
      // The batch is copied and the queue cleared under one lock, so an edit queued meanwhile goes
      // into the next batch rather than being lost.
      synchronized (editQueue) {
        if (!editQueue.isEmpty()) {
          executor.submit(new EditMerger(new ArrayList<>(editQueue)));
          editQueue.clear();
        }
      }
    }

    /**
     * Runs on the edit executor. Each save it submits queues behind it on the same single thread,
     * so saves begin only after the whole batch has been merged and submitted. For example, with
     * [A, B, C, D] where A merges B but not C, A(+B) is saved, and then C tries to merge D.
     */
    @SuppressWarnings("rawtypes")
    private class EditMerger implements Callable {

      private List<MTEdit> edits;

      public EditMerger(List<MTEdit> edits) {
        this.edits = edits;
      }

      public Object call() throws Exception {
        Set<Future> toWaitFor = new HashSet<>();
        while (!edits.isEmpty()) {
          //Take the first edit and merge the following edits into it until one cannot be merged.
          MTEdit current = edits.remove(0);
          Iterator<MTEdit> it = edits.iterator();
          // Merging stops at the first edit that will not merge, so no edit is folded past one
          // that stays separate, and the save order matches the queue order.
          while (it.hasNext() && current.merge(it.next())) {
            it.remove();
          }
          //Save the current and use the error service.
          Future t = executor.submit(new SaveCallable(current));
          // put blocks while the result queue is full, which holds up further saves until the
          // result thread catches up.
          resultQueue.put(t);
        }

        return null;
      }
    }

    @SuppressWarnings("rawtypes")
    private class SaveCallable implements Callable {

      private MTEdit edit;

      public SaveCallable(MTEdit toSave) {
        this.edit = toSave;
      }

      public Object call() throws MTRemoteChangeException {
        edit.save();
        return null;
      }
    }

    /**
     * Saves all queued edits and then this edit, blocking until done.
     *
     * @param edit
     * @throws MTRemoteChangeException
     */
    public synchronized void queueAndBlockEdit(final MTEdit edit) throws MTRemoteChangeException {
      // A shut-down instance that has been replaced passes the call on to the current service.
      if (executor.isShutdown() && this != editService) {
        editService.queueAndBlockEdit(edit);
        return;
      }
      Future saver = executor.submit(new Callable() {
        public Object call() throws MTRemoteChangeException {
          List<MTEdit> edits;
          synchronized (editQueue) {
            edits = new ArrayList<>(editQueue);
            editQueue.clear();
          }
          while (!edits.isEmpty()) {
            //Take the first edit and try to merge as many as possible into that one.
            MTEdit current = edits.remove(0);
            Iterator<MTEdit> it = edits.iterator();
            // Unlike EditMerger, this tries every remaining edit. With [A, B, C] where A merges C
            // but not B, A(+C) is saved first and then B.
            while (it.hasNext()) {
              if (current.merge(it.next())) {
                it.remove();
              }
            }
            current.save();
          }
          edit.save();
          return null;
        }
      });
      try {
        // Wait for the save to be performed.
        saver.get();
      } catch (InterruptedException ex) {
        // An interrupted wait is only logged, and the method returns without knowing whether the
        // save finished.
        Logger.getLogger(MTStoreImpl.class.getName()).log(Level.SEVERE, null, ex);
      } catch (ExecutionException ex) {
        // MTRemoteChangeException reaches the caller unwrapped; any other cause is wrapped in a
        // RuntimeException.
        if (ex.getCause() instanceof MTRemoteChangeException) {
          throw (MTRemoteChangeException) ex.getCause();
        } else {
          throw new RuntimeException(ex.getCause());
        }
      }
    }

    /**
     * Puts the edits on the queue.
     *
     * @param edits
     */
    public void queueEdits(LinkedHashSet<MTEdit> edits) {
      // The replaced-instance check and the add both happen under the queue lock, so consumeQueue
      // or dispose on this instance cannot clear the edits in between. A replaced instance passes
      // them to the current service.
      synchronized (editQueue) {
        if (this != editService) {
          editService.queueEdits(edits);
          return;
        }
        editQueue.addAll(edits);
      }
    }

    /**
     * Puts an edit on the queue.
     *
     * @param edit
     */
    public void queueEdit(MTEdit edit) {
      synchronized (editQueue) {
        if (this != editService) {
          editService.queueEdit(edit);
          return;
        }
        editQueue.add(edit);
      }
    }
  }

  /**
   * The public queue methods go to whichever EditService is current. Their state check only logs,
   * so edits are accepted even while the store is closing.
   */
  public void queueEdit(MTEdit edit) {
    assertRepositoryOpen();
    editService.queueEdit(edit);
  }

  public void queueEdits(LinkedHashSet<MTEdit> edits) {
    assertRepositoryOpen();
    editService.queueEdits(edits);
  }

  public void queueAndBlockEdit(MTEdit edit) throws MTRemoteChangeException {
    assertRepositoryOpen();
    editService.queueAndBlockEdit(edit);
  }

  /**
   * Builds a RemoteEventHandler from the connection's message service, hands it to the model and
   * symbol stores, then activates the service and publishes it as an OSGi MessageService. It needs
   * bundleContext from activate.
   */
  private void registerMessageService(ServerDataSourceConnection connection) {
    synchronized (messageLock) {
      remoteEventHandler = new RemoteEventHandler(connection.getMessageService());
      ((MTModelStoreImpl) getModelStore()).setRemoteEventHandler(remoteEventHandler);
      ((MTSymbolStoreImpl) getSymbolStore()).setRemoteEventHandler(remoteEventHandler);
      messageService = connection.getMessageService();
      messageService.setActive(true);
      cometServiceReg = bundleContext.registerService(MessageService.class.getName(),
              messageService, null);
    }
  }

  /**
   * Undoes registerMessageService step by step. When nothing is registered, it does nothing, so
   * calling it twice is harmless.
   */
  private void unregisterMessageService() {
    synchronized (messageLock) {
      if (cometServiceReg != null) {
        remoteEventHandler.dispose();
        remoteEventHandler = null;
        ((MTModelStoreImpl) getModelStore()).setRemoteEventHandler(null);
        ((MTSymbolStoreImpl) getSymbolStore()).setRemoteEventHandler(null);
        messageService.setActive(false);
        cometServiceReg.unregister();
        cometServiceReg = null;
      }
    }
  }

  /**
   * Matches the exact class with ==, so a subtype or an implementation class is rejected with
   * IllegalArgumentException.
   */
  public MTIterator createBatchIterator(Class mtClass, List<Long> idList) {
    if (mtClass == MTDocumentHeader.class) {
      return new MTBatchIterator.DocumentHeaders(this, idList);
    }
    if (mtClass == MTDocument.class) {
      return new MTBatchIterator.Documents(this, idList);
    }
    if (mtClass == MTDocumentTypeHeader.class) {
      return new MTBatchIterator.DocumentTypeHeaders(this, idList);
    }
    if (mtClass == MTDocumentType.class) {
      return new MTBatchIterator.DocumentTypes(this, idList);
    }
    if (mtClass == MTModelHeader.class) {
      return new MTBatchIterator.ModelHeaders(this, idList);
    }
    if (mtClass == MTModel.class) {
      return new MTBatchIterator.Models(this, idList);
    }
    if (mtClass == MTCompleteModel.class) {
      return new MTBatchIterator.CompleteModels(this, idList);
    }
    if (mtClass == MTSymbolHeader.class) {
      return new MTBatchIterator.SymbolHeaders(this, idList);
    }
    if (mtClass == MTSymbol.class) {
      return new MTBatchIterator.Symbols(this, idList);
    }
    if (mtClass == MTCompleteSymbol.class) {
      return new MTBatchIterator.CompleteSymbols(this, idList);
    }
    if (mtClass == MTVertexHeader.class) {
      return new MTBatchIterator.VertexHeaders(this, idList);
    }
    if (mtClass == MTVertex.class) {
      return new MTBatchIterator.Vertices(this, idList);
    }
    throw new IllegalArgumentException("Iterators cannot be created for type: " + mtClass);
  }

  @Override
  public List runUnsafeSQL(final String sql) {
    return service(StoreService.class).runSQL(sql);
  }

  /**
   * The query must start with "select" in any letter case; leading whitespace makes it fail the
   * check. A two-row result whose second row is an Exception is treated as a backend error.
   * Otherwise the column-name row is dropped and each row's first column is read: [["id"], [3],
   * [7]] gives [3, 7].
   */
  public List<Long> runSql(final String select) throws IllegalArgumentException {
    if (select.toLowerCase(Locale.ENGLISH).startsWith("select")) {
      List table = service(StoreService.class).runSQL(select);
      if (table.size() == 2 && (table.get(1) instanceof Exception)) {
        // throw exception if the backend handled an exception during the preparation of the statement.
        throw new RuntimeException((Exception) table.get(1));
      }

      // remove first row (column names)
      table.remove(0);
      List<Long> ret = new ArrayList<Long>();
      for (Object rowAsObject : table) {
        List row = (List) rowAsObject;
        if (row.get(0) instanceof Number) {
          // only return one result per row if we only have one field selected.
          ret.add(((Number) row.get(0)).longValue());
        } else {
          throw new RuntimeException("Unexpected response from select query");
        }
      }
      return ret;
    } else {
      throw new IllegalArgumentException("Tried to run a SQL query that was not a select query.");
    }
  }

  /**
   * Groups (key, value) pairs from the first two columns: rows [1,10], [1,11], [2,20] give {1=[10,
   * 11], 2=[20]}. The int parameter is not read by the body.
   */
  public Map<Long, List<Long>> runSql(String select, int dummyFooDontUseMe) throws IllegalArgumentException {
    if (select.toLowerCase(Locale.ENGLISH).startsWith("select")) {
      List table = service(StoreService.class).runSQL(select);

      // remove first row (column names)
      table.remove(0);
      Map<Long, List<Long>> ret = new HashMap<Long, List<Long>>();
      for (Object rowAsObject : table) {
        List row = (List) rowAsObject;
        if (row.get(0) instanceof Number && row.get(1) instanceof Number) {
          long key = ((Number) row.get(0)).longValue();
          long value = ((Number) row.get(1)).longValue();
          if (ret.get(key) == null) {
            List<Long> values = new ArrayList<Long>();
            ret.put(key, values);
          }
          ret.get(key).add(value);
        } else {
          throw new RuntimeException("Unexpected response from select query");
        }
      }
      return ret;
    } else {
      throw new IllegalArgumentException("Tried to run a SQL query that was not a select query.");
    }
  }

  /**
   * Returns the rows after the column-name row, each still as a list of raw column values.
   */
  public List<List> runSqlWithMultipleColumns(String select) throws IllegalArgumentException {
    if (select.toLowerCase(Locale.ENGLISH).startsWith("select")) {
      List result = service(StoreService.class).runSQL(select);

      // remove first row (column names)
      result.remove(0);
      return result;
    } else {
      throw new IllegalArgumentException("Tried to run a SQL query that was not a select query.");
    }
  }

  /**
   * Before the first connection, the state is null and nothing is logged.
   */
  private synchronized void assertRepositoryOpen() {
    // Only logs; use of a closing or closed store is not rejected.
    if (state == RepositoryState.CLOSING) {
      LOG.finest("Trying to use a store that is currently closing.");
    } else if (state == RepositoryState.CLOSED) {
      LOG.severe("Trying to use a store that is closed. This should throw an exception.");
    }
  }

  /**
   * For a repository connection, it looks the repository up by ID, resets the workspace and lets
   * updateWorkspace choose one. It writes the chosen workspace ID back to the connection, or null
   * if none was chosen. It then records in a system property whether ModelService offers
   * saveVerticesAndEdgesInTransaction. Any other connection clears the repository and workspace.
   */
  private synchronized void updateRepoAndWorkspace(MTConnection connection) {
    if (connection instanceof RepositoryConnection) {
      RepositoryConnection repoConnection = (RepositoryConnection) connection;
      currentRepository = findRepository(repoConnection.getRepositoryID());
      currentWorkspace = null;
      // Resetting the state first means that if no workspace is chosen below, the store stays
      // CLOSED.
      state = RepositoryState.CLOSED;
      updateWorkspace(repoConnection.getWorkspaceID());
      repoConnection.setWorkspaceID(currentWorkspace == null ? null : currentWorkspace.getID());

      boolean value = hasServiceMethod(ModelService.class, "saveVerticesAndEdgesInTransaction");
      System.setProperty("2c8.vertex.edgeMergeEnabled", Boolean.toString(value));
    } else {
      state = RepositoryState.CLOSED;
      currentRepository = null;
      currentWorkspace = null;
    }
  }

  /**
   * Picks the workspace in this order. An exact ID match wins. Failing that, it takes the only
   * unlocked active workspace, then the repository's only workspace. If none of these applies, the
   * workspace and state are left as they were. For example, with W1 active and unlocked, W2 locked
   * and a null ID, W1 is chosen; with two active unlocked workspaces, none is.
   */
  public synchronized void updateWorkspace(Long workspaceID) {
    if (currentRepository != null) {
      List<MTWorkspace> allWorkspaces = currentRepository.findWorkspaces();
      Set<MTWorkspace> openWorkspaces = new HashSet<>();
      for (MTWorkspace ws : allWorkspaces) {
        if (workspaceID != null && workspaceID.longValue() == ws.getID()) {
          currentWorkspace = ws;
          state = RepositoryState.OPEN;
          break;
        } else if (!ws.isLocked() && ws.isActive()) {
          openWorkspaces.add(ws);
        }
      }
      if (currentWorkspace == null) {
        if (openWorkspaces.size() == 1) {
          currentWorkspace = openWorkspaces.iterator().next();
          state = RepositoryState.OPEN;
        } else if (allWorkspaces.size() == 1) {
          currentWorkspace = allWorkspaces.iterator().next();
          state = MTStoreImpl.RepositoryState.OPEN;
        }
      }
    } else {
      currentWorkspace = null;
      state = RepositoryState.CLOSED;
    }
  }

  /**
   * With no connection, the user and groups are reset. On a server, the user comes from
   * StoreService, and the groups are the repository's groups whose UUID is in the user's groups,
   * plus the default group. Locally, a user is initialized from the bound UserIdentity, added to
   * the current repository and read back. The local branch needs userIdentity bound and a current
   * repository.
   */
  private synchronized void updateUserAndGroup(MTConnection connection) {
    if (connection == null) {
      currentUser = null;
      currentGroup = MTPermissionGroup.getDefault();
      currentPermissionGroups.clear();
    } else if (connection.isServerConnection()) {
      ValueMap vm = service(StoreService.class).getCurrentUser();
      currentUser = new MTUserImpl(this, vm);
      currentGroup = MTPermissionGroup.getDefault();
      currentPermissionGroups.clear();

      if (currentRepository != null) {
        List<MTPermissionGroup> permissionGroups = currentRepository.findPermissionGroups().stream()
                .filter(group -> currentUser.getGroups().contains(group.getUUID()))
                .collect(Collectors.toList());
        permissionGroups.add(MTPermissionGroup.getDefault());

        // Sorting by title before adding makes the copy-on-write set iterate alphabetically.
        currentPermissionGroups.addAll(permissionGroups.stream()
                .sorted(Comparator.comparing(MTGroupHeader::getTitle))
                .collect(Collectors.toList()));

        if (currentPermissionGroups.size() > 1) {
          // The preferred group is stored as a user setting named after the repository UUID
          // followed by ".preferredGroup". If no group matches it, any non-default group is taken.
          String preferred = currentUser.getSetting(currentRepository.getUUID() + ".preferredGroup");
          currentGroup = currentPermissionGroups.stream().filter(g -> g.getUUID().equals(preferred)).findAny().orElseGet(()
                  -> currentPermissionGroups.stream().filter(g -> !g.isDefaultGroup()).findAny().get());
        } else {
          currentGroup = currentPermissionGroups.iterator().next();
        }
      }
    } else {
      currentUser = null;
      UserService us = service(UserService.class);
      UserIdentity userId = userIdentity.get();
      currentUser = new MTUserImpl(this, us.initLocalUser(userId.getUserId(),
              userId.getEmail(), userId.getFirstName(), userId.getLastName()));
      us.addUserToRepository(currentRepository.getID(), currentUser.getUserId());

      List<ValueMap> vmList = us.getUsers(new ArrayList<String>(Arrays.asList(
              currentUser.getUserId())));
      currentUser = new MTUserImpl(this, vmList.get(0));
    }
  }

  /**
   * The language whose UUID equals the connection's "repDefaultLanguage" property takes precedence
   * over any other. Otherwise the first language flagged as default is chosen, and failing both,
   * the first language in the list. For example, with [en (default), sv] and the property naming
   * sv, en is picked first and then replaced by sv.
   */
  private synchronized void updateLanguages(MTConnection connection) {
    if (currentRepository == null) {
      currentLanguages = new ArrayList<>();
      currentLanguage.set(null);
    } else {
      currentLanguages = currentRepository.findLanguages();
      currentLanguage.set(null);
      // The cast holds, because a repository is only set when updateRepoAndWorkspace saw a
      // RepositoryConnection.
      String defaultUUID = ((RepositoryConnection) connection).getStringProperty("repDefaultLanguage");
      for (MTLanguage lang : currentLanguages) {
        if ((currentLanguage.get() == null && lang.isDefaultLanguage())
                || lang.getUUID().equals(defaultUUID)) {
          currentLanguage.set(lang);
        }
      }
      if (currentLanguage.get() == null) {
        MTLanguage language = currentLanguages.get(0);
        if (language == null) {
          throw new RuntimeException("Language is null");
        }
        currentLanguage.set(language);
      }
    }
  }

  /**
   * Calls ListScriptUpdater.parseRefinements for the current repository and does nothing when
   * there is none.
   */
  private synchronized void validateData(MTRepository repository) {
    if (currentRepository != null) {
      ListScriptUpdater.parseRefinements(currentRepository);
    }
  }

  /**
   * Fetches a single repository by ID. It returns null when the service finds none, and a new
   * MTRepositoryImpl on each call.
   */
  public MTRepository findRepository(long repositoryID) {
    List<ValueMap> vmList = service(RepositoryService.class).getRepositoriesById(new ArrayList<Long>(Arrays.asList(repositoryID)));
    return vmList.isEmpty() ? null : new MTRepositoryImpl(this, vmList.get(0));
  }
}
