/*
 * Mutable bean that pairs an attribute type's numeric id and UUID with its data type. The id
 * defaults to 0, and the other fields default to null.
 */
package se.pelrabex.mt.backend.dto.live;

import java.util.UUID;

/**
 * An attribute (description) type of the repository.
 */
public class MtbLiveAttributeTypeDto {

  private long id;
  private UUID uuid;
  /**
   * The data type is a plain string, so nothing here checks its value.
   */
  private String dataType;

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  public UUID getUuid() {
    return uuid;
  }

  public void setUuid(UUID uuid) {
    this.uuid = uuid;
  }

  public String getDataType() {
    return dataType;
  }

  public void setDataType(String dataType) {
    this.dataType = dataType;
  }
}
