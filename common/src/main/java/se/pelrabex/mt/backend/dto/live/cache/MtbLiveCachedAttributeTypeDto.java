package se.pelrabex.mt.backend.dto.live.cache;

import java.util.UUID;

/**
 * An attribute type of the repository, for the live view cache.
 */
public class MtbLiveCachedAttributeTypeDto {

  private long id;
  private UUID uuid;

  public MtbLiveCachedAttributeTypeDto(long id, UUID uuid) {
    this.id = id;
    this.uuid = uuid;
  }

  public long getId() {
    return id;
  }

  public UUID getUuid() {
    return uuid;
  }
}
