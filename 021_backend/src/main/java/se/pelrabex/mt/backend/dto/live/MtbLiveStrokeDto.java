/*
 * Describes a line stroke by its color string, an optional width and an optional dash pattern. One
 * constructor takes an AWT Color and turns it into a string first.
 */
package se.pelrabex.mt.backend.dto.live;

import java.awt.Color;

import se.pelrabex.mt.backend.dto.live.colorscheme.MtbLiveColorSchemeDto;

public class MtbLiveStrokeDto {
  private String color;
  private Float width;
  /**
   * Boxed Float values, so the width and each dash entry can be null. The array is stored as
   * given.
   */
  private Float[] dashes;

  public MtbLiveStrokeDto() {}

  public MtbLiveStrokeDto(Color color, Float width, Float[] dashes) {
    // Turns the AWT Color into a string with MtbLiveColorSchemeDto.toHexString, then passes it to
    // the String constructor, so both constructors end up with the same field values.
    this(MtbLiveColorSchemeDto.toHexString(color), width, dashes);
  }

  public MtbLiveStrokeDto(String color, Float width, Float[] dashes) {
    this.color = color;
    this.width = width;
    this.dashes = dashes;
  }

  public String getColor() {
    return color;
  }

  public void setColor(String color) {
    this.color = color;
  }

  public Float getWidth() {
    return width;
  }

  public void setWidth(Float width) {
    this.width = width;
  }

  public Float[] getDashes() {
    return dashes;
  }

  public void setDashes(Float[] dashes) {
    this.dashes = dashes;
  }

}
