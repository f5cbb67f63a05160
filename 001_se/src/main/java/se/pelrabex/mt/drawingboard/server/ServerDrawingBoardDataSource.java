package se.pelrabex.mt.drawingboard.server;

import galvovan.language.Babel;

import java.io.File;
import java.io.IOException;
import java.net.Authenticator;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.event.EventListenerList;
import javax.xml.stream.XMLStreamException;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extender.UnknownModelType;
import se.pelrabex.extensions.auth.Server;
import se.pelrabex.extensions.exportservice.MTExportConfig;
import se.pelrabex.extensions.exportservice.MTExportService;
import se.pelrabex.extensions.importservice.MTImportCallback;
import se.pelrabex.extensions.importservice.MTImportConfig;
import se.pelrabex.extensions.importservice.MTImportService;
import se.pelrabex.extensions.merge.MTMerger;
import se.pelrabex.extensions.merge.MergeDifferences;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTPermissionGroup;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.ModelReference;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.store.connection.DisabledUserException;
import se.pelrabex.extensions.store.connection.MTConnectionFactory;
import se.pelrabex.extensions.store.connection.MTServerConnection;
import se.pelrabex.extensions.store.connection.MTServerRepositoryConnection;
import se.pelrabex.extensions.store.connection.MessageServiceException;
import se.pelrabex.extensions.store.connection.VersionException;
import se.pelrabex.extensions.store.query.MTModelQuery;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.mt.drawingboard.DrawingBoardDataSource;
import se.pelrabex.mt.drawingboard.TypeReference;
import se.pelrabex.mt.drawingboard.server.workflow.WorkflowDataSource;
import se.pelrabex.mt.server.ServerVersion;
import se.pelrabex.mt.server.ServiceConnectException;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.concurrent.WorkChain;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * The data source used for the drawing board when we're connected to a server
 * instance.
 */
public abstract class ServerDrawingBoardDataSource extends DrawingBoardDataSource {

    /**
     * Listener for data from the server.
     */
    public interface DataSourceListener extends EventListener {

        /**
         * The data have been loaded and is ready for use.
         */
        abstract void dataLoaded();

        /**
         * A model was added to the datasource.
         *
         * @param model The added model.
         */
        abstract void modelAdded(ModelReference model);

        /**
         * A model was removed from the datasource.
         *
         * @param model The removed model.
         */
        abstract void modelRemoved(ModelReference model);
    }

    /** Prioritize the general model over the process model. */
    private static final List<String> MODEL_TYPES_PRIORITY = Arrays.asList("GENERAL_MODEL", "PROCESS_MODEL");

    /**
     * The listeners of this class.
     */
    private final EventListenerList listenerList = new EventListenerList();

    /**
     * The current connection to the server.
     */
    private MTServerConnection connection;

    /**
     * The models from the server, grouped by workflow state.
     */
    private Map<WorkflowState, List<? extends ModelReference>> models;

    /**
     * The current repository connection
     */
    private MTServerRepositoryConnection currentRepository;

    /**
     * The model types available in the repository.
     */
    private List<TypeReference> modelTypes;

    /**
     * Set by findModelTypes, and null when no type of the CORE family exists. importModel uses it
     * for models whose type is not in getModelTypes.
     */
    private TypeReference defualtType;

    /**
     * Guards removeModel so that concurrent removals on worker threads open and close their
     * connections one after another.
     */
    private final Object removeLock = new Object();

    /**
     * Creates a data source instance to be used for the drawing board.
     *
     * @param connectionFactory The connection factory to use.
     * @param importService     The import service to use.
     * @param exportService     The export service to use.
     * @param store             The store.
     * @param modelExtensions   The available model extensions.
     *
     * @return The data source.
     */
    public static ServerDrawingBoardDataSource createServerDataSource(
            MTConnectionFactory connectionFactory, MTImportService importService,
            MTExportService exportService, MTStore store, Supplier<List<ModelExtension>> modelExtensions) {
        // The only concrete type this factory returns is WorkflowDataSource.
        return new WorkflowDataSource(connectionFactory, importService, exportService, store, modelExtensions);
    }

