package se.pelrabex.mt.backend.dto.plugins;

import java.util.List;

/**
 * A request to install a version of a plug-in from the plug-in repository, for all users and
 * repositories or only the given ones.
 */
public class MtbInstallPluginDto {

    private String pluginId;
    private String version;
    private Boolean autoUpgrade;
    private List<Long> repositories;
    /**
     * User ids.
     */
    private List<String> users;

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
