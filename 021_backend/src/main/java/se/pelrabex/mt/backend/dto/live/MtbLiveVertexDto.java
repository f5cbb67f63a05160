/*
 * The drawing data for one vertex in a live diagram: the long ids id, oid and lid, bounds, z,
 * swimlane settings, styles, decorations and decorators, an image URL, per-locale titles and label
 * bounds, font data and three label flags. It is a plain bean, and its list and map fields start
 * empty.
 */
package se.pelrabex.mt.backend.dto.live;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MtbLiveVertexDto {
  private long id;
  private long oid;
  private long lid;
  private MtbLiveBoundsDto bounds;
  /**
   * A long, alongside bounds, and its value is simply stored and returned.
   */
  private long z;
  private MtbLiveSwimlaneSettingsDto swimlaneSettings;
  /**
   * Exposed through getStyles and setStyles, so the bean property name is "styles", not
   * "vertexStyles".
   */
  private MtbLiveVertexStylesDto vertexStyles;
  /**
   * This list is separate from decorators below and holds a different element type,
   * MtbLiveVertexDecorationDto.
   */
  private List<MtbLiveVertexDecorationDto> decorations = new ArrayList<>();

  private String imageURL;
  private List<MtbLiveVertexDecoratorDto> decorators = new ArrayList<>();

  /**
   * This map and labelBounds are both keyed by MtbLiveLocaleDto, and they start empty. Nothing
   * here makes their key sets match.
   */
  private Map<MtbLiveLocaleDto, String> titlesWithLineBreaks = new HashMap<>();

  private Map<MtbLiveLocaleDto, MtbLiveBoundsDto> labelBounds = new HashMap<>();

  private MtbLiveFontPropertiesDto font;

  /**
   * These three boolean fields carry an "is" prefix, but their accessors follow the bean pattern
   * isShowLabel and setShowLabel. So the property names are showLabel, centerLabel and
   * manualLabelColor. All three default to false.
   */
  private boolean isShowLabel;
  private boolean isCenterLabel;
  private boolean isManualLabelColor;

  public Map<MtbLiveLocaleDto, MtbLiveBoundsDto> getLabelBounds() {
    return labelBounds;
  }

  /**
   * Replaces the map reference. Passing null makes the getter return null instead of an empty map.
   */
  public void setLabelBounds(Map<MtbLiveLocaleDto, MtbLiveBoundsDto> labelBounds) {
    this.labelBounds = labelBounds;
  }

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  public MtbLiveFontPropertiesDto getFont() {
    return font;
  }

  public void setFont(MtbLiveFontPropertiesDto font) {
    this.font = font;
  }

  public MtbLiveBoundsDto getBounds() {
    return bounds;
  }

  public void setBounds(MtbLiveBoundsDto bounds) {
    this.bounds = bounds;
  }

  public String getImageURL() {
    return imageURL;
  }

  public void setImageURL(String imageURL) {
    this.imageURL = imageURL;
  }

  public List<MtbLiveVertexDecoratorDto> getDecorators() {
    return decorators;
  }

  public void setDecorators(List<MtbLiveVertexDecoratorDto> decorators) {
    this.decorators = decorators;
  }

  public long getOid() {
    return oid;
  }

  public void setOid(long oid) {
    this.oid = oid;
  }

  public long getLid() {
    return lid;
  }

  public void setLid(long lid) {
    this.lid = lid;
  }

  public long getZ() {
    return z;
  }

  public void setZ(long z) {
    this.z = z;
  }

  public boolean isCenterLabel() {
    return isCenterLabel;
  }

  public void setCenterLabel(boolean centerLabel) {
    isCenterLabel = centerLabel;
  }

  public boolean isManualLabelColor() {
    return isManualLabelColor;
  }

  public void setManualLabelColor(boolean manualLabelColor) {
    isManualLabelColor = manualLabelColor;
  }

  public boolean isShowLabel() {
    return isShowLabel;
  }

  public void setShowLabel(boolean showLabel) {
    isShowLabel = showLabel;
  }

  public MtbLiveSwimlaneSettingsDto getSwimlaneSettings() {
    return swimlaneSettings;
  }

  public void setSwimlaneSettings(MtbLiveSwimlaneSettingsDto swimlaneSettings) {
    this.swimlaneSettings = swimlaneSettings;
  }

  public MtbLiveVertexStylesDto getStyles() {
    return vertexStyles;
  }

  public void setStyles(MtbLiveVertexStylesDto vertexStyles) {
    this.vertexStyles = vertexStyles;
  }

  public List<MtbLiveVertexDecorationDto> getDecorations() {
    return decorations;
  }

  public void setDecorations(List<MtbLiveVertexDecorationDto> decorations) {
    this.decorations = decorations;
  }

  public Map<MtbLiveLocaleDto, String> getTitlesWithLineBreaks() {
    return titlesWithLineBreaks;
  }

  public void setTitlesWithLineBreaks(
      Map<MtbLiveLocaleDto, String> titlesWithLineBreaks) {
    this.titlesWithLineBreaks = titlesWithLineBreaks;
  }

}
