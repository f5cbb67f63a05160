/*
 * Holds the properties of an installed plugin for exchange as JSON, with most of them wrapped in
 * InputField so that a property left out of an incoming document can be told apart from one that
 * was sent. Each wrapped field starts as InputField.notProvided(). Jackson calls a setter only for
 * properties present in the JSON, so absent ones keep that starting value, and present ones are
 * read through InputFieldDeserializer. The version, minApiVersion and maxApiVersionExclusive
 * properties are plain objects instead, and only version records its presence, in a separate flag.
 * Serialization leaves out null properties and needs a filter registered under the id
 * inputFieldFilter.
 */
package se.pelrabex.mt.backend.dto;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Set;

import se.pelrabex.mt.backend.dto.input.InputField;
import se.pelrabex.mt.backend.dto.input.InputFieldDeserializer;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonFilter("inputFieldFilter")
public class MtbInstalledPluginDto {
    private InputField<String> id = InputField.notProvided();

    /**
     * Not wrapped in InputField, so a null here can mean either omitted or sent as null;
     * setVersion also sets versionProvided to tell these apart.
     */
    private MtbPluginVersionDto version;

    private MtbPluginApiVersionDto minApiVersion;

    /**
     * Nothing in this class ties this value to minApiVersion or checks their order.
     */
    private MtbPluginApiVersionDto maxApiVersionExclusive;

    private InputField<byte[]> data = InputField.notProvided();

    private InputField<Boolean> autoUpgrade = InputField.notProvided();

    private InputField<Boolean> repoRestricted = InputField.notProvided();

    private InputField<Boolean> userRestricted = InputField.notProvided();

    private InputField<String> logo = InputField.notProvided();

    private InputField<String> targetVersion = InputField.notProvided();

    /**
     * The usernames of the users having installed the plugin.
     */
    private InputField<Set<String>> installedUsers = InputField.notProvided();

    /**
     * The UUIDs of the repositories where the plugin
     * is enabled / installed.
     */
    private InputField<Set<String>> repositories = InputField.notProvided();

    /**
     * Indicates whether the client-side plugin can be enabled for
     * the current client version.
     */
    private InputField<Boolean> clientCompatible = InputField.notProvided();

    /**
     * Indicates whether the server-side plugin can be enabled for
     * the current server version.
     */
    private InputField<Boolean> serverCompatible = InputField.notProvided();

    /**
     * Stays false until setVersion runs, even when it is called with null, so it separates an
     * omitted version from an explicit null one.
     */
    private boolean versionProvided = false;

    public InputField<String> getId() {
        return id;
    }

    /**
     * Jackson hands this setter's JSON value to InputFieldDeserializer to build the wrapper; the
     * same annotation on every InputField setter below does the same for its property.
     */
    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setId(InputField<String> id) {
        this.id = id;
    }

    public MtbPluginVersionDto getVersion() {
        return version;
    }

    @JsonSetter
    public void setVersion(MtbPluginVersionDto version) {
        this.version = version;
        versionProvided = true;
    }

    @JsonIgnore
    public boolean isVersionProvided() { return versionProvided; }

    public MtbPluginApiVersionDto getMinApiVersion() {
        return minApiVersion;
    }

    public void setMinApiVersion(MtbPluginApiVersionDto minApiVersion) {
        this.minApiVersion = minApiVersion;
    }

    public MtbPluginApiVersionDto getMaxApiVersionExclusive() {
        return maxApiVersionExclusive;
    }

    public void setMaxApiVersionExclusive(MtbPluginApiVersionDto maxApiVersionExclusive) {
        this.maxApiVersionExclusive = maxApiVersionExclusive;
    }

    public InputField<byte[]> getData() {
        return data;
    }

    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setData(InputField<byte[]> data) {
        this.data = data;
    }

    public InputField<Boolean> getAutoUpgrade() {
        return autoUpgrade;
    }

    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setAutoUpgrade(InputField<Boolean> autoUpgrade) {
        this.autoUpgrade = autoUpgrade;
    }

    public InputField<Boolean> getRepoRestricted() {
        return repoRestricted;
    }

    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setRepoRestricted(InputField<Boolean> repoRestricted) {
        this.repoRestricted = repoRestricted;
    }

    public InputField<Boolean> getUserRestricted() {
        return userRestricted;
    }

    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setUserRestricted(InputField<Boolean> userRestricted) {
        this.userRestricted = userRestricted;
    }

    public InputField<String> getLogo() {
        return logo;
    }

    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setLogo(InputField<String> logo) {
        this.logo = logo;
    }

    public InputField<String> getTargetVersion() {
        return targetVersion;
    }

    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setTargetVersion(InputField<String> targetVersion) {
        this.targetVersion = targetVersion;
    }

    public InputField<Set<String>> getInstalledUsers() {
        return installedUsers;
    }

    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setInstalledUsers(InputField<Set<String>> installedUsers) {
        this.installedUsers = installedUsers;
    }

    public InputField<Set<String>> getRepositories() {
        return repositories;
    }

    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setRepositories(InputField<Set<String>> repositories) {
        this.repositories = repositories;
    }

    public InputField<Boolean> getClientCompatible() {
        return clientCompatible;
    }

    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setClientCompatible(InputField<Boolean> clientCompatible) {
        this.clientCompatible = clientCompatible;
    }

    public InputField<Boolean> getServerCompatible() {
        return serverCompatible;
    }

    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setServerCompatible(InputField<Boolean> serverCompatible) {
        this.serverCompatible = serverCompatible;
    }
}
