/*
 * Mutable bean for one model in a listing: numeric id, UUID, web id, titles per locale, prefix,
 * type, and the UUIDs of its breakdowns. It carries none of the diagram contents that
 * MtbLiveFullModelDto holds.
 */
package se.pelrabex.mt.backend.dto.live;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A model as the live view lists it: ids, titles per locale and the UUIDs of the models it breaks
 * down to in the model context.
 */
public class MtbLiveModelDto {

  private long id;
  private UUID uuid;
  private String webId;
  /**
   * The titles map and the breakdowns list start empty, so callers can fill them in place through
   * the getters.
   */
  private Map<MtbLiveLocaleDto, String> titles = new HashMap<>();
  private String prefix;
  private String type;
  /**
   * Breakdowns are stored as UUIDs, while MtbLiveEdgeBreakdownDto lists target models by web id.
   * Matching the two needs a UUID-to-web-id mapping, such as the id, uuid and webId triple that
   * MtbLiveCachedModelDto carries.
   */
  private List<UUID> breakdowns = new ArrayList<>();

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

  public List<UUID> getBreakdowns() {
    return breakdowns;
  }

  public void setBreakdowns(List<UUID> breakdowns) {
    this.breakdowns = breakdowns;
  }
}
