/*
 * Holds one info property: per-locale titles and definitions, both starting as empty maps rather
 * than null, and a primary key flag that defaults to false.
 */
package se.pelrabex.mt.backend.dto.live;

import java.util.HashMap;
import java.util.Map;

public class MtbLiveInfoPropertyDto {

  /**
   * Getters return these map instances themselves, so entries added through them change this
   * object.
   */
  private Map<MtbLiveLocaleDto, String> titles = new HashMap<>();
  private Map<MtbLiveLocaleDto, String> definitions = new HashMap<>();
  private boolean primaryKey;

  public Map<MtbLiveLocaleDto, String> getTitles() {
    return titles;
  }

  public void setTitles(Map<MtbLiveLocaleDto, String> titles) {
    this.titles = titles;
  }

  public Map<MtbLiveLocaleDto, String> getDefinitions() {
    return definitions;
  }

  public void setDefinitions(Map<MtbLiveLocaleDto, String> definitions) {
    this.definitions = definitions;
  }

  public boolean isPrimaryKey() {
    return primaryKey;
  }

  public void setPrimaryKey(boolean primaryKey) {
    this.primaryKey = primaryKey;
  }
}
