package se.pelrabex.mt.backend.dto.live;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Who may see a live publication: the access type (a LiveAccessControlType name) and the data it
 * needs, such as comma-separated IP ranges.
 */
public class MtbLiveAccessControlDto {

  /**
   * The id is written as a bare number and read back from it.
   */
  public record Id(@JsonValue long value) {
    @JsonCreator
    public static Id of(long v) {
      return new Id(v);
    }
  }

  private Id id;
  private String accessType;
  private String accessData;

  public Id getId() {
    return id;
  }

  public void setId(Id id) {
    this.id = id;
  }

  public String getAccessType() {
    return accessType;
  }

  public void setAccessType(String accessType) {
    this.accessType = accessType;
  }

  public String getAccessData() {
    return accessData;
  }

  public void setAccessData(String accessData) {
    this.accessData = accessData;
  }
}
