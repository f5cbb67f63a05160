/*
 * Holds server status values (ids, version strings, counts, flags and idpHost) for Jackson to
 * write as JSON. Each value has its own plain getter and setter, and no method checks or derives
 * anything.
 */
package se.pelrabex.mt.web.beans.pojos;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * NON_NULL only drops String fields that are null; the int, boolean and long fields are primitives
 * and so are always written, e.g. an unset dbVersion appears as 0 and activated as false.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ServerInfo implements Serializable {

    @JsonProperty("serverId")
    private String serverId;
    @JsonProperty("version")
    private String version;
    @JsonProperty("dbVersion")
    private int dbVersion;
    @JsonProperty("activated")
    private boolean activated;
    @JsonProperty("activeUsers")
    private long activeUsers;
    @JsonProperty("repositories")
    private long repositories;
    @JsonProperty("registration")
    private String registration;
    @JsonProperty("idpHost")
    private String idpHost;

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public boolean isActivated() {
        return activated;
    }

    public void setActivated(boolean activated) {
        this.activated = activated;
    }

    public long getActiveUsers() {
        return activeUsers;
    }

    public void setActiveUsers(long activeUsers) {
        this.activeUsers = activeUsers;
    }

    public String getRegistration() {
        return registration;
    }

    public void setRegistration(String registration) {
        this.registration = registration;
    }

    public int getDbVersion() {
        return dbVersion;
    }

    public void setDbVersion(int dbVersion) {
        this.dbVersion = dbVersion;
    }

    public long getRepositories() {
        return repositories;
    }

    public void setRepositories(long repositories) {
        this.repositories = repositories;
    }

    public String getIdpHost() {
        return idpHost;
    }

    public void setIdpHost(String idpHost) {
        this.idpHost = idpHost;
    }
}
