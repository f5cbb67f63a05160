/*
 * Shared session state for the file copy upload: it holds the current MTStore and the UUID of its
 * repository, and turns that UUID into a per-repository settings folder under the directory named
 * by a system property. setStore copies the repository UUID only when the store is connected, so
 * getSettingsFolder, which needs the UUID, throws until such a store or an explicit UUID has been
 * set.
 */
package se.pelrabex.mt.upload.filecopy;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.extensions.store.MTStore;

public class Context {
    private final static File CONF_FOLDER = new File(String.format("%s/fileUpload/",
            System.getProperty("2c8.appdata.settings")));
    private final AtomicReference<MTStore> store = new AtomicReference<>();
    private String repositoryUUID;

    public Context() {
    }

    public MTStore getStore() {
        return store.get();
    }

    public void setStore(MTStore store) {
        this.store.set(store);
        if (store != null && store.isConnected()) {
            setRepositoryUUID(store.getCurrentRepository().getUUID());
        }
    }

    public String getRepositoryUUID() {
        return repositoryUUID;
    }

    public void setRepositoryUUID(String repositoryUUID) {
        this.repositoryUUID = repositoryUUID;
    }

    public File getSettingsFolder() {
        if (repositoryUUID != null) {
            File profileSettings = new File(CONF_FOLDER, repositoryUUID);
            // A plain file occupying the folder's name is deleted so that mkdirs can create the
            // directory in its place.
            if (!profileSettings.isDirectory()) {
                if (profileSettings.isFile()) {
                    profileSettings.delete();
                }
                if (!profileSettings.mkdirs()) {
                    Logger.getLogger(getClass().getName()).log(Level.WARNING,
                            "Failed to create settings directory: {0}", profileSettings.getAbsolutePath());
                    throw new IllegalStateException("Could not create settings folder");
                }
            }
            return profileSettings;
        } else {
            throw new IllegalStateException("No repository to load Settings from");
        }
    }

    public File getDefaultPath() {
        // Needs a store with a current repository; the title is trimmed so surrounding spaces do
        // not end up in the folder name.
        return new File(System.getProperty("user.home") + "/2c8 Published/" +
                getStore().getCurrentRepository().getTitle().trim());
    }
}
