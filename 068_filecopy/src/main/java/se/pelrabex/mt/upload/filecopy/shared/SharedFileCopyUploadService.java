/*
 * Provides the upload service that turns shared file copy records stored in the current remote
 * repository into upload profiles. loadProfiles loads or creates the repository's settings data,
 * installs it in the shared context and wraps each record in a SharedFileCopyProfile;
 * createProfile and profile saves then depend on those settings. The editor and validation methods
 * check that a profile belongs to this service by its getUploadService class before casting it,
 * and creating profiles is offered only for a remote store.
 */
package se.pelrabex.mt.upload.filecopy.shared;

import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.swing.Icon;

import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.uploadservice.IncompatibleProfileException;
import se.pelrabex.extensions.uploadservice.UploadProfile;
import se.pelrabex.extensions.uploadservice.UploadProfileException;
import se.pelrabex.extensions.uploadservice.UploadService;
import se.pelrabex.extensions.uploadservice.UploadValidationMessage;
import se.pelrabex.extensions.uploadservice.editor.UploadProfileEditor;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.upload.filecopy.Babel;
import se.pelrabex.mt.upload.filecopy.FileCopyUploadService;
import se.pelrabex.mt.upload.filecopy.FileCopyValidationMessage;
import se.pelrabex.mt.upload.filecopy.editor.FileCopyProfilePanelEditor;
import se.pelrabex.mt.upload.filecopy.shared.storage.SharedFileCopy;
import se.pelrabex.mt.upload.filecopy.shared.storage.SharedFileCopyDataProvider;
import se.pelrabex.mt.upload.filecopy.shared.storage.SharedFileCopySettings;
import se.pelrabex.mt.upload.filecopy.utils.ContextUser;

/**
 * Shared File/Folder copy type of services for the data from MT repo. on user's filesystem
 */
public class SharedFileCopyUploadService extends ContextUser implements
        UploadService {
    /**
     * Built at field initialization from ContextUser's getContext(); this one object is passed to
     * every profile, so all profiles share the settings that loadSettings installs.
     */
    private final SharedFileCopyContext ctx = new SharedFileCopyContext(getContext());
    private final static String UUID_STRING = "e6f1c1d6-c085-4640-b573-aa79ba30c11e";

    @Override
    public String getId() {
        return UUID_STRING;
    }

    @Override
    public String getName() {
        return Babel.getInstance()
                .getString("SharedFileCopyUploadService.name");
    }

    @Override
    public String getDescription() {
        return Babel.getInstance().getString(
                "SharedFileCopyUploadService.description");
    }

    private void loadSettings() {
        final MTStore store = ctx.getFileCopyUploadContext().getStore();
        final MTRepositoryHeader repository = store.getCurrentRepository();
        final SharedFileCopyDataProvider provider = new SharedFileCopyDataProvider();
        SharedFileCopySettings settings = null;
        // Looks up plugin data under a fixed key and creates it the first time a repository is
        // used.
        final Collection<MTPluginData> existing = repository.findPluginData(
                provider, "shared-file-copy-settings");
        if (existing.isEmpty()) {
            final MTPluginData data = repository.createPluginData(provider,
                    "shared-file-copy-settings");
            settings = new SharedFileCopySettings(store, data);
        } else {
            // When entries exist, the root one is used; if none of them is root, get() throws
            // NoSuchElementException.
            settings = new SharedFileCopySettings(store, existing.stream()
                    .filter(MTPluginData::isRoot).findAny().get());
        }
        ctx.setSettings(settings);
    }

    @Override
    public List<UploadProfile> loadProfiles() {
        final ArrayList<UploadProfile> ret = new ArrayList<>();
        // Local stores and stores without a current repository get an empty list and leave the
        // context's settings untouched.
        if (ctx.getFileCopyUploadContext().getStore().isLocal()) {
            return ret;
        }
        if (ctx.getFileCopyUploadContext().getStore().getCurrentRepository() == null) {
            return ret;
        }
        // Settings are reloaded on every call, replacing whatever the context held before.
        loadSettings();
        final SharedFileCopySettings settings = ctx.getSettings();
        final List<SharedFileCopy> sharedFileCopies = settings
                .getSharedFileCopies();
        for (final SharedFileCopy sharedFileCopy : sharedFileCopies) {
            try {
                ret.add(new SharedFileCopyProfile(ctx, sharedFileCopy));
            } catch (IOException e) {
                // A MalformedURLException from a stored URL is an IOException, so it aborts the
                // whole load here.
                throw new RuntimeException(e);
            }
        }
        return ret;
    }

    @Override
    public UploadProfileEditor getProfileEditor(final UploadProfile profile) {
        if (isCompatible(profile)) {
            // The cast depends on isCompatible having matched this service class.
            final SharedFileCopyProfile fcp = (SharedFileCopyProfile) profile;
            return new FileCopyProfilePanelEditor(this, this.ctx.getFileCopyUploadContext()
                    .getStore(), fcp, fcp.isNew());
        }
        throw new IncompatibleProfileException(SharedFileCopyUploadService.class,
                profile.getUploadService());
    }

    @Override
    public UploadValidationMessage getValidationMessage(
            final boolean alwaysOverwrite, final UploadProfile profile) {
        if (isCompatible(profile)) {
            // A null result means no warning; with alwaysOverwrite no check is made at all.
            if (!alwaysOverwrite) {
                final SharedFileCopyProfile fcp = (SharedFileCopyProfile) profile;
                final Path targetDir = fcp.getPath().toPath();
                try {
                    if (Files.exists(targetDir)) {
                        // try-with-resources closes the directory stream; if the target exists but
                        // is not a directory, Files.list throws, and that becomes a
                        // RuntimeException.
                        try (Stream<Path> entries = Files.list(targetDir)) {
                            // Any single entry, even one hidden file, is enough to warn that the
                            // folder is not empty.
                            if (entries.count() > 0) {
                                return (new FileCopyValidationMessage(
                                        Babel.getInstance().getString(
                                                "FileCopyUploadService.pathExist"),
                                        0));
                            }
                        }
                    }
                } catch (IOException ex) {
                    throw new RuntimeException(ex);
                }
            }
            return null;
        }
        throw new IncompatibleProfileException(SharedFileCopyUploadService.class,
                profile.getUploadService());
    }

    @Override
    public UploadProfile createProfile(final String name,
            final String description) {
        try {
            // A random UUID identifies each new profile; its record is created from the context's
            // settings, so loadProfiles must have run first.
            return new SharedFileCopyProfile(ctx, UUID.randomUUID().toString(),
                    name, description);
        } catch (MalformedURLException ex) {
            Logger.getLogger(FileCopyUploadService.class.getName()).log(
                    Level.SEVERE, null, ex);
        }
        // Reached only after a MalformedURLException has been logged, so callers must handle null.
        return null;
    }

    @Override
    public boolean isCompatible(final UploadProfile profile)
            throws UploadProfileException {
        // Compares Class objects by identity, so only profiles whose getUploadService returns
        // exactly this class match.
        return profile.getUploadService() == SharedFileCopyUploadService.class;
    }

    @Override
    public Icon getSmallIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t24/folder_network.png"));
    }

    @Override
    public Icon getSmallIconSelected() {
        return getSmallIcon();
    }

    @Override
    public boolean isCreatable() {
        // Creation is allowed only for remote stores, matching loadProfiles, which returns nothing
        // for local ones.
        return this.ctx.getFileCopyUploadContext().getStore().isRemote();
    }

}
