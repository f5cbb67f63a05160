/*
 * Upload service that publishes by copying to a local folder: it names itself with localized
 * strings, creates and loads FileCopyProfile instances stored in the repository's settings folder,
 * opens their editor panel and warns before writing into a non-empty target directory. The Context
 * inherited from ContextUser supplies the store, the settings folder and the default target path
 * to each of these. activate switches the shared Babel locale to the JVM default, so names and
 * messages follow the system language afterwards.
 */
package se.pelrabex.mt.upload.filecopy;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.swing.Icon;

import org.osgi.service.component.ComponentContext;

import se.pelrabex.extensions.uploadservice.IncompatibleProfileException;
import se.pelrabex.extensions.uploadservice.UploadProfile;
import se.pelrabex.extensions.uploadservice.UploadProfileException;
import se.pelrabex.extensions.uploadservice.UploadService;
import se.pelrabex.extensions.uploadservice.UploadValidationMessage;
import se.pelrabex.extensions.uploadservice.editor.UploadProfileEditor;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.upload.filecopy.editor.FileCopyProfilePanelEditor;
import se.pelrabex.mt.upload.filecopy.utils.ContextUser;

public class FileCopyUploadService extends ContextUser implements UploadService {
    final private static String UUID_STRING = "20b3e922-fab0-4abf-9024-9e5ff2bcbaee";
    private Babel babel = Babel.getInstance();

    public FileCopyUploadService() {
    }

    @Override
    public String getId() {
        return UUID_STRING;
    }

    @Override
    public String getName() {
        return Babel.getInstance().getString("FileCopyUploadService.name");
    }

    @Override
    public String getDescription() {
        return Babel.getInstance().getString("FileCopyUploadService.description");
    }

    @Override
    public UploadProfile createProfile(String name, String description) {
        try {
            // Each new profile gets a random UUID and starts out targeting the default path
            // derived from the current repository title.
            return new FileCopyProfile(getContext(), UUID.randomUUID().toString(), name, description, getContext().getDefaultPath());
        } catch (MalformedURLException ex) {
            // Creation failure yields null rather than an exception, so callers have to check the
            // result.
            Logger.getLogger(FileCopyUploadService.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }

    @Override
    public List<UploadProfile> loadProfiles() {
        List<UploadProfile> ret = new ArrayList<>();
        try {
            // getSettingsFolder throws when no repository UUID is set; the outer catch turns that
            // into a logged error and an empty list.
            File profileSettings = getContext().getSettingsFolder();
            FilenameFilter filter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.endsWith(".properties");
                }
            };
            if (profileSettings.isDirectory()) {
                File[] files = profileSettings.listFiles(filter);
                // listFiles returns null on an I/O error, which is treated like an empty folder.
                if (files != null) {
                    for (File file : files) {
                        // One unreadable profile file is logged and skipped so the remaining
                        // profiles still load.
                        try {
                            ret.add(new FileCopyProfile(file, this.getContext()));
                        } catch (Exception ex) {
                            Logger.getLogger(FileCopyUploadService.class.getName()).log(Level.SEVERE, "Failed to load file copy upload profile " + file, ex);
                        }
                    }
                }
            } else {
                Logger.getLogger(FileCopyUploadService.class.getName()).log(Level.SEVERE, "Profile settings directory does not exist");
            }
        } catch (Exception ex) {
            Logger.getLogger(FileCopyUploadService.class.getName()).log(Level.SEVERE, "Failed to load file copy upload profiles", ex);
        }
        return ret;
    }

    @Override
    public UploadProfileEditor getProfileEditor(UploadProfile profile) {
        // Only profiles bound to this service are accepted; the cast below relies on this check.
        if (isCompatible(profile)) {
            FileCopyProfile fcp = (FileCopyProfile) profile;
            return new FileCopyProfilePanelEditor(this, getContext().getStore(), fcp, fcp.isNew());
        } else {
            throw new IncompatibleProfileException(FileCopyUploadService.class, profile.getUploadService());
        }
    }

    @Override
    public boolean isCompatible(UploadProfile profile) throws UploadProfileException {
        // Compares the Class objects by identity, so a profile tied to any other service class,
        // including a subclass, is incompatible.
        return profile.getUploadService() == FileCopyUploadService.class;
    }

    @Override
    public Icon getSmallIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t24/folder.png"));
    }

    @Override
    public Icon getSmallIconSelected() {
        return getSmallIcon();
    }

    protected void activate(ComponentContext ctx) {
        // Replaces the sv-SE locale set by Babel's constructor with the JVM default, for every
        // user of the shared Babel instance.
        Babel.getInstance().setLocale(Locale.getDefault());
    }

    protected void deactivate(ComponentContext ctx) {
    }

    @Override
    public UploadValidationMessage getValidationMessage(boolean alwaysOverwrite, UploadProfile profile) {
        if (isCompatible(profile)) {
            // With alwaysOverwrite set no check is done, and null means there is nothing to warn
            // about.
            if (!alwaysOverwrite) {
                FileCopyProfile fcp = (FileCopyProfile) profile;
                Path targetDir = fcp.getPath().toPath();

                try {
                    // Warn when the target directory already has content
                    if (Files.exists(targetDir)) {
                        try (Stream<Path> entries = Files.list(targetDir)) {
                            // For example, a target holding one leftover file gives count 1 and
                            // the warning message of type 0; an empty or missing directory returns
                            // null.
                            if (entries.count() > 0) {
                                return new FileCopyValidationMessage(babel.getString("FileCopyUploadService.pathExist"), 0);
                            }
                        }
                    }
                    return null;
                } catch (IOException ex) {
                    // I/O errors while listing the directory are rethrown unchecked, since this
                    // method declares no IOException.
                    throw new RuntimeException(ex);
                }
            } else {
                return null;
            }

        } else {
            throw new IncompatibleProfileException(FileCopyUploadService.class, profile.getUploadService());
        }
    }
}
