/*
 * Vertex style settings: an HSB transform, an RGB transform string, a border stroke and a font
 * color. The same type is reused for per-locale overrides and for a swimlane style, so an instance
 * can hold a nested tree of styles. Null fields are left out of the JSON, which keeps output small
 * when only a few settings are present.
 */
package se.pelrabex.mt.backend.dto.live;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class MtbLiveVertexStylesDto {
  private MtbLiveVertexHSBTransform hsbTransform;
  private String rgbTransform;
  private MtbLiveStrokeDto borderStroke;
  private String fontColor;
  /**
   * Each value is a full MtbLiveVertexStylesDto keyed by locale, so an override can hold its own
   * overrides and swimlane style. Unlike the collections in the other DTOs, this map starts as
   * null.
   */
  private Map<MtbLiveLocaleDto, MtbLiveVertexStylesDto> override;
  /**
   * Uses the same type as the enclosing class. If it is null, the NON_NULL setting leaves it out
   * of the JSON.
   */
  private MtbLiveVertexStylesDto swimlaneStyle;

  public MtbLiveVertexStylesDto() {}

  /**
   * Stores all six references as given, with no copy of the override map and no checks. Any
   * argument may be null.
   */
  public MtbLiveVertexStylesDto(MtbLiveVertexHSBTransform hsbTransform, String rgbTransform, MtbLiveStrokeDto borderStroke, String fontColor,
                                Map<MtbLiveLocaleDto, MtbLiveVertexStylesDto> override, MtbLiveVertexStylesDto swimlaneStyle) {
    this.hsbTransform = hsbTransform;
    this.rgbTransform = rgbTransform;
    this.borderStroke = borderStroke;
    this.fontColor = fontColor;
    this.override = override;
    this.swimlaneStyle = swimlaneStyle;
  }

  public MtbLiveVertexHSBTransform getHsbTransform() {
    return hsbTransform;
  }

  public void setHsbTransform(MtbLiveVertexHSBTransform hsbTransform) {
    this.hsbTransform = hsbTransform;
  }

  public String getRgbTransform() {
    return rgbTransform;
  }

  public void setRgbTransform(String rgbTransform) {
    this.rgbTransform = rgbTransform;
  }

  public MtbLiveStrokeDto getBorderStroke() {
    return borderStroke;
  }

  public void setBorderStroke(MtbLiveStrokeDto borderStroke) {
    this.borderStroke = borderStroke;
  }

  public String getFontColor() {
    return fontColor;
  }

  public void setFontColor(String fontColor) {
    this.fontColor = fontColor;
  }

  public Map<MtbLiveLocaleDto, MtbLiveVertexStylesDto> getOverride() {
    return override;
  }

  public void setOverride(Map<MtbLiveLocaleDto, MtbLiveVertexStylesDto> override) {
    this.override = override;
  }

  public MtbLiveVertexStylesDto getSwimlaneStyle() {
    return swimlaneStyle;
  }

  public void setSwimlaneStyle(MtbLiveVertexStylesDto swimlaneStyle) {
    this.swimlaneStyle = swimlaneStyle;
  }

}
