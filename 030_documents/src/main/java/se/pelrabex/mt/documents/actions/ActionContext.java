/*
 * Shared holder for the services that document actions need: the document source, store, shell,
 * export service and repository configuration. Each value sits in its own AtomicReference, so a
 * value set on one thread is visible to readers on other threads. Each getter returns null until
 * its setter has been called, and a later set replaces the earlier value.
 */
package se.pelrabex.mt.documents.actions;

import java.util.concurrent.atomic.AtomicReference;

import se.pelrabex.extensions.exportservice.MTExportService;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.documents.MTDocumentSource;

public class ActionContext {

    /**
     * Each reference starts empty, so getSource returns null before setSource is called.
     */
    private final AtomicReference<MTDocumentSource> source = new AtomicReference<>();
    private final AtomicReference<MTStore> store = new AtomicReference<>();
    private final AtomicReference<Shell> shell = new AtomicReference<>();
    private final AtomicReference<MTExportService> exportService = new AtomicReference<>();
    private final AtomicReference<RepositoryConfiguration> configuration = new AtomicReference<>();

    public MTDocumentSource getSource() {
        return source.get();
    }

    public void setSource(MTDocumentSource source) {
        this.source.set(source);
    }

    public MTStore getStore() {
        return store.get();
    }

    public void setStore(MTStore store) {
        this.store.set(store);
    }

    public Shell getShell() {
        return shell.get();
    }

    public void setShell(Shell shell) {
        this.shell.set(shell);
    }

    public MTExportService getExportService() {
        return exportService.get();
    }

    public void setExportService(MTExportService exportService) {
        this.exportService.set(exportService);
    }

    public RepositoryConfiguration getConfiguration() {
        return configuration.get();
    }

    public void setConfiguration(RepositoryConfiguration configuration) {
        this.configuration.set(configuration);
    }

}