    /**
     * Creates a new data source. Note: Should not be called directly.
     *
     * @param connectionFactory The connection factory to use.
     * @param importService     The import service to use.
     * @param exportService     The export service to use.
     * @param store             The store.
     * @param modelExtensions   Provides a list of installed model extensions.
     */
    public ServerDrawingBoardDataSource(MTConnectionFactory connectionFactory, MTImportService importService,
                                        MTExportService exportService, MTStore store, Supplier<List<ModelExtension>> modelExtensions) {
        super(connectionFactory, importService, exportService, store, modelExtensions);
    }

    /**
     * Add a listener.
     *
     * @param listener The listener.
     */
    public void addDataSourceListener(DataSourceListener listener) {
        // EventListenerList ignores a null listener instead of adding it.
        listenerList.add(DataSourceListener.class, listener);
    }

    /**
     * Removes a listener.
     *
     * @param listener The listener.
     */
    public void removeDataSourceListener(DataSourceListener listener) {
        listenerList.remove(DataSourceListener.class, listener);
    }

    /**
     * Gets the current user.
     *
     * @return The user.
     */
    public MTUser getUser() {
        return getStore().getCurrentUser();
    }

    /**
     * Get the permissions groups in place.
     *
     * @return The permission groups.
     */
    public Set<MTPermissionGroup> getCurrentPermissionGroups() {
        return getStore().getCurrentPermissionGroups();
    }

    /**
     * Get the current permission group.
     *
     * @return The permission group.
     */
    public MTPermissionGroup getCurrentPermissionGroup() {
        return getStore().getCurrentPermissionGroup();
    }

    /**
     * Get the subscription expiration date.
     *
     * @return The expiration date or empty if no date could be found.
     */
    protected Optional<ZonedDateTime> getSubscriptionExpiration() {
        // The base version always reports no expiration date.
        return Optional.empty();
    }

    /**
     * Import a file into the current repository
     *
     * @param f The file to import.
     */
    protected WorkChain<List<ModelReference>> importModel(File f) {
        // The work below replaces currentRepository and closes it at the end, so an open model's
        // connection would be lost. Importing is therefore refused while one is open.
        if (currentRepository != null && currentRepository.isOpen()) {
            throw new RuntimeException("Cannot import as draft while connected to a repository");
        }
        return getWorker().<List<ModelReference>>make(() -> {
            MTRepository rep = getRepository();
            //Connect to the repository.
            currentRepository = getConnectionFactory().connectToServerRepository(rep);
            //Open the repository connection.
            currentRepository.open();

            // Mapping language for import
            MTLanguage repoLang = getStore().getCurrentLanguage();

            MTImportConfig config = getImportService().createConfig(f);
            config.setAlwaysOverwrite(false);
            config.setImportCopies(true);
            config.setKeepUsersFromImportFile(false);
            config.getImportFileLanguages();
            config.setLayerTypeMapping(new HashMap<>());

            // Every language in the import file is mapped onto the repository's current language.
            // Collectors.toMap throws IllegalStateException on a repeated UUID and
            // NullPointerException if the current language is null.
            Map<String, MTLanguage> langMap = config.getImportFileLanguages()
                .stream().collect(Collectors.toMap(lang -> lang.getUUID(), lang -> repoLang));

            config.setLanguageMapping(langMap);

            List<MTModel> importedModels = new ArrayList<>();

            // Conflicts are skipped, so existing entities keep their state. Progress updates are
            // ignored, and only entities created as models are collected for the steps below.
            getImportService().runImport(config, new MTImportCallback() {
                @Override
                public void update(String string, boolean bln, int i) {
                }
                @Override
                public <T> MTMerger.MergeResult conflict(MTMerger merger, Class<T> type, MergeDifferences<T> diffs) {
                    return MTMerger.MergeResult.SKIPPED;
                }
                @Override
                public <T> void entityCreated(Class<T> type, T entity) {
                    if (MTModel.class.isAssignableFrom(type)) {
                        importedModels.add((MTModel)entity);
                    }
                }
            });

            // Give all imported models the default workflow state
            for (MTModel m : importedModels) {
                // Check if the model type is available
                boolean exists = getModelTypes().stream()
                    .filter(type -> m.getType().getID().equals(type.getID())).findAny().isPresent();

                // If the model type is not found use the default model type
                if (!exists && defualtType != null) {
                    // findModelType never returns null; if no installed extension has the ID, the
                    // model gets an UnknownModelType.
                    m.setType(findModelType(defualtType.getID()));
                }

                // The workflow state is set and saved before references are built, so each
                // reference carries the saved ID, state and revision.
                m.setWorkflowState(getDefaultState());
                m.save();
            }

            // References are built before the connection is closed because the repository and
            // workspace IDs are read from it.
            List<ModelReference> refs = importedModels.stream().map(importedModel -> {
                long repoID = currentRepository.getRepositoryID();
                long wsID = currentRepository.getWorkspaceID();
                String repoTitle = rep.getTitle();
                String wsTitle = getStore().getCurrentWorkspace().getTitle();

                String modelUUID = importedModel.getUUID();
                String prefix = importedModel.getPrefix();
                long modelID = importedModel.getID();
                ModelType type = importedModel.getType();
                WorkflowState wfState = importedModel.getWorkflowState();
                String title = importedModel.getTitle();
                int revision = importedModel.getRevision().getRevision();

                return createModelRefFromModel(modelUUID, modelID, type, title, wfState, repoID, repoTitle, wsID, wsTitle, prefix, revision);
            }).collect(Collectors.toList());

            currentRepository.close();
            currentRepository = null;
            return refs;
        }).thenResolve(error -> {
            // After a normal run currentRepository is already null, so this only closes a
            // connection left behind by a failure.
            if (currentRepository != null) {
                currentRepository.close();
                currentRepository = null;
            }
        }).send(refs -> {
            refs.forEach(ref -> modelAdded(ref));
        });

    }

