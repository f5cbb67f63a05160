/*
 * Maps a row of installed_plugin to an installed plugin. A row holds its identifier, its version
 * and supported API range, a lazily loaded binary payload and a set of flags, plus two join tables
 * that link it to users and repositories. The version fields are kept as strings in their columns
 * and turned into PluginVersion or PluginApiVersion objects at the getters and setters.
 * isActiveForRepo and isActiveForUser read the two sets only when the matching restriction flag is
 * on. Equality and hash code rest on the id alone.
 */
package se.pelrabex.mt.web.beans.entities;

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

import se.pelrabex.mt.web.beans.pojos.PluginApiVersion;
import se.pelrabex.mt.web.beans.pojos.PluginVersion;

/**
 * Install plugin records.
 *
 */
@Entity
@Table(name = "installed_plugin")
public class InstalledPluginEntity  implements Serializable{
    
    /**
     * Ids come from the INSTALLED_PLUGIN row of the shared id_gen table, so each entity type shown
     * here draws from its own counter in the same table.
     */
    @Id
    @Column(name = "id")
    @TableGenerator(name = "InstalledPlugin", 
                    table = "id_gen", pkColumnName = "table_id",
                    valueColumnName = "id", pkColumnValue = "INSTALLED_PLUGIN",
                    initialValue = 0)
    @GeneratedValue(generator = "InstalledPlugin")
    private long id = 0;    
        
    @Column(name = "plugin_id")
    private String pluginId;
    
    @Column(name = "version")
    private String version;
    
    @Column(name = "min_api_version")
    private String minApiVersion;
    
    @Column(name = "max_api_version_exclusive")
    private String maxApiVersionExclusive;
    
    /**
     * Marked lazy so queries that list plugins need not read the payload, though JPA treats lazy
     * loading of a basic field only as a hint to the provider.
     */
    @Lob
    @Basic(fetch = FetchType.LAZY)
    @Column(name = "data")
    private byte[] data = null;
    
    @Column(name = "auto_upgrade")
    private boolean autoUpgrade;
    
    @Column(name = "repo_restricted")
    private boolean repoRestricted;
    
    @Column(name = "user_restricted")
    private boolean userRestricted;
    
    @Column(name = "logo")
    private String logo;
    
    @Column(name = "target_version")
    private String targetVersion;
    
    /**
     * A new record is client-compatible and not server-compatible until the setters say otherwise.
     */
    @Column(name = "client_compatible")
    private boolean clientCompatible = true;
    
    @Column(name = "server_compatible")
    private boolean serverCompatible = false;
    
    /**
     * Read by isActiveForUser only when userRestricted is set; the links are kept in
     * installed_plugin_users, and the repositories set below works the same way through
     * installed_plugin_repos.
     */
    @ManyToMany
    @JoinTable(name = "installed_plugin_users", 
            joinColumns = @JoinColumn(name = "fk_installed_plugin"), inverseJoinColumns = @JoinColumn(name = "fk_user"))
    private Set<UserEntity> users = new HashSet<>();
    
    @ManyToMany
    @JoinTable(name = "installed_plugin_repos", 
            joinColumns = @JoinColumn(name = "fk_installed_plugin"), inverseJoinColumns = @JoinColumn(name = "fk_repository"))
    private Set<RepositoryEntity> repositories = new HashSet<>();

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

    /**
     * Builds a new PluginVersion from the stored string on every call, so changing the returned
     * object does not change the entity; use the setter instead.
     */
    public PluginVersion getVersion() {
        return new PluginVersion(version);
    }

    /**
     * Stores the toString form, so a null argument throws NullPointerException here; the two API
     * version setters below behave the same way.
     */
    public void setVersion(PluginVersion version) {
        this.version = version.toString();
    }

    public PluginApiVersion getMinApiVersion() {
        return new PluginApiVersion(minApiVersion);
    }

    public void setMinApiVersion(PluginApiVersion minApiVersion) {
        this.minApiVersion = minApiVersion.toString();
    }

    public PluginApiVersion getMaxApiVersionExclusive() {
        return new PluginApiVersion(maxApiVersionExclusive);
    }

    public void setMaxApiVersionExclusive(PluginApiVersion maxApiVersionExclusive) {
        this.maxApiVersionExclusive = maxApiVersionExclusive.toString();
    }    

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

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        InstalledPluginEntity that = (InstalledPluginEntity) o;
        // Two instances are equal exactly when their ids match, so equality only tells records
        // apart once the generator has assigned ids.
        return id == that.id;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }
    
    /**
     * With repoRestricted off, any repoId, null included, gives true. With it on, the id must be
     * non-null and match a linked repository: with linked ids 3 and 7, repoId 7 gives true, while
     * 5 or null gives false.
     */
    public boolean isActiveForRepo(Long repoId) {
        if (isRepoRestricted()) {
            return repoId!=null && getRepositories().stream().anyMatch(r->r.getId()==repoId.longValue());
        } else {
            return true;
        }
    }
    
    /**
     * Same rule as isActiveForRepo, applied to users and matched with equals on getUserId; a null
     * userId is rejected only when userRestricted is on.
     */
    public boolean isActiveForUser(String userId) {
        if (isUserRestricted()) {
            return userId!=null && getUsers().stream().anyMatch(u->userId.equals(u.getUserId()));
        } else {
            return true;
        }
    }
    
}
