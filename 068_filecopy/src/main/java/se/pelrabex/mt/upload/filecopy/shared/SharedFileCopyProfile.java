/*
 * Adapts one SharedFileCopy record to the AbstractFileCopyProfile upload profile. Every overridden
 * setter writes to both the superclass and the record, and every overridden getter reads from the
 * record, so the record is the source of truth that save() persists through the context's
 * settings. A profile is built either from a stored record (isNew false) or as a fresh record
 * created from the settings with the context's default path (isNew true). save() adds a record
 * whose ID is still 0 to the settings before saving, and after that the profile is no longer new.
 */
package se.pelrabex.mt.upload.filecopy.shared;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.uploadservice.UploadService;
import se.pelrabex.mt.upload.filecopy.shared.storage.SharedFileCopy;
import se.pelrabex.mt.upload.filecopy.utils.AbstractFileCopyProfile;

public class SharedFileCopyProfile extends AbstractFileCopyProfile {
    /**
     * Mirrored into the record by setNotifySubscribers, but the getter returns this field rather
     * than the record's value.
     */
    boolean             notifySubscribers;
    SharedFileCopy      sharedFileCopy;
    SharedFileCopyContext sharedContext;
    /**
     * True only for a profile made by the four-argument constructor, and only until save() runs.
     */
    boolean               isNew;

    public SharedFileCopyProfile(final SharedFileCopyContext sharedContext,
            final SharedFileCopy sharedFileCopy) throws MalformedURLException {
        super(sharedContext.getFileCopyUploadContext(), sharedFileCopy.getUuid(),
              sharedFileCopy.getTitle(), sharedFileCopy.getDescription(),
              unscrambleAbstractEntityDecoding(sharedFileCopy.getPath()));
        this.sharedContext = sharedContext;
        isNew = false;
        // Assigned before the setter calls below, because each overridden setter also writes to
        // this record.
        this.sharedFileCopy = sharedFileCopy;
        this.notifySubscribers = sharedFileCopy.isNotifySubscribers();
        // These setters write the record's own values back into both the superclass and the
        // record, so the two start out in step.
        setDescription(sharedFileCopy.getDescription());
        setTitle(sharedFileCopy.getTitle());
        setPath(unscrambleAbstractEntityDecoding(sharedFileCopy.getPath()));
        // An empty stored URL means there is none and maps to null; any other text must parse, or
        // a MalformedURLException leaves the constructor.
        if (sharedFileCopy.getUrl().isEmpty()) {
            setURL(null);
        } else {
            setURL(new URL(sharedFileCopy.getUrl()));
        }
        setZipped(sharedFileCopy.isZipped());
        setZipOnly(sharedFileCopy.isZipOnly());
        setZipFileName(sharedFileCopy.getZipFileName());
    }

    /**
     * Creates new {@link SharedFileCopyProfile}
     * 
     * @param ctx the shared file copy context
     * @throws java.net.MalformedURLException
     */
    public SharedFileCopyProfile(final SharedFileCopyContext ctx,
            final String uuid, final String name, final String description)
            throws MalformedURLException {
        super(ctx.getFileCopyUploadContext(), uuid, name, description, ctx.getFileCopyUploadContext()
                .getDefaultPath());
        isNew = true;
        sharedContext = ctx;
        // Requires the context's settings to be set already (in this package that happens in the
        // service's loadSettings), because the new record is created from them; the record is not
        // stored until save().
        sharedFileCopy = sharedContext.getSettings().createSharedFileCopy();
        sharedFileCopy.setUuid(uuid);
        sharedFileCopy.setTitle(name);
        sharedFileCopy.setDescription(description);
        sharedFileCopy.setPath(ctx.getFileCopyUploadContext().getDefaultPath()
                .getAbsolutePath());
    }