    /**
     * This method loads a model from the given model reference and switches to
     * the workspace that the model belongs to.
     *
     * @param modelReference The model reference to load.
     *
     * @return The Complete model, ready to use.
     */
    public WorkChain<MTModel> loadModel(ModelReference modelReference) {
        // Unlike addModel and importModel, the connection opened here stays open for the loaded
        // model until closeCurrentModel, logout or a reload closes it.
        return getWorker().<MTModel>make(() -> {
            //Close current workspace connection
            if (currentRepository != null && currentRepository.isOpen()) {
                currentRepository.close();
                currentRepository = null;
            }

            //Switch to the selected workspace
            MTRepository rep = getStore().getServer().findRepository(modelReference.getRepositoryID());
            currentRepository = getConnectionFactory().connectToServerRepository(rep);
            // The workspace is set before open so the connection opens on the model's own
            // workspace.
            currentRepository.setWorkspaceID(modelReference.getWorkspaceID());
            currentRepository.open();

            // Each load of a repository titled "lite" calls createDefaultDescriptionType.
            if ("lite".equals(rep.getTitle())) {
                rep.createDefaultDescriptionType();
            }

            return getStore().getModelStore().findModel(modelReference.getID());
        });
    }

    /**
     * Get a list of model types supported in this repository.
     *
     * @return The list.
     */
    public List<TypeReference> getModelTypes() {
        return Collections.unmodifiableList(modelTypes);
    }

    /**
     * Add a new model to the default workspace of the drawing board
     *
     * @param typeID The type to create.
     * @param title  The title of the model.
     */
    public WorkChain<ModelReference> addModel(String typeID, String title) {
        return getWorker().<ModelReference>make(() -> {
            if (currentRepository != null && currentRepository.isOpen()) {
                currentRepository.close();
            }

            MTRepository rep = getRepository();
            currentRepository = getConnectionFactory().connectToServerRepository(rep);
            currentRepository.open();

            ModelType type = findModelType(typeID);
            if (type == null || type instanceof UnknownModelType) {
                // Fallback: the GENERAL_MODEL type (ID compared ignoring case) from the extension
                // with this UUID. If that extension or type is absent, this throws
                // IllegalStateException.
                type = getModelExtensions().get().stream()
                    .filter(ext -> ext.getUUID().toString().equalsIgnoreCase("f81e0670-082e-11e0-81e0-0800200c9a66"))
                    .flatMap(ext -> ext.getModelTypes().stream())
                    .filter(t -> t.getID().equalsIgnoreCase("GENERAL_MODEL"))
                    .findFirst().orElseThrow(() -> new IllegalStateException("No default model found."));
            }

            //Create the model in the current workspace.
            MTCompleteModel m = ExtensionFramework.getStore().getCurrentWorkspace().createModel(type, UUID.randomUUID().toString());
            m.setTitle(title);
            m.setWorkflowState(getDefaultState());

            //Save the new model.
            m.save();
            addMeAsMaintainer(m);

            // All values are captured before the connection is closed, since the repository and
            // workspace IDs come from it.
            String modelUUID = m.getUUID();
            long modelID = m.getID();
            ModelType modelType = m.getType();
            WorkflowState wfState = m.getWorkflowState();
            String prefix = m.getPrefix();
            long repoID = currentRepository.getRepositoryID();
            long wsID = currentRepository.getWorkspaceID();
            String repoTitle = rep.getTitle();
            String wsTitle = getStore().getCurrentWorkspace().getTitle();
            int revision = m.getRevision().getRevision();

            //Close the repository connection.
            currentRepository.close();
            currentRepository = null;

            return createModelRefFromModel(modelUUID, modelID, modelType, title, wfState, repoID, repoTitle, wsID, wsTitle, prefix, revision);
        }).thenResolve(error -> {
            if (currentRepository != null) {
                currentRepository.close();
                currentRepository = null;
            }
        }).send(t -> modelAdded(t));
    }

