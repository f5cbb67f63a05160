/*
 * Holds the state shared by the shared file copy service and its profiles: a Context fixed at
 * construction and a SharedFileCopySettings that starts null until setSettings is called, so
 * settings must be set before they are read.
 */
package se.pelrabex.mt.upload.filecopy.shared;

import se.pelrabex.mt.upload.filecopy.Context;
import se.pelrabex.mt.upload.filecopy.shared.storage.SharedFileCopySettings;

public class SharedFileCopyContext {
    private SharedFileCopySettings settings;
    private final Context          context;

    public SharedFileCopyContext(final Context cotnext) {
        context = cotnext;
    }

    public Context getFileCopyUploadContext() {
        return context;
    }

    /**
     * @return the settings
     */
    public SharedFileCopySettings getSettings() {
        return settings;
    }

    /**
     * @param settings the settings to set
     */
    public void setSettings(SharedFileCopySettings settings) {
        this.settings = settings;
    }
}
