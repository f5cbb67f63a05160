/*
 * Base class for drawing board data sources that holds the connection factory, the import and
 * export services, the store and a supplier of model extensions, all fixed at construction.
 * addMeAsMaintainer updates the maintainer set both on the model object and in the store's model
 * store. getExportFunction returns a deferred action that, when given a file, saves the model
 * under a title and then exports only that model.
 */
package se.pelrabex.mt.drawingboard;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.xml.stream.XMLStreamException;

import se.pelrabex.extensions.exportservice.MTExportConfig;
import se.pelrabex.extensions.exportservice.MTExportService;
import se.pelrabex.extensions.importservice.MTImportService;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.connection.MTConnectionFactory;
import se.pelrabex.extensions.store.query.MTModelQuery;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.mt.tools.concurrent.WorkChain;

/**
 * The Drawing Board data source common functionality.
 */
public abstract class DrawingBoardDataSource {

    private final MTConnectionFactory connectionFactory;
    private final MTExportService exportService;
    private final MTImportService importService;
    private final MTStore store;
    /**
     * Kept as a Supplier, so each get() call can return the list as it stands at that moment
     * rather than at construction.
     */
    private final Supplier<List<ModelExtension>> modelExtensions;

    public DrawingBoardDataSource(
            MTConnectionFactory connectionFactory,
            MTImportService importService,
            MTExportService exportService,
            MTStore store,
            Supplier<List<ModelExtension>> modelExtensions) {
        this.connectionFactory = connectionFactory;
        this.importService = importService;
        this.exportService = exportService;
        this.store = store;
        this.modelExtensions = modelExtensions;
    }

    public MTConnectionFactory getConnectionFactory() {
        return connectionFactory;
    }

    public MTExportService getExportService() {
        return exportService;
    }

    public MTImportService getImportService() {
        return importService;
    }

    public MTStore getStore() {
        return store;
    }

    public Supplier<List<ModelExtension>> getModelExtensions() {
        return modelExtensions;
    }

    /**
     * Calls WorkChain.start() each time instead of caching a worker.
     */
    public WorkChain.Worker getWorker() {
        return WorkChain.start();
    }

    /**
     * Makes the current user a maintainer of the model, so that it is among the user's models.
     */
    protected void addMeAsMaintainer(MTModel model) {
        // Copying into a HashSet makes the add idempotent: if the current user is already a
        // maintainer, the set is unchanged, and the same set is then written to both the model and
        // the store.
        Set<MTUserHeader> users = new HashSet<>(model.getMaintainers());
        users.add(getStore().getCurrentUser());
        model.setMaintainers(users);

        getStore().getModelStore().setMaintainers(Map.of(model, users));
    }

    public Consumer<File> getExportFunction(MTCompleteModel model, String modelTitle) {
        // Nothing runs until the consumer is accepted; the title is set and the model saved first,
        // so the export reads the saved state. Checked exceptions are rethrown unchecked because
        // Consumer cannot declare them.
        return file -> {
            model.setTitle(modelTitle);
            try {
                model.save();
            } catch (MTRemoteChangeException ex) {
                throw new RuntimeException(ex);
            }
            try {
                MTExportConfig config = exportService.createConfig();
                config.setExportFile(file);
                // Removal history and configuration are left out, and only the store's current
                // language is exported.
                config.setExportRemovalHistory(false);
                config.setExportConfiguration(false);
                config.setLanguages(Arrays.asList(getStore().getCurrentLanguage()));
                // The query selects the single model by its ID, so the file holds only this model.
                MTModelQuery modelQuery = getStore().getCurrentWorkspace().createQuery()
                        .models().select(Arrays.asList(model.getID()));
                config.addContent(MTCompleteModel.class, modelQuery);
                exportService.runExport(config);
            } catch (XMLStreamException xse) {
                throw new RuntimeException(xse);
            } catch (IOException ioe) {
                throw new RuntimeException(ioe);
            }
        };
    }

}