    /**
     * This method removes the model referenced by the given model reference,
     * using a separate connection to the workspace that the model belongs to.
     *
     * @param modelReference The model reference to remove.
     */
    public WorkChain<Boolean> removeModel(ModelReference modelReference) {
        return getWorker().<Boolean>make(() -> {
            // Removal uses its own connection, repConn, and leaves currentRepository and any
            // loaded model untouched. The lock lets only one removal run at a time.
            synchronized (removeLock) {
                //Connect to the workspace of the model
                MTRepository rep = ExtensionFramework.getStore().getServer().findRepository(modelReference.getRepositoryID());
                MTServerRepositoryConnection repConn = getConnectionFactory().connectToServerRepository(rep);
                repConn.setWorkspaceID(modelReference.getWorkspaceID());
                repConn.open();
                try {
                    return getStore().getModelStore().findModel(modelReference.getID()).remove();
                } finally {
                    repConn.close();
                }
            }
        }).send(removed -> {
            // Listeners are told only when the store reports the model as removed.
            if (removed) {
                modelRemoved(modelReference);
            }
        });
    }

    /**
     * Gets the current models in the system.
     *
     * @param state The state to filter on.
     *
     * @return The models.
     */
    public List<? extends ModelReference> getModels(WorkflowState state) {
        // Throws NullPointerException before the first reload has stored a map and after logout,
        // when models is null. Returns null for a state missing from the map.
        return models.get(state);
    }

    public void reload() {
        // Order: load the model map and store it, close any open connection, rebuild modelTypes,
        // run reloadInternal, clean up the connection, and only then notify dataLoaded.
        getWorker()
            .make(() -> loadContent())
            .send(m -> models = m)
            .thenMake(loaded -> {
                if (currentRepository != null && currentRepository.isOpen()) {
                    currentRepository.close();
                }
                // Also recomputes defualtType as a side effect of findModelTypes.
                modelTypes = findModelTypes();
                return loaded;
            }).<Map<WorkflowState, List<? extends ModelReference>>> thenFlatten(modelMap -> reloadInternal().done())
            .thenResolve(err -> {
                if (currentRepository != null) {
                    currentRepository.close();
                    currentRepository = null;
                }
            }).send(map -> dataLoaded()).done();
    }

    /**
     * The chain whose completion reload waits for before notifying dataLoaded.
     */
    protected abstract WorkChain reloadInternal();

    public Consumer<File> createExportFunction(MTCompleteModel model, String modelTitle) {

        // The returned function exports only this model, in the current language only, without
        // removal history or configuration. Checked failures are rethrown as RuntimeException on
        // the thread that applies it.
        return file -> {
            try {
                MTExportConfig config = getExportService().createConfig();
                config.setExportFile(file);
                config.setExportRemovalHistory(false);
                config.setExportConfiguration(false);

                config.setLanguages(Arrays.asList(getStore().getCurrentLanguage()));

                MTModelQuery modelQuery = getStore().getCurrentWorkspace().createQuery().models()
                    .select(Arrays.asList(model.getID()));

                config.addContent(MTCompleteModel.class, modelQuery);
                getExportService().runExport(config);

            } catch (MTAccessException | XMLStreamException | IOException ex) {
                throw new RuntimeException(ex);
            }
        };
    }

