/*
 * Carries one live configuration as a mutable bean for Jackson to read and write through its
 * getters and setters. It pairs title strings with Long ids for the profile, repository and
 * workspace. It also holds a context root, a model count, an API key and a list of access
 * controls. No method validates a value or keeps one field consistent with another; each accessor
 * only reads or replaces its own field.
 */
package se.pelrabex.mt.dtos.live;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

/**
 * Jackson leaves out every property whose value is null, so unset ids and titles are absent from
 * the JSON rather than written as null. The access control list is the exception while it keeps
 * its non-null default.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class SRVLiveConfigurationDto {

    private Long id;
    private String title;

    private Long profile;
    private String profileTitle;
    private Long repositoryId;
    /**
     * The repository is carried three ways, as a Long id, a UUID string and a title, and nothing
     * here checks that the three agree.
     */
    private String repositoryUUID;
    private String repositoryTitle;

    private Long workspaceId;
    private String workspaceTitle;

    private String contextRoot;
    private Long modelContext;

    /**
     * Boxed Long, so an unset count stays null and is omitted from the JSON rather than sent as 0.
     */
    private Long modelCount;

    /**
     * Only null is dropped on serialization, so a set key is written out like any other property.
     */
    private String apiKey;

    /**
     * Starts as an empty mutable list, so callers can add entries at once and the JSON shows an
     * empty array. Passing null to the setter removes the property from the output.
     */
    private List<SRVLiveAccessControlDto> accessControls = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public Long getProfile() {
        return profile;
    }

    public void setProfile(final Long profile) {
        this.profile = profile;
    }

    public String getProfileTitle() {
        return profileTitle;
    }

    public void setProfileTitle(final String profileTitle) {
        this.profileTitle = profileTitle;
    }

    public Long getRepositoryId() {
        return repositoryId;
    }

    public void setRepositoryId(final Long repositoryId) {
        this.repositoryId = repositoryId;
    }

    public String getRepositoryUUID() {
        return repositoryUUID;
    }

    public void setRepositoryUUID(String repositoryUUID) {
        this.repositoryUUID = repositoryUUID;
    }

    public String getRepositoryTitle() {
        return repositoryTitle;
    }

    public void setRepositoryTitle(final String repositoryTitle) {
        this.repositoryTitle = repositoryTitle;
    }

    public Long getWorkspaceId() {
        return workspaceId;
    }

    public void setWorkspaceId(final Long workspaceId) {
        this.workspaceId = workspaceId;
    }

    public String getWorkspaceTitle() {
        return workspaceTitle;
    }

    public void setWorkspaceTitle(final String workspaceTitle) {
        this.workspaceTitle = workspaceTitle;
    }

    public String getContextRoot() {
        return contextRoot;
    }

    public void setContextRoot(final String contextRoot) {
        this.contextRoot = contextRoot;
    }

    public Long getModelContext() {
        return modelContext;
    }

    public void setModelContext(final Long modelContext) {
        this.modelContext = modelContext;
    }

    public Long getModelCount() {
        return modelCount;
    }

    public void setModelCount(Long modelCount) {
        this.modelCount = modelCount;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(final String apiKey) {
        this.apiKey = apiKey;
    }

    public List<SRVLiveAccessControlDto> getAccessControls() {
        return accessControls;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show through
     * getAccessControls.
     */
    public void setAccessControls(final List<SRVLiveAccessControlDto> accessControls) {
        this.accessControls = accessControls;
    }
}
