/*
 * Offers FTP as an upload service that creates, loads and edits FTPCopyProfile objects, all
 * sharing one Context. The store arrives through bindStore and unbindStore, which also attach and
 * detach a repository-state listener that drops the cached settings when a repository closes.
 * loadProfiles reads the settings lazily from the current repository's plugin data, so the first
 * call after a close rebuilds them. It wraps each stored server record in a profile.
 */
package se.pelrabex.mt.upload.ftp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.swing.Icon;

import org.osgi.service.component.ComponentContext;

import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTWorkspaceHeader;
import se.pelrabex.extensions.store.event.MTRepositoryStateListener;
import se.pelrabex.extensions.store.plugin.MTDataProvider;
import se.pelrabex.extensions.uploadservice.IncompatibleProfileException;
import se.pelrabex.extensions.uploadservice.UploadProfile;
import se.pelrabex.extensions.uploadservice.UploadProfileException;
import se.pelrabex.extensions.uploadservice.UploadService;
import se.pelrabex.extensions.uploadservice.UploadValidationMessage;
import se.pelrabex.extensions.uploadservice.editor.UploadProfileEditor;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.upload.ftp.editor.FTPProfilePanelEditor;
import se.pelrabex.mt.upload.ftp.storage.FTPDataProvider;
import se.pelrabex.mt.upload.ftp.storage.FTPServer;
import se.pelrabex.mt.upload.ftp.storage.FTPSettings;

public class FTPUploadService implements UploadService {
    
    /**
     * Fixed identifier returned by getId for this service.
     */
    private static final String UUID_STRING = "4ad4dca0-833c-4833-b0b9-608c77e973ee";

    /**
     * One Context serves this service and every profile it hands out, so settings loaded or
     * cleared here are seen by all of them.
     */
    private Context ctx = new Context();

    @Override
    public String getId() {
        return UUID_STRING;
    }

    @Override
    public String getName() {
        return Babel.getInstance().getString("FTPUploadService.name");
    }

    @Override
    public String getDescription() {
        return Babel.getInstance().getString("FTPUploadService.description");
    }

    @Override
    public UploadProfile createProfile(String name, String description) {
        // Each new profile gets a random UUID and is stored only once its save runs. The settings
        // must already be loaded, since the profile constructor calls createServer on them.
        return new FTPCopyProfile(ctx, UUID.randomUUID().toString(), name, description);
    }

    @Override
    public List<? extends UploadProfile> loadProfiles() {
        
        ArrayList<UploadProfile> ret = new ArrayList<UploadProfile>();
        
        // With no repository open the list is empty. Settings are loaded at most once, until
        // repositoryClosing resets them to null.
        if (ctx.getStore().getCurrentRepository() != null) {
            FTPSettings settings = this.ctx.getSettings();
            if (settings == null) {
                loadSettings();
                settings = this.ctx.getSettings();
            }
            List<FTPServer> servers = settings.getServers();
            for (FTPServer s : servers) {
                ret.add(new FTPCopyProfile(ctx, s));
            }
        }
        
        return ret;
    }

    @Override
    public UploadProfileEditor getProfileEditor(UploadProfile profile) {
        if (isCompatible(profile)) {
            FTPCopyProfile fcp = (FTPCopyProfile)profile;
            return new FTPProfilePanelEditor(this, this.ctx.getStore(), fcp, fcp.isNew());
        } else {
            // Profiles of other services are rejected with an IncompatibleProfileException naming
            // both service classes.
            throw new IncompatibleProfileException(FTPUploadService.class, profile.getUploadService());
        }
    }

    @Override
    public boolean isCompatible(UploadProfile profile) throws UploadProfileException {
        // Compatibility is an identity comparison between the profile's service class and this
        // class.
        return profile.getUploadService() == FTPUploadService.class;
    }

    @Override
    public UploadValidationMessage getValidationMessage(boolean alwaysOverwrite, UploadProfile profile) {
        return null;
    }

    @Override
    public Icon getSmallIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t24/cloud_upload.png"));
    }

    @Override
    public Icon getSmallIconSelected() {
        return getSmallIcon();
    }
    
    private void loadSettings() {
        MTStore store = this.ctx.getStore();
        MTRepositoryHeader repository = store.getCurrentRepository();
        MTDataProvider provider = new FTPDataProvider();
        FTPSettings settings = null;
        // Settings live in plugin data under the key "ftp-settings". The entry is created on first
        // use, and if several exist, the first one returned by the collection is used.
        Collection<MTPluginData> existing = repository.findPluginData(provider, "ftp-settings");
        if (existing.isEmpty()) {
            MTPluginData data = repository.createPluginData(provider, "ftp-settings");
            settings = new FTPSettings(store, data);
        } else {
            settings = new FTPSettings(store, existing.iterator().next());
        }
        this.ctx.setSettings(settings);
    }
    
    /**
     * Internal methods for binding store.
     * @param store
     */
    protected void bindStore(MTStore store) {
        // setStore also records the repository UUID when the store is connected. The listener lets
        // a closing repository clear the cached settings.
        this.ctx.setStore(store);
        store.addRepositoryStateListener(repositoryStateListener);
    }

    /**
     * Internal method for unbinding store.
     * @param store
     */
    protected void unbindStore(MTStore store) {
        // Clears the shared store and detaches the listener registered in bindStore.
        this.ctx.setStore(null);
        store.removeRepositoryStateListener(repositoryStateListener);
    }
    
      /**
     * Activation handler set default locale based on system settings.
     * @param ctx 
     */
    protected void activate(ComponentContext ctx) {
        Babel.getInstance().setLocale(Locale.getDefault());
    }
    
    protected void deactivate(ComponentContext ctx) {
    }
    
    private MTRepositoryStateListener repositoryStateListener = new MTRepositoryStateListener() {

        // Nothing is loaded on open; the next loadProfiles call reads the new repository's
        // settings.
        @Override
        public void repositoryOpened(MTRepositoryHeader repository, MTWorkspaceHeader workspace) {
            
        }

        @Override
        public void repositoryClosing(MTRepositoryHeader repository, MTWorkspaceHeader workspace) {
            FTPUploadService.this.ctx.setSettings(null);
        }
        
    };
    
}