    public WorkChain<Boolean> closeCurrentModel() {
        // The check runs on the calling thread, and the close runs later on the worker.
        if (currentRepository != null && currentRepository.isOpen()) {
            return getWorker().make(() -> {
                //Close current workspace connection
                currentRepository.close();
                currentRepository = null;
                return true;
            });
        }
        // With no open connection the chain still resolves to true.
        return getWorker().make(() -> true);
    }

    /**
     * Set the server to use.
     *
     * @param server The server.
     */
    public void setServer(Server server) {
        // A new server can only be set while the current connection, if any, is not open.
        if (isConnected()) {
            throw new IllegalStateException("A connection is still open. Close all open connections first!");
        }
        connection = getConnectionFactory().connectToServer(server);
    }

    /**
     * Informs the listeners that a new model have been added.
     *
     * @param ref The reference to the new model.
     */
    private void modelAdded(ModelReference ref) {
        // getListeners returns a new array, so a listener may remove itself during notification
        // without disturbing the loop.
        for (DataSourceListener listener : listenerList.getListeners(DataSourceListener.class)) {
            listener.modelAdded(ref);
        }
    }

    /**
     * Get the server that this data source is connected to.
     *
     * @return The server.
     */
    public Server getServer() {
        // Returns null until setServer has been called.
        return getConnection() != null ? getConnection().getServer() : null;
    }

    /**
     * Logs out the current user from the server.
     */
    protected abstract void logoutInternal();

    /**
     * Loads all content required by the data source.
     *
     * @return The map with all models.
     */
    protected abstract Map<WorkflowState, List<? extends ModelReference>> loadContent();

    /**
     * Gets the default repository to use (used in importing and adding models).
     *
     * @return The repository.
     */
    protected abstract MTRepository getRepository();

    /**
     * Gets the default workflow state.
     *
     * @return The default workflow state.
     */
    protected abstract WorkflowState getDefaultState();

    /**
     * Informs the listeners that a model have been removed.
     *
     * @param model The model that was removed.
     */
    private void modelRemoved(ModelReference model) {
        for (DataSourceListener listener : listenerList.getListeners(DataSourceListener.class)) {
            listener.modelRemoved(model);
        }
    }

    /**
     * Informs the listeners that the data has been loaded.
     */
    private void dataLoaded() {
        for (DataSourceListener listener : listenerList.getListeners(DataSourceListener.class)) {
            listener.dataLoaded();
        }
    }

    /**
     * Checks if we're connected to a server.
     *
     * @return True if connected
     */
    protected boolean isConnected() {
        // Reports false until setServer has been called.
        return getConnection() != null ? getConnection().isOpen() : false;
    }

    /**
     * Gets the current server connection.
     *
     * @return The server connection
     */
    protected MTServerConnection getConnection() {
        return connection;
    }

    /**
     * Builds an immutable snapshot: every getter returns the value captured at creation, not live
     * model data.
     */
    private ModelReference createModelRefFromModel(final String modelUUID, final long modelID, final ModelType modelType, final String modelTitle, final WorkflowState wfState, final long repoID, final String repoTitle, final long wsID, final String wsTitle, final String prefix, int revision) {
        return new ModelReference() {

            @Override
            public String getUUID() {
                return modelUUID;
            }

            @Override
            public long getRepositoryID() {
                return repoID;
            }

            @Override
            public String getRepositoryTitle() {
                return repoTitle;
            }

            @Override
            public long getWorkspaceID() {
                return wsID;
            }

            @Override
            public String getWorkspaceTitle() {
                return wsTitle;
            }

            @Override
            public long getID() {
                return modelID;
            }

            @Override
            public WorkflowState getWorkflowState() {
                return wfState;
            }

            public ModelType getType() {
                return modelType;
            }

            @Override
            public String getTitle() {
                return modelTitle;
            }

            @Override
            public Duration getTimeSinceStatusChange() {
                // References built here always report zero time since the last status change.
                return Duration.ZERO;
            }

            @Override
            public String getPrefix() {
                return prefix;
            }

            @Override
            public Integer getRevision() {
                return revision;
            }
        };
    }

