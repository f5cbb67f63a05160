/*
 * Holds the state shared by the FTP upload service and every profile it creates: the bound store,
 * the cached FTP settings and a repository UUID. The store is kept in an AtomicReference.
 */
package se.pelrabex.mt.upload.ftp;

import java.util.concurrent.atomic.AtomicReference;

import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.upload.ftp.storage.FTPSettings;

public class Context {
    private final AtomicReference<MTStore> store = new AtomicReference<MTStore>();
    private FTPSettings settings;
    private String repositoryUUID;
            
    public MTStore getStore() {
        return store.get();
    }

    void setStore(final MTStore store) {
        this.store.set(store);
        // The UUID is refreshed only for a non-null, connected store, so clearing the store leaves
        // the last UUID in place.
        if (store != null && store.isConnected()) {
            setRepositoryUUID(store.getCurrentRepository().getUUID());
        }
    }

    public FTPSettings getSettings() {
        return settings;
    }

    public void setSettings(FTPSettings settings) {
        this.settings = settings;
    }

    public String getRepositoryUUID() {
        return repositoryUUID;
    }

    public void setRepositoryUUID(String repositoryUUID) {
        this.repositoryUUID = repositoryUUID;
    }
    
    
}
