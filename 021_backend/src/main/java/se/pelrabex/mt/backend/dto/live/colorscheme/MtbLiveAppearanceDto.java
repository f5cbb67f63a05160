/*
 * Holds one appearance made of three parts: a fill given as a ColorTransform, a border stroke and
 * a text color string. Each part is null until set, and the class has no inclusion rule of its
 * own.
 */
package se.pelrabex.mt.backend.dto.live.colorscheme;

import se.pelrabex.mt.backend.dto.live.MtbLiveStrokeDto;

public final class MtbLiveAppearanceDto {
  private MtbLiveColorSchemeDto.ColorTransform fill = null;
  private MtbLiveStrokeDto stroke = null;
  private String textColor = null;

  /**
   * The no-argument constructor lets JSON binding create the object and then fill it through the
   * setters.
   */
  public MtbLiveAppearanceDto() {}
  public MtbLiveAppearanceDto(MtbLiveColorSchemeDto.ColorTransform fill, MtbLiveStrokeDto stroke, String textColor) {
    this.fill = fill;
    this.stroke = stroke;
    this.textColor = textColor;
  }

  public MtbLiveColorSchemeDto.ColorTransform getFill() {
    return fill;
  }
  public void setFill(MtbLiveColorSchemeDto.ColorTransform fill) {
    this.fill = fill;
  }
  public MtbLiveStrokeDto getStroke() {
    return stroke;
  }
  public void setStroke(MtbLiveStrokeDto stroke) {
    this.stroke = stroke;
  }
  public String getTextColor() {
    return textColor;
  }
  public void setTextColor(String textColor) {
    this.textColor = textColor;
  }
}
