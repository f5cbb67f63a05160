/*
 * Describes a color scheme as five string-keyed maps. For symbols these hold fill transforms,
 * label colors and border strokes; for relations they hold strokes and label colors. A fill is a
 * ColorTransform record with either a hex color or hue, saturation and brightness values. The
 * record's extra constructors set one form and leave the other null. toHexString turns java.awt
 * colors into the lowercase #rrggbb strings stored in the record.
 */
package se.pelrabex.mt.backend.dto.live.colorscheme;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import se.pelrabex.mt.backend.dto.live.MtbLiveStrokeDto;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class MtbLiveColorSchemeDto {

  /**
   * The record does not enforce that only one form is set. Its canonical constructor accepts a
   * color together with h, s and b values.
   */
  public record ColorTransform(String color, Float h, Float s, Float b) {
    /**
     * Converts through toHexString, so new Color(255, 128, 0) gives "#ff8000". A null Color yields
     * a record whose four components are all null.
     */
    public ColorTransform(Color color) {
      this(MtbLiveColorSchemeDto.toHexString(color), null, null, null);
    }
    /**
     * Builds the hue/saturation/brightness form with color left null. Each of the three Floats may
     * itself be null.
     */
    public ColorTransform(Float h, Float s, Float b) {
      this(null, h, s, b);
    }
  }

  /**
   * The maps start empty, so a default-built scheme serialises empty JSON objects. The all-args
   * constructor stores the caller's maps as given, nulls included, and NON_NULL then omits the
   * null ones.
   */
  private Map<String, ColorTransform> symbolTransformers = new HashMap<>();
  private Map<String, String> symbolLabelColors = new HashMap<>();
  private Map<String, MtbLiveStrokeDto> symbolBorderStrokes = new HashMap<>();
  private Map<String, MtbLiveStrokeDto> relationStrokes = new HashMap<>();
  private Map<String, String> relationLabelColors = new HashMap<>();

  /**
   * %02x pads each channel to two lowercase hex digits, so Color(0, 10, 255) becomes "#000aff".
   * Alpha is not included.
   */
  public static String toHexString(Color color) {
    return color == null ? null : String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
  }

  public MtbLiveColorSchemeDto() {}

  /**
   * Keeps references to the given maps. Later changes to those maps are visible through this
   * object.
   */
  public MtbLiveColorSchemeDto(
                final Map<String, ColorTransform> symbolTransformers,
                final Map<String, String> symbolLabelColors,
                final Map<String, MtbLiveStrokeDto> symbolBorderStrokes,
                final Map<String, MtbLiveStrokeDto> relationStrokes,
                final Map<String, String> relationLabelColors) {
    this.symbolTransformers = symbolTransformers;
    this.symbolLabelColors = symbolLabelColors;
    this.symbolBorderStrokes = symbolBorderStrokes;
    this.relationStrokes = relationStrokes;
    this.relationLabelColors = relationLabelColors;
  }

  public Map<String, ColorTransform> getSymbolTransformers() {
    return symbolTransformers;
  }

  public void setSymbolTransformers(Map<String, ColorTransform> symbolTransformers) {
    this.symbolTransformers = symbolTransformers;
  }

  public Map<String, String> getSymbolLabelColors() {
    return symbolLabelColors;
  }

  public void setSymbolLabelColors(Map<String, String> symbolLabelColors) {
    this.symbolLabelColors = symbolLabelColors;
  }

  public Map<String, MtbLiveStrokeDto> getSymbolBorderStrokes() {
    return symbolBorderStrokes;
  }

  public void setSymbolBorderStrokes(Map<String, MtbLiveStrokeDto> symbolBorderStrokes) {
    this.symbolBorderStrokes = symbolBorderStrokes;
  }

  public Map<String, MtbLiveStrokeDto> getRelationStrokes() {
    return relationStrokes;
  }

  public void setRelationStrokes(Map<String, MtbLiveStrokeDto> relationStrokes) {
    this.relationStrokes = relationStrokes;
  }

  public Map<String, String> getRelationLabelColors() {
    return relationLabelColors;
  }

  public void setRelationLabelColors(Map<String, String> relationLabelColors) {
    this.relationLabelColors = relationLabelColors;
  }
}
