/*
 * Carries one piece of field content for JSON: a type string, localized text, a table, an icon and
 * two window flags. It also carries a localized title and url, plus a part under the key
 * "dom-manipulator". Each localized value is a map keyed by MtbLiveLocaleDto. The class checks no
 * field against type, so any combination may be set.
 */
package se.pelrabex.mt.backend.dto.live.extensions;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import se.pelrabex.mt.backend.dto.live.MtbLiveLocaleDto;

/**
 * NON_NULL omits unset object fields. The two primitive booleans are never null, so they always
 * appear, as false when unset.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MtbLiveFieldContentDto {
  private String type;
  private Map<MtbLiveLocaleDto, String> text;
  private MtbLiveFieldTableDto table;
  private String icon;

  /**
   * Primitive booleans default to false. Absent input therefore cannot be told apart from an
   * explicit false.
   */
  private boolean newWindow;
  private boolean openInTop;
  private Map<MtbLiveLocaleDto, String> title;
  private Map<MtbLiveLocaleDto, String> url;

  /**
   * JSON uses the hyphenated key "dom-manipulator" here. Renaming the Java field does not change
   * that key.
   */
  @JsonProperty("dom-manipulator")
  private MtbLiveFieldDomDto domManipulator;

  public String getType() {
    return type;
  }
  public void setType(String type) {
    this.type = type;
  }
  public Map<MtbLiveLocaleDto, String> getText() {
    return text;
  }
  public void setText(Map<MtbLiveLocaleDto, String> text) {
    this.text = text;
  }
  public MtbLiveFieldTableDto getTable() {
    return table;
  }
  public void setTable(MtbLiveFieldTableDto table) {
    this.table = table;
  }
  public String getIcon() {
    return icon;
  }
  public void setIcon(String icon) {
    this.icon = icon;
  }
  public boolean isNewWindow() {
    return newWindow;
  }
  public void setNewWindow(boolean newWindow) {
    this.newWindow = newWindow;
  }
  public boolean isOpenInTop() {
    return openInTop;
  }
  public void setOpenInTop(boolean openInTop) {
    this.openInTop = openInTop;
  }
  public Map<MtbLiveLocaleDto, String> getTitle() {
    return title;
  }
  public void setTitle(Map<MtbLiveLocaleDto, String> title) {
    this.title = title;
  }
  public Map<MtbLiveLocaleDto, String> getUrl() {
    return url;
  }
  public void setUrl(Map<MtbLiveLocaleDto, String> url) {
    this.url = url;
  }
  public MtbLiveFieldDomDto getDomManipulator() {
    return domManipulator;
  }
  public void setDomManipulator(MtbLiveFieldDomDto domManipulator) {
    this.domManipulator = domManipulator;
  }
}
