/*
 * Mutable request bean with the version, auto-upgrade and scope fields of MtbInstallPluginDto, but
 * no plug-in id. Every field is null until set.
 */
package se.pelrabex.mt.backend.dto.plugins;

import java.util.List;

/**
 * A request to change the version, upgrade policy or scope of an installed plug-in.
 */
public class MtbUpdatePluginDto {

    private String version;
    /**
     * The boxed Boolean lets null stand apart from false.
     */
    private Boolean autoUpgrade;
    /**
     * Unlike the live DTOs, the repositories and users lists have no empty default, so a request
     * that never sets them leaves both null.
     */
    private List<Long> repositories;
    /**
     * User ids.
     */
    private List<String> users;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Boolean isAutoUpgrade() {
        return autoUpgrade;
    }

    public void setAutoUpgrade(Boolean autoUpgrade) {
        this.autoUpgrade = autoUpgrade;
    }

    public List<Long> getRepositories() {
        return repositories;
    }

    public void setRepositories(List<Long> repositories) {
        this.repositories = repositories;
    }

    public List<String> getUsers() {
        return users;
    }

    public void setUsers(List<String> users) {
        this.users = users;
    }
}
