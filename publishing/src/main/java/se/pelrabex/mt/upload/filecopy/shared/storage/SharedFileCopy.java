/*
 * Holds the settings of one shared file copy target as an entity kept under
 * SharedFileCopySettings, and each field is marked @XmlElement. Every setter passes the current
 * and the new value to updateEdited before it assigns, so updateEdited always sees the value being
 * replaced.
 */
package se.pelrabex.mt.upload.filecopy.shared.storage;

import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.pluginutils.AbstractEntity;
import se.pelrabex.mt.pluginutils.ParentEntity;
import se.pelrabex.mt.pluginutils.XmlElement;

/**
 * One shared file copy target, stored as a child of the repository's shared file copy settings.
 */
@ParentEntity(type = SharedFileCopySettings.class)
public class SharedFileCopy extends AbstractEntity {

    /**
     * This key is handed to AbstractEntity in the constructor for every entity of this kind.
     */
    public static final String ENTITY_KEY = "shared-file-copy";

    /**
     * The ID of the upload profile; kept apart from the entity's own UUID.
     */
    @XmlElement
    private String profileUUID;

    /**
     * The string fields start empty rather than null, so their getters return "" until they are
     * set.
     */
    @XmlElement
    private String title = "";

    @XmlElement
    private String description = "";

    @XmlElement
    private String path = "";

    /**
     * Empty when the copy has no browsable URL.
     */
    @XmlElement
    private String url = "";

    @XmlElement
    private boolean zipped = false;

    @XmlElement
    private boolean zipOnly = false;

    @XmlElement
    private String zipFileName = "";

    @XmlElement
    private boolean notifySubscribers = false;

    public SharedFileCopy(MTStore store, SharedFileCopySettings settings) {
        super(store, settings, ENTITY_KEY);
    }

    /**
     * Returns the upload profile's ID held in profileUUID. Unlike the other string fields it has
     * no default, so it is null until setUuid is called.
     */
    public String getUuid() {
        return profileUUID;
    }

    public void setUuid(String uuid) {
        // This call must come before the assignment, or updateEdited would receive the new value
        // twice.
        updateEdited(this.profileUUID, uuid);
        this.profileUUID = uuid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        updateEdited(this.title, title);
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        updateEdited(this.description, description);
        this.description = description;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        updateEdited(this.path, path);
        this.path = path;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        updateEdited(this.url, url);
        this.url = url;
    }

    public boolean isZipped() {
        return zipped;
    }

    public void setZipped(boolean zipped) {
        updateEdited(this.zipped, zipped);
        this.zipped = zipped;
    }

    public boolean isZipOnly() {
        return zipOnly;
    }

    public void setZipOnly(boolean zipOnly) {
        updateEdited(this.zipOnly, zipOnly);
        this.zipOnly = zipOnly;
    }

    public String getZipFileName() {
        return zipFileName;
    }

    public void setZipFileName(String zipFileName) {
        updateEdited(this.zipFileName, zipFileName);
        this.zipFileName = zipFileName;
    }

    public boolean isNotifySubscribers() {
        return notifySubscribers;
    }

    public void setNotifySubscribers(boolean notifySubscribers) {
        updateEdited(this.notifySubscribers, notifySubscribers);
        this.notifySubscribers = notifySubscribers;
    }
}
