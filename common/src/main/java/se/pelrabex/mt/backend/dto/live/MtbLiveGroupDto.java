package se.pelrabex.mt.backend.dto.live;

import java.util.UUID;

/**
 * A user group that live access can be limited to.
 */
public class MtbLiveGroupDto {

  private UUID uuid;
  private String name;

  public MtbLiveGroupDto(UUID uuid, String name) {
    this.uuid = uuid;
    this.name = name;
  }

  public UUID getUuid() {
    return uuid;
  }

  public String getName() {
    return name;
  }
}
