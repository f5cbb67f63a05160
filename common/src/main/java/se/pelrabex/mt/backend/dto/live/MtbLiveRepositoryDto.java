package se.pelrabex.mt.backend.dto.live;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.UUID;

/**
 * A repository that can be published live. The workspace fields are only set where the listing
 * shows the default workspace, and null fields are left out of the JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MtbLiveRepositoryDto {

  private Long id;
  private UUID uuid;
  private String name;
  private String lastModified;
  private Long workspaceId;
  private String workspaceTitle;

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public UUID getUuid() {
    return uuid;
  }

  public void setUuid(UUID uuid) {
    this.uuid = uuid;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getLastModified() {
    return lastModified;
  }

  public void setLastModified(String lastModified) {
    this.lastModified = lastModified;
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
}