    @Override
    public void save() {
        try {
            // an ID of 0 means the copy has not been stored in the settings yet
            if (sharedFileCopy.getID() == 0L) {
                sharedContext.getSettings().addSharedFileCopy(sharedFileCopy);
            }
            // Marks the record edited before the whole settings object is saved; a
            // MTRemoteChangeException is only logged, and isNew is still cleared below.
            sharedFileCopy.setEdited(true);
            sharedContext.getSettings().save();
        } catch (MTRemoteChangeException ex) {
            Logger.getLogger(SharedFileCopyProfile.class.getName()).log(Level.SEVERE,
                                                                            null,
                                                                            ex);
        }
        this.isNew = false;
    }

    @Override
    public void remove() {
        try {
            // A failed removal is logged, not rethrown, so callers get no sign that it failed.
            sharedFileCopy.remove();
        } catch (MTRemoteChangeException ex) {
            Logger.getLogger(SharedFileCopyProfile.class.getName()).log(Level.SEVERE,
                                                                            null,
                                                                            ex);
        }
    }

    @Override
    public Class<? extends UploadService> getUploadService() {
        return SharedFileCopyUploadService.class;
    }

    /**
     * User can edit this profile while it has isNew = true, after first call of
     * save() method this is convert to the existed ProfilePart.
     * 
     * @return true if this profile has not saved yet and can be edit.
     */
    @Override
    public boolean isNew() {
        return isNew;
    }

    @Override
    public boolean isNotifySubscribers() {
        return notifySubscribers;
    }

    public void setNotifySubscribers(final boolean notifySubscribers) {
        this.notifySubscribers = notifySubscribers;
        sharedFileCopy.setNotifySubscribers(notifySubscribers);
    }

    @Override
    public String getTitle() {
        return sharedFileCopy.getTitle();
    }

    @Override
    public void setTitle(final String title) {
        super.setTitle(title);
        sharedFileCopy.setTitle(title);
    }

    @Override
    public String getDescription() {
        return sharedFileCopy.getDescription();
    }

    @Override
    public void setDescription(final String description) {
        super.setDescription(description);
        sharedFileCopy.setDescription(description);
    }

    @Override
    public File getPath() {
        // Reads the record rather than the superclass and applies the same newline translation as
        // the constructor.
        return unscrambleAbstractEntityDecoding(sharedFileCopy.getPath());
    }

    @Override
    public void setPath(final File path) {
        super.setPath(path);
        // The record keeps the absolute form, so a relative path set here comes back absolute from
        // getPath.
        sharedFileCopy.setPath(path.getAbsolutePath());
    }

    @Override
    public URL getStoredURL() {
        try {
            // A profile with no URL stores an empty string, which new URL rejects, so that case
            // returns null here.
            return new URL(sharedFileCopy.getUrl());
        } catch (MalformedURLException e) {
            return null;
        }
    }

    @Override
    public void setURL(final URL url) {
        super.setURL(url);
        if (url != null) {
            sharedFileCopy.setUrl(url.toString());
        } else {
            // The empty string stands for no URL, matching the constructor's isEmpty check.
            sharedFileCopy.setUrl("");
        }
    }

    @Override
    public boolean isZipped() {
        return sharedFileCopy.isZipped();
    }

    @Override
    public void setZipped(final boolean zipped) {
        super.setZipped(zipped);
        sharedFileCopy.setZipped(zipped);
    }

    @Override
    public boolean isZipOnly() {
        return sharedFileCopy.isZipOnly();
    }

    @Override
    public void setZipOnly(final boolean zipOnly) {
        super.setZipOnly(zipOnly);
        sharedFileCopy.setZipOnly(zipOnly);
    }


    @Override
    public String getZipFileName() {
        return sharedFileCopy.getZipFileName();
    }

    @Override
    public void setZipFileName(final String zipFileName) {
        super.setZipFileName(zipFileName);
        sharedFileCopy.setZipFileName(zipFileName);
    }
    
    // turns newline characters in the stored path back into the literal "\n" sequence
    private static File unscrambleAbstractEntityDecoding(final String path) {
        // The regex matches each newline character, and quoteReplacement makes the replacement a
        // literal backslash followed by n; for example a stored a, newline, b becomes a,
        // backslash, n, b.
        String fixed = path.replaceAll("\\n", Matcher.quoteReplacement("\\n"));
        return new File(fixed);
    }
}
