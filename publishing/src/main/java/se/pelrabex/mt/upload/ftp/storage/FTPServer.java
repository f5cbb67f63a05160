/*
 * Holds the settings of one upload target as a stored entity: its @XmlElement fields are kept
 * under the "ftp-server" key below an FTPSettings parent. Every setter passes the old and the new
 * value to updateEdited before it assigns the field, so that call always sees the value being
 * replaced. A new server starts as plain FTP on that protocol's default port, in the root folder,
 * with normal logon, no zipping and no web address. profileUUID, password and zipFileName have no
 * default and stay null until they are set.
 */
package se.pelrabex.mt.upload.ftp.storage;

import java.net.MalformedURLException;
import java.net.URL;

import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.pluginutils.AbstractEntity;
import se.pelrabex.mt.pluginutils.ParentEntity;
import se.pelrabex.mt.pluginutils.XmlElement;
import se.pelrabex.mt.upload.ftp.FTPCopyProfile;

/**
 * One FTP target, stored as a child of the repository's FTP settings. Logon type and protocol are
 * kept by their enum names.
 */
@ParentEntity(type = FTPSettings.class)
public class FTPServer extends AbstractEntity {

    /**
     * Key passed to the AbstractEntity constructor when a server is created.
     */
    public static final String ENTITY_KEY = "ftp-server";

    /**
     * The profile's own ID; kept apart from the entity's UUID.
     */
    @XmlElement
    private String profileUUID;

    @XmlElement
    private String title = "";

    @XmlElement
    private String description = "";

    @XmlElement
    private String hostName = "";

    /**
     * The default port matches the default protocol. setProtocol leaves the port alone, so a
     * caller that switches protocol must also set the port.
     */
    @XmlElement
    private int port = FTPCopyProfile.Protocol.FTP.getDefaultPort();

    @XmlElement
    private String username = "";

    @XmlElement
    private String password;

    @XmlElement
    private String path = "/";

    /**
     * Holds the name of a FTPCopyProfile.LogonType constant.
     */
    @XmlElement
    private String logonType = FTPCopyProfile.LogonType.NORMAL.name();

    @XmlElement
    private String protocol = FTPCopyProfile.Protocol.FTP.name();

    @XmlElement
    private boolean zipped = false;

    @XmlElement
    private boolean zipOnly = false;

    @XmlElement
    private String zipFileName;

    @XmlElement
    private boolean notifySubscribers = false;

    /**
     * "http://no.url" stands for a target without a web address.
     */
    @XmlElement
    private URL publishLocation = noURL();

    /**
     * FTPSettings.createServer builds servers through this constructor. The new server has the
     * settings as its parent, but it is not in their server list until addServer is called.
     */
    public FTPServer(MTStore store, FTPSettings settings) {
        super(store, settings, ENTITY_KEY);
    }

    /**
     * A new URL is built on each call. The catch exists only because the URL constructor declares
     * a checked exception. Rethrowing it unchecked lets the field initializer and
     * setPublishLocation use this method without declaring that exception.
     */
    private static URL noURL() {
        try {
            return new URL("http://no.url");
        } catch (MalformedURLException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Returns the UUID of the stored data behind this entity. getUuid returns a different value,
     * profileUUID.
     */
    public String getDataUUID() {
        return getData().getUUID();
    }

    public String getUuid() {
        return profileUUID;
    }

    /**
     * Changes only the profile's ID; the entity's data UUID is untouched.
     */
    public void setUuid(String uuid) {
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

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        updateEdited(this.hostName, hostName);
        this.hostName = hostName;
    }

    public int getPort() {
        return port;
    }

    /**
     * No range check is made, so any int is stored as given.
     */
    public void setPort(int port) {
        updateEdited(this.port, port);
        this.port = port;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        updateEdited(this.username, username);
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        updateEdited(this.password, password);
        this.password = password;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        updateEdited(this.path, path);
        this.path = path;
    }

    public String getLogonType() {
        return logonType;
    }

    /**
     * Expects the name of a FTPCopyProfile.LogonType constant, in the same form as the default;
     * the string is stored without checking.
     */
    public void setLogonType(String logonType) {
        updateEdited(this.logonType, logonType);
        this.logonType = logonType;
    }

    public String getProtocol() {
        return protocol;
    }

    /**
     * Expects the name of a FTPCopyProfile.Protocol constant; the string is stored without
     * checking.
     */
    public void setProtocol(String protocol) {
        updateEdited(this.protocol, protocol);
        this.protocol = protocol;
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

    /**
     * A null location is stored as the "no URL" address.
     */
    public URL getPublishLocation() {
        return publishLocation;
    }

    public void setPublishLocation(URL publishLocation) {
        URL location = publishLocation != null ? publishLocation : noURL();
        updateEdited(this.publishLocation, location);
        this.publishLocation = location;
    }
}
