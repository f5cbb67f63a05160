/*
 * Describes one live configuration as a mutable Jackson bean: its own id, a title, ids, titles and
 * a UUID for the profile, repository and workspace it points at, plus a context root, a model
 * context id, a model count and access control settings. Null fields are left out of the JSON, and
 * equality and hashing cover every field, so two instances match only when all thirteen values
 * match.
 */
package se.pelrabex.mt.backend.dto.live;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Objects;
import java.util.UUID;

import se.pelrabex.mt.backend.dto.MtbModelContextDto;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class MtbLiveConfigDto {

  public record Id(@JsonValue long value) {
    /**
     * Lets Jackson build an Id from that bare number when reading JSON.
     */
    @JsonCreator
    public static Id of(long v) { return new Id(v); }
  }

  private Id id;

  private String title;
  /**
   * Boxed Long and the other reference types stay null until set, so an unset value is dropped
   * from the JSON instead of being written as 0.
   */
  private Long profile;
  private String profileTitle;
  private Long repositoryId;
  private UUID repositoryUUID;
  private String repositoryTitle;
  private Long workspaceId;
  private String workspaceTitle;
  private String contextRoot;
  private MtbModelContextDto.Id modelContext;
  private Long modelCount;
  private MtbLiveAccessControlDto accessControl;

  public Id getId() {
    return this.id;
  }

  public void setId(Id id) {
    this.id = id;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public Long getProfile() {
    return profile;
  }

  public void setProfile(Long profile) {
    this.profile = profile;
  }

  public String getProfileTitle() {
    return profileTitle;
  }

  public void setProfileTitle(String profileTitle) {
    this.profileTitle = profileTitle;
  }

  public Long getRepositoryId() {
    return repositoryId;
  }

  public void setRepositoryId(Long repositoryId) {
    this.repositoryId = repositoryId;
  }

  public UUID getRepositoryUUID() {
    return repositoryUUID;
  }

  public void setRepositoryUUID(UUID repositoryUUID) {
    this.repositoryUUID = repositoryUUID;
  }

  public String getRepositoryTitle() {
    return repositoryTitle;
  }

  public void setRepositoryTitle(String repositoryTitle) {
    this.repositoryTitle = repositoryTitle;
  }

  public Long getWorkspaceId() {
    return workspaceId;
  }

  public void setWorkspaceId(Long workspaceId) {
    this.workspaceId = workspaceId;
  }

  public String getWorkspaceTitle() {
    return workspaceTitle;
  }

  public void setWorkspaceTitle(String workspaceTitle) {
    this.workspaceTitle = workspaceTitle;
  }

  public String getContextRoot() {
    return contextRoot;
  }

  public void setContextRoot(String contextRoot) {
    this.contextRoot = contextRoot;
  }

  public MtbModelContextDto.Id getModelContext() {
    return modelContext;
  }

  public void setModelContext(MtbModelContextDto.Id modelContext) {
    this.modelContext = modelContext;
  }

  public Long getModelCount() {
    return modelCount;
  }

  public void setModelCount(Long modelCount) {
    this.modelCount = modelCount;
  }

  public MtbLiveAccessControlDto getAccessControl() {
    return accessControl;
  }

  public void setAccessControl(MtbLiveAccessControlDto accessControl) {
    this.accessControl = accessControl;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Comparing exact classes means an instance of a subclass is never equal to a plain
    // MtbLiveConfigDto, even when all field values match.
    if (o == null || getClass() != o.getClass()) return false;
    MtbLiveConfigDto that = (MtbLiveConfigDto) o;
    return Objects.equals(id, that.id) && Objects.equals(title, that.title) && Objects.equals(
        profile, that.profile) && Objects.equals(profileTitle, that.profileTitle)
        && Objects.equals(repositoryId, that.repositoryId) && Objects.equals(repositoryUUID,
        that.repositoryUUID) && Objects.equals(repositoryTitle, that.repositoryTitle)
        && Objects.equals(workspaceId, that.workspaceId) && Objects.equals(workspaceTitle,
        that.workspaceTitle) && Objects.equals(contextRoot, that.contextRoot) && Objects.equals(
        modelContext, that.modelContext) && Objects.equals(modelCount, that.modelCount)
        && Objects.equals(accessControl, that.accessControl);
  }

  @Override
  public int hashCode() {
    // Hashes the same fields that equals compares, keeping the two consistent; since every field
    // has a setter, changing one after the object is placed in a hash-based set or map stops it
    // being found there.
    return Objects.hash(id, title, profile, profileTitle, repositoryId, repositoryUUID,
        repositoryTitle, workspaceId, workspaceTitle, contextRoot, modelContext, modelCount,
        accessControl);
  }
}
