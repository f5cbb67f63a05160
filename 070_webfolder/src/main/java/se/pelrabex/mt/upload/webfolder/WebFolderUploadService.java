/*
 * Supplies web folder upload profiles: loadProfiles wraps each WebFolder from the AuthService in a
 * WebFolderUploadProfile and keeps those matching the MTStore's current server and repository.
 * Profiles cannot be created or edited through this service. The AuthService and MTStore come in
 * through the setters and must be set before loadProfiles runs. activate switches the shared Babel
 * to the default locale, which decides the language of the confirmation text from
 * getValidationMessage.
 */
package se.pelrabex.mt.upload.webfolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.swing.Icon;

import org.osgi.service.component.ComponentContext;

import se.pelrabex.extensions.auth.AuthService;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.uploadservice.UploadProfile;
import se.pelrabex.extensions.uploadservice.UploadProfileException;
import se.pelrabex.extensions.uploadservice.UploadService;
import se.pelrabex.extensions.uploadservice.UploadValidationMessage;
import se.pelrabex.extensions.uploadservice.editor.UploadProfileEditor;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Profile service upload/publishing of content using 2c8 Apps web folders.
 */
public class WebFolderUploadService implements UploadService {
    
    private static final String PROFILE_ID ="79501942-f210-4365-9eca-2db3b62b81fe"; 
    
    private Babel babel = Babel.getInstance();
    private AuthService auth;
    private MTStore store;

    @Override
    public String getId() {
        return PROFILE_ID;
    }

    @Override
    public boolean isCreatable() {
        return false;
    }

    @Override
    public String getName() {
        return "Web folder upload";
    }

    @Override
    public String getDescription() {
        return "Upload to 2c8 Apps web hosting";
    }

    @Override
    public UploadProfile createProfile(String name, String description) {
        throw new UnsupportedOperationException();
    }

    /**
     * A folder with no server is always kept. A folder whose server matches is kept if it has no
     * repository or its repository equals the current repository's UUID. A folder tied to a
     * different server is dropped.
     */
    @Override
    public List<UploadProfile> loadProfiles() {
        List<UploadProfile> list = new ArrayList<>();
        for (UploadProfile uploadProfile : auth.getWebFolders().stream().map(f -> new WebFolderUploadProfile(f)).collect(Collectors.toList())) {
            if (uploadProfile.getSourceServerId().isEmpty()) {
                // Always add profile if profile isn't assigned to a server
                list.add(uploadProfile);
            } else if (uploadProfile.getSourceServerId().filter(id -> Objects.equals(id, store.getServer().getServerID())).isPresent()) {
                if (uploadProfile.getSourceRepositoryId().isEmpty()) {
                    // Add profile that is not assigned to a specific repository
                    list.add(uploadProfile);
                } else if (uploadProfile.getSourceRepositoryId().filter(uuid -> store.getCurrentRepository().getUUID().equals(uuid)).isPresent()){
                    // Add profile that is assigned to a specific repository
                    list.add(uploadProfile);
                }
            }
        }
        return list;
    }

    @Override
    public UploadProfileEditor getProfileEditor(UploadProfile profile) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isCompatible(UploadProfile profile) throws UploadProfileException {
        // Only profiles built by loadProfiles qualify.
        return profile instanceof WebFolderUploadProfile;
    }

    @Override
    public Icon getSmallIcon() {
        return new HiDpiIcon(URLS.createURL("icon:24/2c8.png"));
    }

    @Override
    public Icon getSmallIconSelected() {
        return getSmallIcon();
    }

    public void setAuthService(AuthService auth) {
        this.auth = auth;
    }
    
    public void setMTStore(MTStore store) {
        this.store = store;
    }

    /**
     * Replaces the Swedish locale that Babel's constructor sets, so later getString calls use the
     * JVM default locale.
     */
    protected void activate(ComponentContext ctx) {
        Babel.getInstance().setLocale(Locale.getDefault());
    }

    protected void deactivate(ComponentContext ctx) {
    }

    @Override
    public UploadValidationMessage getValidationMessage(boolean alwaysOverwrite, UploadProfile profile) {
        // The same message is returned for any profile and overwrite flag. The dialog it shows
        // returns true only when the user answers yes.
        return new ServerFileCopyValidationMessage(babel.getString("publishMessage"), 0);
    }

}
