/*
 * Extends MtbLiveAttributeDto with a reference to an object, given both as a UUID and as a numeric
 * id, plus a model reference string and an icon name.
 */
package se.pelrabex.mt.backend.dto.live;

import java.util.UUID;

public class MtbLiveObjectAttributeDto extends MtbLiveAttributeDto {
  private UUID objectUuid;
  /**
   * A primitive long, so it reads as 0 when unset, while objectUuid reads as null.
   */
  private long objectId;
  private String modelRef;
  private String icon;

  public UUID getObjectUuid() {
    return objectUuid;
  }

  public void setObjectUuid(UUID objectUuid) {
    this.objectUuid = objectUuid;
  }

  public long getObjectId() {
    return objectId;
  }

  public void setObjectId(long objectId) {
    this.objectId = objectId;
  }

  public String getModelRef() {
    return modelRef;
  }

  public void setModelRef(String modelRef) {
    this.modelRef = modelRef;
  }

  public String getIcon() {
    return icon;
  }

  public void setIcon(String icon) {
    this.icon = icon;
  }

}
