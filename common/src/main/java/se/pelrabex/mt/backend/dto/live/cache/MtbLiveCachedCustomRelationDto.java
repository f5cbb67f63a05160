package se.pelrabex.mt.backend.dto.live.cache;

import java.util.UUID;

/**
 * A custom relation of the repository, for the live view cache.
 */
public class MtbLiveCachedCustomRelationDto {

  private long id;
  private UUID uuid;

  public MtbLiveCachedCustomRelationDto(long id, UUID uuid) {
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