    /**
     * Login to the server.
     *
     * @return The login result.
     */
    public LoginResult login() {
        if (!isConnected()) {
            try {
                // Installs an empty Authenticator as the JVM-wide default, replacing any earlier
                // one. Its base methods supply no credentials, so java.net prompts get no password
                // from here.
                Authenticator.setDefault(new Authenticator() { });
                // Before setServer has been called getConnection() is null. The
                // NullPointerException is then caught by the Throwable branch and reported as
                // UNKNOWN_EXCEPTION.
                getConnection().open();
                return new LoginResult(LoginResult.Message.LOGGED_ON);
            } catch (IOException ex) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Failed to connect", ex);
                return new LoginResult(LoginResult.Message.FAILED_TO_CONNECT);
            } catch (VersionException ex) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Failed to connect", ex);
                // Both versions come from strings carried by the exception, for display in
                // INCORRECT_VERSION results.
                ServerVersion clientVersion = ServerVersion.fromString(ex.getClientVersion());
                ServerVersion serverVersion = ServerVersion.fromString(ex.getServerVersion());
                return new LoginResult(LoginResult.Message.INCORRECT_VERSION, clientVersion, serverVersion);
            } catch (DisabledUserException ex) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Failed to connect", ex);
                return new LoginResult(LoginResult.Message.DISABLED_USER);
            } catch (MessageServiceException ex) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Failed to connect", ex);
                return new LoginResult(LoginResult.Message.MESSAGE_SERVICE_FAILED);
            } catch (ServiceConnectException ex) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Failed to connect", ex);
                // Only the exact message "Unauthorized" counts as bad credentials; every other
                // ServiceConnectException is reported as a connection failure.
                if ("Unauthorized".equals(ex.getMessage())) {
                    return new LoginResult(LoginResult.Message.FAILED_CREDENTIALS);
                } else {
                    return new LoginResult(LoginResult.Message.FAILED_TO_CONNECT);
                }
            } catch (Throwable th) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Failed to connect", th);
                if (th instanceof ExceptionInInitializerError) {
                    return new LoginResult(LoginResult.Message.FAILED_TO_CONNECT);
                }
                return new LoginResult(LoginResult.Message.UNKNOWN_EXCEPTION);
            }
        } else {
            return new LoginResult(LoginResult.Message.ALREADY_LOGGED_ON);
        }
    }

    /**
     * Force closing the currently open model (if any), and then log out from
     * server.
     *
     * @return Used to inform that close was successful.
     */
    public WorkChain<Void> logout() {
        // The two-argument step receives the close outcome. Logout continues without inspecting
        // it.
        return closeCurrentModel().thenMake((result, ex) -> {
            logoutInternal();
            getConnection().close();
            // After logout, getModels throws until the next reload stores a map.
            models = null;
            return null;
        });
    }

    /**
     * Finds a model type.
     *
     * @param typeID The id of the type to find.
     *
     * @return The model type, or an unknown model type if none matches.
     */
    private ModelType findModelType(String typeID) {
        // The ID match is exact and case-sensitive, and the first match across all extensions
        // wins. Never returns null.
        return getModelExtensions().get().stream()
            .flatMap(ext -> ext.getModelTypes().stream())
            .filter(modelType -> modelType.getID().equals(typeID))
            .<ModelType>map(ModelType.class::cast)
            .findFirst().orElseGet(() -> new UnknownModelType(typeID));
    }

    /**
     * Extract allowed model types from the current repository.
     */
    protected List<TypeReference> findModelTypes() throws Exception {
        // Closes whatever connection is open, including one kept by loadModel, so a reload also
        // drops the connection of a loaded model.
        if (currentRepository != null && currentRepository.isOpen()) {
            currentRepository.close();
        }

        MTRepository rep = getRepository();
        currentRepository = getConnectionFactory().connectToServerRepository(rep);
        currentRepository.open();

        ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
        List<TypeReference> types = getModelExtensions().get().stream()
            .flatMap(ext -> ext.getModelTypes().stream())
            .map(modelType -> {
                // Both icons are built once per type here rather than on each getIcon call.
                Icon icon24 = new HiDpiIcon(URLS.createURL("icon:model/24/" + modelType.getID()));
                Icon icon32 = new HiDpiIcon(URLS.createURL("icon:model/32/" + modelType.getID()));

                return new TypeReference() {
                    @Override
                    public String getID() {
                        return modelType.getID();
                    }

                    @Override
                    public String getName() {
                        // GENERAL_MODEL is renamed from the language bundle. getString throws
                        // MissingResourceException if the key is absent.
                        if ("GENERAL_MODEL".equals(getID())) {
                            return langBundle.getString("DrawingBoard.businessModel");
                        }
                        return modelType.getName();
                    }

                    @Override
                    public Icon getIcon(int size) {
                        // Any size below 32, including zero or a negative value, gets the 24 pixel
                        // icon.
                        return size >= 32 ? icon32 : icon24;
                    }

                    @Override
                    public String getFamilyId() {
                        return modelType.getFamily().getID();
                    }
                };
            })
            .sorted((a, b) -> a.getName().compareToIgnoreCase(b.getName()))
            .collect(Collectors.toList());

        // Pick the default type among the core types, preferring the ones in MODEL_TYPES_PRIORITY
        defualtType = null;
        // Worked example of the pick below: if the CORE IDs in sorted order are X, PROCESS_MODEL,
        // GENERAL_MODEL, X is taken first. PROCESS_MODEL (priority 1) then replaces it, and
        // GENERAL_MODEL (priority 0) replaces that and ends the loop. CORE types outside
        // MODEL_TYPES_PRIORITY only matter while nothing from that list has been seen.
        int index = Integer.MAX_VALUE;
        for (TypeReference type: types) {
            if (!"CORE".equals(type.getFamilyId())) {
                continue;
            }

            if (defualtType == null) {
                defualtType = type;
            }

            int i = MODEL_TYPES_PRIORITY.indexOf(type.getID());
            if (i == -1) {
                continue;
            }
            if (i < index) {
                index = i;
                defualtType = type;
                if (index == 0) {
                    break;
                }
            }
        }

        // Only reached on success. If anything above throws, currentRepository stays set and open;
        // within reload, the thenResolve step closes it.
        currentRepository.close();
        currentRepository = null;

        return types;
    }

    /**
     * This class keeps information about the login result.
     */
    public static class LoginResult {

        /**
         * The message (can be used to check error code).
         */
        public static enum Message {
            /**
             * Logged in.
             */
            LOGGED_ON,
            /**
             * Already logged in previously.
             */
            ALREADY_LOGGED_ON,
            /**
             * Failed to login.
             */
            FAILED_TO_CONNECT,
            /**
             * Did not match version.
             */
            INCORRECT_VERSION,
            /**
             * The user is disabled.
             */
            DISABLED_USER,
            /**
             * The credentials were not accepted.
             */
            FAILED_CREDENTIALS,
            /**
             * Unknown exception.
             */
            UNKNOWN_EXCEPTION,
            /**
             * The server module is not deployed.
             */
            SERVER_NOT_DEPLOYED,
            /**
             * The server was not found.
             */
            SERVER_NOT_FOUND,
            /**
             * Failed to communicate with the message service.
             */
            MESSAGE_SERVICE_FAILED,
            /**
             * Repository not found.
             */
            STANDALONE_REPOSITORY_NOT_FOUND,
            /**
             * Activation failed.
             */
            ACTIVATION_FAILED
        };

        /**
         * Only message is always set. The versions are set only by the three-argument constructor,
         * and the port verifier message only by the string constructor; otherwise they are null.
         */
        private final Message message;
        private String portVerifierErrorMessage;
        private ServerVersion clientVersion;
        private ServerVersion serverVersion;

        /**
         * Creates a new result instance.
         *
         * @param message The message
         */
        public LoginResult(Message message) {
            this.message = message;
        }

        /**
         * Used for INCORRECT_VERSION results so the caller can show both versions.
         */
        public LoginResult(Message message, ServerVersion clientVersion, ServerVersion serverVersion) {
            this.message = message;
            this.clientVersion = clientVersion;
            this.serverVersion = serverVersion;
        }

        public LoginResult(Message message, String portVerifierErrorMessage) {
            this.message = message;
            this.portVerifierErrorMessage = portVerifierErrorMessage;
        }

        /**
         * Get the message.
         *
         * @return The message.
         */
        public Message getMessage() {
            return message;
        }

        /**
         * Get the client version.
         *
         * @return The client version.
         */
        public ServerVersion getClientVersion() {
            return clientVersion;
        }

        /**
         * Get the server version.
         *
         * @return The server version.
         */
        public ServerVersion getServerVersion() {
            return serverVersion;
        }

        /**
         * Get the error message from the port verifier if it exists.
         *
         * @return The port verifier error message.
         */
        public String getPortVerifierErrorMessage() {
            return portVerifierErrorMessage;
        }
    }
}
