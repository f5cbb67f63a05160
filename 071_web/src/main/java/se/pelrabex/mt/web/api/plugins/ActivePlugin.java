/*
 * Turns a stored installed-plugin record into a JSON view for the plugin API. The constructor
 * copies the numeric id and plugin id and turns the version and both API-version bounds into
 * strings with toString, so clients receive plain text instead of version objects.
 */
package se.pelrabex.mt.web.api.plugins;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import se.pelrabex.mt.web.beans.entities.InstalledPluginEntity;

/**
 * Null fields are left out of the JSON; id is a primitive long, so it is always written.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ActivePlugin implements Serializable {
    @JsonProperty("id")
    private long id;
    @JsonProperty("plugin-id")
    private String pluginId;
    @JsonProperty("version")
    private String version;
    @JsonProperty("min-api-version")
    private String minApiVersion;
    @JsonProperty("max-api-version-exclusive")
    private String maxApiVersionExclusive;

    public ActivePlugin(InstalledPluginEntity entity) {
        this.id = entity.getId();
        this.pluginId = entity.getPluginId();
        // These three getters are dereferenced directly, so an entity with a null version or API
        // bound makes the constructor throw NullPointerException.
        this.version = entity.getVersion().toString();
        this.minApiVersion = entity.getMinApiVersion().toString();
        this.maxApiVersionExclusive = entity.getMaxApiVersionExclusive().toString();
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getPluginId() {
        return pluginId;
    }

    public void setPluginId(String pluginId) {
        this.pluginId = pluginId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getMinApiVersion() {
        return minApiVersion;
    }

    public void setMinApiVersion(String minApiVersion) {
        this.minApiVersion = minApiVersion;
    }

    public String getMaxApiVersionExclusive() {
        return maxApiVersionExclusive;
    }

    public void setMaxApiVersionExclusive(String maxApiVersionExclusive) {
        this.maxApiVersionExclusive = maxApiVersionExclusive;
    }
}
