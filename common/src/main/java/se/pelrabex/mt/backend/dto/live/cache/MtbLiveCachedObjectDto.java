package se.pelrabex.mt.backend.dto.live.cache;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * An object of the model context, for the live view cache: the models it is shown in and the model
 * that owns it.
 */
public class MtbLiveCachedObjectDto {

  private long id;
  private UUID uuid;
  private String webId;
  private List<Long> models = new ArrayList<>();
  private Long owningModel;

  public MtbLiveCachedObjectDto(long id, UUID uuid, String webId) {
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

  public List<Long> getModels() {
    return models;
  }

  public Long getOwningModel() {
    return owningModel;
  }

  public void setOwningModel(Long owningModel) {
    this.owningModel = owningModel;
  }
}
