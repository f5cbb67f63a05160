/*
 * Persists one installed plugin: its binary, its version and API-version range as text, several
 * flags, and optional allow-lists of users and repositories. Version fields are stored as plain
 * strings. On each read they are turned into new PluginVersion or PluginApiVersion objects, and
 * paired setters accept either the text or the object form. The two isActiveFor methods combine a
 * restriction flag with its allow-list: when the flag is false the list is ignored, and when it is
 * true only listed ids pass. Identity rests on the generated id alone.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.Lob;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import se.pelrabex.mt.backend.web.db.PluginApiVersion;
import se.pelrabex.mt.backend.web.db.PluginVersion;

@Entity
@Table(name = "installed_plugin")
public class InstalledPluginEntity implements Serializable {

    /**
     * Ids come from the INSTALLED_PLUGIN row of the shared id_gen table. The field starts at 0L,
     * not null, so every unsaved instance holds id 0.
     */
    @Id
    @Column(name = "id")
    @TableGenerator(name = "InstalledPlugin", table = "id_gen", pkColumnName = "table_id",
        valueColumnName = "id", pkColumnValue = "INSTALLED_PLUGIN", initialValue = 0)
    @GeneratedValue(generator = "InstalledPlugin")
    private Long id = 0L;

    /**
     * plugin id
     */
    @Column(name = "plugin_id")
    private String pluginId;

    @Column(name = "version")
    private String version;

    @Column(name = "min_api_version")
    private String minApiVersion;

    /**
     * Kept as text and read back through getMaxApiVersionExclusive as a PluginApiVersion, the same
     * way as minApiVersion above.
     */
    @Column(name = "max_api_version_exclusive")
    private String maxApiVersionExclusive;

    /**
     * Binary data for the plugin.
     */
    @Lob
    @Basic(fetch = FetchType.LAZY)
    @Column(name = "data")
    private byte[] data = null;

    /**
     * If it should be upgraded
     */
    @Column(name = "auto_upgrade")
    private boolean autoUpgrade;

    /**
     * If plugin should not be active for all repositories
     */
    @Column(name = "repo_restricted")
    private boolean repoRestricted;

    /**
     * If plugin should not be active for all users
     */
    @Column(name = "user_restricted")
    private boolean userRestricted;

    @Column(name = "logo")
    private String logo;

    @Column(name = "target_version")
    private String targetVersion;

    @Column(name = "client_compatible")
    private boolean clientCompatible;

    @Column(name = "server_compatible")
    private boolean serverCompatible;

    /**
     * If restricted it contains all the users that may use plugin.
     * No other user may use this plugin.
     */
    @ManyToMany
    @JoinTable(name = "installed_plugin_users", 
            joinColumns = @JoinColumn(name = "fk_installed_plugin"), 
            inverseJoinColumns = @JoinColumn(name = "fk_user"))
    private Set<UserEntity> users = new HashSet<>();

    /**
     * Only may be used for these repositories. No other repositories
     * may use this plugin.
     */
    @ManyToMany
    @JoinTable(name = "installed_plugin_repos", 
            joinColumns = @JoinColumn(name = "fk_installed_plugin"), 
            inverseJoinColumns = @JoinColumn(name = "fk_repository"))
    private Set<RepositoryEntity> repositories = new HashSet<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getPluginId() {
        return pluginId;
    }

    public void setPluginId(String pluginId) {
        this.pluginId = pluginId;
    }

    /**
     * Builds a new PluginVersion from the stored string on every call, so changing the returned
     * object cannot change this entity; call a setVersion overload to change the stored value.
     */
    public PluginVersion getVersion() {
        return new PluginVersion(version);
    }

    /**
     * Stores only version.toString(), so the column holds whatever text form PluginVersion
     * produces; a null argument throws NullPointerException.
     */
    public void setVersion(PluginVersion version) {
        this.version = version.toString();
    }

    public PluginApiVersion getMinApiVersion() {
        return new PluginApiVersion(minApiVersion);
    }

    /**
     * String overload of setVersion: stores the text as given, without building a PluginVersion
     * from it.
     */
    public void setVersion(String version) {
        this.version = version;
    }

    public void setMinApiVersion(String minApiVersion) {
        this.minApiVersion = minApiVersion;
    }

    public void setMaxApiVersionExclusive(String maxApiVersionExclusive) {
        this.maxApiVersionExclusive = maxApiVersionExclusive;
    }

    /**
     * Like setVersion(PluginVersion), keeps only the text form; a null argument throws
     * NullPointerException.
     */
    public void setMinApiVersion(PluginApiVersion minApiVersion) {
        this.minApiVersion = minApiVersion.toString();
    }

    public PluginApiVersion getMaxApiVersionExclusive() {
        return new PluginApiVersion(maxApiVersionExclusive);
    }

    public void setMaxApiVersionExclusive(PluginApiVersion maxApiVersionExclusive) {
        this.maxApiVersionExclusive = maxApiVersionExclusive.toString();
    }

    /**
     * Returns the stored array itself, not a copy; the column is a LOB marked for lazy fetching,
     * so the first access may load it.
     */
    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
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

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    /**
     * Returns the live set held by this entity; it is consulted only by isActiveForUser, and only
     * when userRestricted is true.
     */
    public Set<UserEntity> getUsers() {
        return users;
    }

    public void setUsers(Set<UserEntity> users) {
        this.users = users;
    }

    public Set<RepositoryEntity> getRepositories() {
        return repositories;
    }

    public void setRepositories(Set<RepositoryEntity> repositories) {
        this.repositories = repositories;
    }


    public String getTargetVersion() {
        return targetVersion;
    }

    
    public void setTargetVersion(String targetVersion) {
        this.targetVersion = targetVersion;
    }

    public boolean isClientCompatible() {
        return clientCompatible;
    }

    public void setClientCompatible(boolean clientCompatible) {
        this.clientCompatible = clientCompatible;
    }

    public boolean isServerCompatible() {
        return serverCompatible;
    }

    public void setServerCompatible(boolean serverCompatible) {
        this.serverCompatible = serverCompatible;
    }

    /**
     * Equality uses only id, so two unsaved instances that both hold the initial 0L compare equal
     * and share a hash code.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        InstalledPluginEntity that = (InstalledPluginEntity) o;
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    /**
     * Unrestricted plugins are active for any repoId, including null. Restricted ones need a
     * non-null repoId equal to the id of some entry in repositories; e.g. with repositories of ids
     * 3 and 7, repoId 7 gives true, while 5 or null gives false.
     */
    public boolean isActiveForRepo(Long repoId) {
        if (isRepoRestricted()) {
            return repoId != null && getRepositories().stream().anyMatch(r -> Objects.equals(r.getId(), repoId));
        } else {
            return true;
        }
    }

    /**
     * Same rule as isActiveForRepo, matching userId against each UserEntity's getUserId() string;
     * with the flag on and an empty users set, no user is allowed.
     */
    public boolean isActiveForUser(String userId) {
        if (isUserRestricted()) {
            return userId != null && getUsers().stream().anyMatch(u -> userId.equals(u.getUserId()));
        } else {
            return true;
        }
    }

}
