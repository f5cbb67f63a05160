package se.pelrabex.mt.backend.dto.live;

/**
 * A label font: name, size in points, style (plain, bold, italic or bold-italic) and colour as
 * "#rrggbb".
 */
public class MtbLiveFontPropertiesDto {

  private String name;
  private float size;
  private String style;
  private String color;

  public MtbLiveFontPropertiesDto(String name, float size, String style, String color) {
    this.name = name;
    this.size = size;
    this.style = style;
    this.color = color;
  }

  public String getName() {
    return name;
  }

  public float getSize() {
    return size;
  }

  public String getStyle() {
    return style;
  }

  public String getColor() {
    return color;
  }
}
