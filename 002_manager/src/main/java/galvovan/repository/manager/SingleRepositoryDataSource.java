/*
 * Wraps one repository store behind asynchronous operations that load, open, create, find, remove
 * and import models, and builds a sorted list of model types from extension services. Subclasses
 * supply the two connect methods. Most public operations first wait for one of them, then do their
 * store work on the common fork-join pool through thenApplyAsync or supplyAsync. Model extensions
 * arrive through an OSGi service binding set up in the constructor and are kept in a list guarded
 * by its own monitor. Before saving, created and imported models are set to draft and get the
 * current user added as a maintainer.
 */
package galvovan.repository.manager;

import galvovan.Application;
import galvovan.RepositoryConfigurationDudemeister;
import galvovan.language.Babel;

import java.awt.Component;
import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.xml.stream.XMLStreamException;

import org.dynamicjava.osgi.service_binding_utils.OsgiServiceBinder;
import org.dynamicjava.osgi.service_binding_utils.ServiceFilter;
import org.xml.sax.SAXException;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.importservice.MTImportCallback;
import se.pelrabex.extensions.importservice.MTImportConfig;
import se.pelrabex.extensions.importservice.MTImportService;
import se.pelrabex.extensions.merge.MTMerger;
import se.pelrabex.extensions.merge.MergeDifferences;
import se.pelrabex.extensions.repoconfig.ConfigurationHandler;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTNamedObject;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.MTWorkspaceHeader;
import se.pelrabex.extensions.store.ModelReference;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public abstract class SingleRepositoryDataSource {
  protected static final ResourceBundle langBundle = Babel.getInstance().
    getLanguageBundle();
  /**
   * Type IDs in rank order, where an earlier entry ranks higher; findModelTypes looks each type's
   * ID up by its index here.
   */
  private final static List<String> MODEL_TYPES_PRIORITY = Arrays.asList(
    "GENERAL_MODEL", "PROCESS_MODEL");
  private static final Logger LOG = Logger.getLogger(SingleRepositoryDataSource.
    class.getName());
  private final RepositorySourceModel repositorySourceModel;
  /**
   * Null until a subclass calls setRepositoryId; volatile so that a value written on one thread is
   * seen by the pool threads that read it in async stages.
   */
  private volatile Long repositoryId;
  /**
   * Set by subclasses and exposed read-only through getModelTypes.
   */
  private volatile List<TypeReference> modelTypes;
  /**
   * Replaced as a whole by setModelExtensions; every access locks on the list itself, so readers
   * never see it half rebuilt.
   */
  private final List<ModelExtension> modelExtensions = new ArrayList<>();

  public SingleRepositoryDataSource(RepositorySourceModel repositorySourceModel) {
    this.repositorySourceModel = repositorySourceModel;
    // Registers this instance so that ModelExtension services are handed to setModelExtensions as
    // an array.
    listen(this, "setModelExtensions", ModelExtension.class);
  }

  public Long getRepositoryId() {
    return repositoryId;
  }

  protected void setRepositoryId(long repositoryId) {
    this.repositoryId = repositoryId;
  }

  protected void setModelTypes(List<TypeReference> modelTypes) {
    this.modelTypes = modelTypes;
  }

  protected RepositorySourceModel getRepositorySourceModel() {
    return repositorySourceModel;
  }

  /**
   * Called through the service binding; it clears and refills the list under the lock, so an empty
   * array leaves no extensions.
   */
  public void setModelExtensions(ModelExtension[] extensions) {
    synchronized (modelExtensions) {
      modelExtensions.clear();
      modelExtensions.addAll(Arrays.asList(extensions));
    }
  }

  /**
   * Subclass hook that must complete once the store is connected to the repository with the given
   * ID; openModelAsync(long, String) chains on it.
   */
  protected abstract CompletableFuture<Void> connectToRepositoryAsync(
    long repositoryID);

  /**
   * Connection hook that the load, create, find, import and one-argument open operations wait for
   * before they touch the store.
   */
  protected abstract CompletableFuture<Void> connectToLiteRepositoryAsync();

  public CompletableFuture<List<MTModel>> loadModelsAsync() {
    // Uses the first workspace of this repository that is unlocked and active, fetches its models
    // by ID and sorts them by title; if there is no such workspace it logs a warning and completes
    // with an empty list instead of failing.
    return connectToLiteRepositoryAsync().thenApplyAsync(
      ignore ->
        ExtensionFramework.getStore().getServer().findRepository(
          getRepositoryId()).findWorkspaces().stream().filter(
          mtWorkspace -> !mtWorkspace.isLocked()).filter(
          MTWorkspaceHeader::isActive).findFirst().map(workspace -> {
            List<MTModel> models = ExtensionFramework.getStore().getModelStore()
              .
                findModels(workspace.findModelIDs());
            models.sort(Comparator.comparing(MTNamedObject::getTitle));
            return models;
          }).orElseGet(() -> {
            LOG.log(Level.WARNING, "Couldn't find a workspace to load models.");
            return new ArrayList<>();
          }));
  }

  private CompletableFuture<UUID> openModelAsync(
    CompletableFuture<Void> connected, String uuid) {
    // The first stage runs on the common pool: it drops any existing configuration, opens the
    // connection and creates the default description type; a failure is rethrown unchecked, so the
    // future completes exceptionally and the UI stage never runs.
    return connected.thenRunAsync(
      () -> {
        try {
          if (RepositoryConfigurationDudemeister.instance() != null) {
            ExtensionFramework.getService(ConfigurationHandler.class).
              removeConfiguration();
          }
          ExtensionFramework.getStore().getRepositoryConnection().open();
          ExtensionFramework.getStore().getCurrentRepository().
            createDefaultDescriptionType();
        }
        catch (Exception ex) {
          throw new RuntimeException("failed to open repository connection", ex);
        }
      }).thenApplyAsync(
      ignore -> {
        // Runs on the event dispatch thread because the executor is EventQueue::invokeLater; the
        // UUID is stored as a connection property and the workspace is started before the string
        // is parsed, so a malformed UUID fails the future only after startup.
        ExtensionFramework.getStore().getRepositoryConnection().
          setStringProperty("openedModelsUUID", uuid);
        Application.startupWorkspace(false, true);
        return UUID.fromString(uuid);
      }, EventQueue::invokeLater);

  }

  /**
   * Same open sequence, but preceded by the lite connection instead of a numbered repository.
   */
  public CompletableFuture<UUID> openModelAsync(String uuid) {
    return openModelAsync(connectToLiteRepositoryAsync(), uuid);
  }

  public CompletionStage<UUID> openModelAsync(long repositoryID, String uuid) {
    return openModelAsync(connectToRepositoryAsync(repositoryID), uuid);
  }

  public CompletableFuture<MTModel> createModelAsync(ModelType type,
                                                     String modelName) {
    return connectToLiteRepositoryAsync().thenApplyAsync(
      ignore ->
      {
        // The model gets a fresh random UUID and the same title in every current language.
        MTModel model =
          ExtensionFramework.getStore().getCurrentWorkspace().createModel(type,
            UUID.randomUUID().toString());
        for (MTLanguage lang : ExtensionFramework.getStore()
          .getCurrentLanguages()) {
          model.setTitle(lang, modelName);
        }
        model.setWorkflowState(WorkflowState.DRAFT);
        addMeAsMaintainer(model);
        try {
          // A remote-change failure on save is rethrown unchecked, which completes the future
          // exceptionally.
          model.save();
        }
        catch (MTRemoteChangeException e) {
          throw new RuntimeException(e);
        }
        return model;
      }
    );
  }

  public CompletableFuture<MTModel> findModelByUUIDAsync(String uuid) {
    return connectToLiteRepositoryAsync().thenApplyAsync(
      ignore -> {
        MTModel model = ExtensionFramework.getStore().getCurrentWorkspace().
          findModel(uuid);
        // A missing model is not an error: the future completes with null after the warning.
        if (model == null) {
          LOG.warning("Could not find model with uuid '" + uuid + "'");
        }
        return model;
      });
  }

  public CompletableFuture<Boolean> removeModelAsync(
    ModelReference modelReference,
    boolean removeUnusedObjects, Component invoker) {
    // Looks the header up on the common pool, then passes it to the header-based overload; a null
    // lookup result is passed on unchanged.
    return CompletableFuture.supplyAsync(() -> {
      return ExtensionFramework.getStore().getModelStore().findModel(
        modelReference.getID());
    }).thenCompose(model -> removeModelAsync(model, removeUnusedObjects,
      invoker));
  }

  public CompletableFuture<Boolean> removeModelAsync(MTModelHeader model,
                                                     boolean removeUnusedObjects,
                                                     Component invoker) {
    RemoveModelWorker worker = new RemoveModelWorker(model, removeUnusedObjects,
      () -> {
      }
      , invoker);

    // The worker starts at once; a separate pool task blocks on its get() and rethrows any failure
    // unchecked, so the returned future completes when the worker does.
    worker.execute();
    return CompletableFuture.supplyAsync(() -> {
      try {
        return worker.get();
      }
      catch (Exception ex) {
        throw new RuntimeException("Failed to remove model", ex);
      }
    });
  }

  /**
   * Builds an import config only to read the model count; the Optional may be empty, and the
   * import dialog lets an empty count proceed.
   */
  public Optional<Integer> getModelCount(File file) throws XMLStreamException, IOException, SAXException {
    MTImportService importService = ExtensionFramework.
      getService(MTImportService.class);
    MTImportConfig config = importService.createConfig(file);
    return config.getModelCount();
  }

  public List<MTLanguage> getLanguages(File file) throws XMLStreamException, IOException, SAXException {
    MTImportService importService = ExtensionFramework.
      getService(MTImportService.class);
    MTImportConfig config = importService.createConfig(file);
    // These flags match importModelsAsync except that copies are not imported; here the config is
    // only read for the file's languages.
    config.setAlwaysOverwrite(true);
    config.setCreateRevisions(false);
    config.setImportCopies(false);
    config.setKeepUsersFromImportFile(false);
    return config.getImportFileLanguages();
  }

  public CompletableFuture<List<MTCompleteModel>> importModelsAsync(File file,
                                                                    MTLanguage lang) {
    return connectToLiteRepositoryAsync().thenApplyAsync(
      ignore -> {
        try {
          MTImportService importService = ExtensionFramework.
            getService(MTImportService.class);
          MTImportConfig config = importService.createConfig(file);
          config.setAlwaysOverwrite(true);
          config.setCreateRevisions(false);
          config.setImportCopies(true);
          config.setKeepUsersFromImportFile(false);
          // Maps the chosen file language's UUID onto the store's current language, so content in
          // that language ends up there.
          Map<String, MTLanguage> langMap = new HashMap<>();
          langMap.put(lang.getUUID(), ExtensionFramework.getStore()
            .getCurrentLanguage());
          config.setLanguageMapping(langMap);
          // Each layer type in the file is mapped to itself by its UUID.
          HashMap<String, MTLayerType> layerMap = new HashMap<>();
          for (MTLayerType mTLayerType : config.getImportFileLayerTypes()) {
            layerMap.put(mTLayerType.getUUID(), mTLayerType);
          }
          config.setLayerTypeMapping(layerMap);
          // Validation runs before runImport, so an exception here ends the stage before any
          // import starts.
          config.validateXMLFiles();

          final List<MTModel> importedModels = new ArrayList<>();
          // The callback ignores progress, skips every merge conflict and collects each created
          // entity whose type is MTModel or a subtype of it.
          importService.runImport(config, new MTImportCallback() {
            public void update(String message, boolean indeterminate,
                               int percent) {
            }

            public <T> MTMerger.MergeResult conflict(
              MTMerger merger, Class<T> type,
              MergeDifferences<T> differences) {
              return MTMerger.MergeResult.SKIPPED;
            }

            public <T> void entityCreated(Class<T> type, T entity) {
              if (MTModel.class.isAssignableFrom(type)) {
                importedModels.add((MTModel) entity);
              }
            }
          });

          List<MTCompleteModel> importedCompleteModels = new ArrayList<>();
          // Each collected model is reloaded by UUID from the current workspace as a complete
          // model, set to draft, given the current user as a maintainer and saved; the returned
          // list keeps the import order.
          for (MTModel importedModel : importedModels) {
            MTCompleteModel model = ExtensionFramework.getStore().
              getCurrentWorkspace().findModel(importedModel.getUUID()).load();
            model.setWorkflowState(WorkflowState.DRAFT);
            addMeAsMaintainer(model);
            model.save();
            importedCompleteModels.add(model);
          }
          return importedCompleteModels;
        }
        catch (MTRemoteChangeException e) {
          throw new RuntimeException(e);
        }
        catch (Exception e) {
          throw new RuntimeException(e);
        }
      });
  }

  /**
   * Adds the current user to the model's maintainer set and sends the same set to the model store;
   * toMap keys every user to this one model and keeps the first value, so two existing maintainers
   * plus the current user collapse from three entries into one, mapping the model to the
   * three-user set.
   */
  private void addMeAsMaintainer(MTModel model) {
    Set<MTUserHeader> users = new HashSet<>(model.getMaintainers());
    users.add(ExtensionFramework.getStore().getCurrentUser());
    model.setMaintainers(users);
    ExtensionFramework.getStore().getModelStore().setMaintainers(
      users.stream().collect(Collectors.toMap(
        user -> model, user -> users, (a, b) -> a)));
  }

  /**
   * Builds one TypeReference for each model type across all bound extensions, sorted by name with
   * case ignored; the extension list is copied under the lock so that iterating it cannot clash
   * with a concurrent setModelExtensions.
   */
  protected List<TypeReference> findModelTypes() {
    ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    List<ModelExtension> extensions;
    synchronized (modelExtensions) {
      extensions = new ArrayList<>(modelExtensions);
    }
    List<TypeReference> types = extensions.stream()
      .flatMap(ext -> ext.getModelTypes().stream())
      .map(modelType -> {
        // Both icons are created once for each type, when the list is built, and every getIcon
        // call reuses them.
        Icon icon24 =
          new HiDpiIcon(URLS.createURL("icon:model/24/" + modelType.getID()));
        Icon icon32 =
          new HiDpiIcon(URLS.createURL("icon:model/32/" + modelType.getID()));
        return new TypeReference() {
          @Override
          public String getID() {
            return modelType.getID();
          }

          @Override
          public String getName() {
            // GENERAL_MODEL shows a label from the language bundle; every other type uses its own
            // name.
            if ("GENERAL_MODEL".equals(getID())) {
              return langBundle.getString("ServerSingleRepositoryDashboard" +
                ".businessModel");
            }
            else {
              return modelType.getName();
            }
          }

          @Override
          public Icon getIcon(int size) {
            // Sizes of 32 or more get the 32-pixel icon and anything smaller gets the 24-pixel
            // one: 48 gives icon32, 16 gives icon24.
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
    TypeReference defaultType = null;
    int index = Integer.MAX_VALUE;
    for (TypeReference type : types) {
      if (!"CORE".equals(type.getFamilyId())) {
        continue;
      }
      if (defaultType == null) {
        defaultType = type;
      }
      int i = MODEL_TYPES_PRIORITY.indexOf(type.getID());
      if (i == -1) {
        continue;
      }
      if (i < index) {
        index = i;
        defaultType = type;
        if (index == 0) {
          break;
        }
      }
    }
    return types;
  }

  protected List<TypeReference> getModelTypes() {
    // Read-only view over the list last passed to setModelTypes; later changes to that list show
    // through it.
    return Collections.unmodifiableList(modelTypes);
  }

  private static void listen(Object serviceConsumer, String setterMethodName,
    Class serviceClass) {
    // Binds services filtered by the interface's name to the named setter on the consumer, using
    // the framework's bundle context.
    OsgiServiceBinder binder =
      new OsgiServiceBinder(ExtensionFramework.getContext());
    binder.bind(serviceConsumer, setterMethodName, ServiceFilter.forInterface(
        serviceClass.getName()));
  }

  /**
   * Replaces any existing repository configuration with one set up for the current workspace, then
   * refreshes the color scheme; the store must already have a current workspace.
   */
  protected void initConfiguration() {
    if (RepositoryConfigurationDudemeister.instance() != null) {
      ExtensionFramework.getService(ConfigurationHandler.class).
        removeConfiguration();
    }
    ExtensionFramework.getService(ConfigurationHandler.class).
      setupConfiguration(ExtensionFramework.getStore().getCurrentWorkspace());
    ExtensionFramework.getStore().updateColorScheme();
  }

  /**
   * View of a model type used for listing: its ID, display name, an icon chosen by pixel size, and
   * the ID of its family.
   */
  private interface TypeReference {
    public String getID();

    public String getName();

    public Icon getIcon(int size);

    public String getFamilyId();
  }

}
