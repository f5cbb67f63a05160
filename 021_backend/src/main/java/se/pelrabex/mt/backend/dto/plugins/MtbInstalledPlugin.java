/*
 * Describes one installed plugin for JSON exchange. It holds a numeric id, the plugin id and
 * version strings, an API version range, upgrade and restriction flags, a logo string, a target
 * version, and lists of repository UUIDs and user strings. Each field maps to a hyphenated JSON
 * name through @JsonProperty. Under NON_NULL, null strings are left out, while the primitive id
 * and the flags are always written.
 */
package se.pelrabex.mt.backend.dto.plugins;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class MtbInstalledPlugin implements Serializable {

  /**
   * Wire names come from the annotations, so renaming a Java field keeps the JSON unchanged, but
   * editing an annotation value changes it.
   */
  @JsonProperty("id")
  private long id;
  @JsonProperty("plugin-id")
  private String pluginId;
  @JsonProperty("version")
  private String version;
  /**
   * Both range bounds are plain strings; nothing in this class parses or compares them.
   */
  @JsonProperty("min-api-version")
  private String minApiVersion;
  @JsonProperty("max-api-version-exclusive")
  private String maxApiVersionExclusive;

  @JsonProperty("auto-upgrade")
  private boolean autoUpgrade;
  /**
   * Both restriction flags default to false and are always written; this class does not link them
   * to the repositories or users lists.
   */
  @JsonProperty("repo-restricted")
  private boolean repoRestricted;
  @JsonProperty("user-restricted")
  private boolean userRestricted;
  /**
   * Stored unchanged as text and left out of the JSON when null.
   */
  @JsonProperty("logo-base64")
  private String logoBase64;

  @JsonProperty("target-version")
  private String targetVersion;

  /**
   * Both lists start empty, so a fresh instance writes empty arrays, and input without these
   * properties keeps them empty. A setter given null removes the property from the output under
   * NON_NULL.
   */
  @JsonProperty("repositories")
  private List<UUID> repositories = new ArrayList<>();
  @JsonProperty("users")
  private List<String> users = new ArrayList<>();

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

  public String getTargetVersion() {
    return targetVersion;
  }

  public void setTargetVersion(String targetVersion) {
    this.targetVersion = targetVersion;
  }

  public boolean isAutoUpgrade() {
    return autoUpgrade;
  }

  public void setAutoUpgrade(boolean autoUpgrade) {
    this.autoUpgrade = autoUpgrade;
  }

  public boolean isRepoRestricted() {
    return repoRestricted;
  }

  public void setRepoRestricted(boolean repoRestricted) {
    this.repoRestricted = repoRestricted;
  }

  public boolean isUserRestricted() {
    return userRestricted;
  }

  public void setUserRestricted(boolean userRestricted) {
    this.userRestricted = userRestricted;
  }

  public List<UUID> getRepositories() {
    return repositories;
  }

  public void setRepositories(List<UUID> repositories) {
    this.repositories = repositories;
  }

  public List<String> getUsers() {
    return users;
  }

  public void setUsers(List<String> users) {
    this.users = users;
  }

  public String getLogoBase64() {
    return logoBase64;
  }

  public void setLogoBase64(String logoBase64) {
    this.logoBase64 = logoBase64;
  }
}
