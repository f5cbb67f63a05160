package se.pelrabex.mt.backend.dto.live;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * An object (symbol) as the live view lists it, with the web id of the model that owns it.
 */
public class MtbLiveObjectDto {

  private long id;
  private UUID uuid;
  private String webId;
  private Map<MtbLiveLocaleDto, String> titles = new HashMap<>();
  private String prefix;
  private String type;
  private String variant;
  /**
   * Web id of the owning model, or of any model in the context that shows the object.
   */
  private String owningModelRef;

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

  public String getWebId() {
    return webId;
  }

  public void setWebId(String webId) {
    this.webId = webId;
  }

  public Map<MtbLiveLocaleDto, String> getTitles() {
    return titles;
  }

  public void setTitles(Map<MtbLiveLocaleDto, String> titles) {
    this.titles = titles;
  }

  public String getPrefix() {
    return prefix;
  }

  public void setPrefix(String prefix) {
    this.prefix = prefix;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getVariant() {
    return variant;
  }

  public void setVariant(String variant) {
    this.variant = variant;
  }

  public String getOwningModelRef() {
    return owningModelRef;
  }

  public void setOwningModelRef(String owningModelRef) {
    this.owningModelRef = owningModelRef;
  }
}
