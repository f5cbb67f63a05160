package se.pelrabex.mt.backend.dto.live;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A publish profile for live publication. The profile data is only sent for a single profile, and
 * null fields are left out of the JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MtbLivePublishProfileDto {

  private Long id;
  private String title;
  private String description;
  private byte[] profileData;

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public byte[] getProfileData() {
    return profileData;
  }

  public void setProfileData(byte[] profileData) {
    this.profileData = profileData;
  }
}
