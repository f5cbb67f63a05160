package se.pelrabex.mt.backend.dto.live.cache;

import java.util.UUID;

/**
 * A model of the model context, for the live view cache.
 */
public class MtbLiveCachedModelDto {

  private long id;
  private UUID uuid;
  private String webId;

  public MtbLiveCachedModelDto(long id, UUID uuid, String webId) {
    this.id = id;
    this.uuid = uuid;
    this.webId = webId;
  }

  public long getId() {
    return id;
  }

  public UUID getUuid() {
    return uuid;
  }

  public String getWebId() {
    return webId;
  }
}
