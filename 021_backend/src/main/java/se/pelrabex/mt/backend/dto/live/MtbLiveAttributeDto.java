/*
 * Holds one attribute in the live data as a mutable Jackson bean: per-locale titles, contents and
 * content ids, plus a data type string, with a JSON type name that picks the concrete class.
 */
package se.pelrabex.mt.backend.dto.live;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Map;

/**
 * Jackson writes and reads the type name in a JSON property called "type"; the name
 * "objectAttribute" maps to MtbLiveObjectAttributeDto, so any further subtype needs its own entry
 * in this list.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({
    @JsonSubTypes.Type(value = MtbLiveObjectAttributeDto.class, name = "objectAttribute"),
})
public class MtbLiveAttributeDto {

  private Map<MtbLiveLocaleDto, String> titles;
  private Map<MtbLiveLocaleDto, String> contents;
  private Map<MtbLiveLocaleDto, String> contentIds;
  private String dataType;

  public Map<MtbLiveLocaleDto, String> getTitles() {
    return titles;
  }
  public void setTitles(Map<MtbLiveLocaleDto, String> titles) {
    this.titles = titles;
  }
  public Map<MtbLiveLocaleDto, String> getContents() {
    return contents;
  }
  public void setContents(Map<MtbLiveLocaleDto, String> contents) {
    this.contents = contents;
  }
  public Map<MtbLiveLocaleDto, String> getContentIds() {
    return contentIds;
  }
  public void setContentIds(Map<MtbLiveLocaleDto, String> contentIds) {
    this.contentIds = contentIds;
  }
  public String getDataType() {
    return dataType;
  }
  public void setDataType(String dataType) {
    this.dataType = dataType;
  }
}
