/*
 * Swimlane settings for a vertex: a swimlane on/off flag plus text alignment and orientation
 * strings. These values are set either in the constructor or through setters.
 */
package se.pelrabex.mt.backend.dto.live;

public class MtbLiveSwimlaneSettingsDto {
  /**
   * Defaults to false in the no-argument constructor, while textAlignment and orientation default
   * to null.
   */
  private boolean swimlane;
  private String textAlignment;
  private String orientation;

  public MtbLiveSwimlaneSettingsDto() {}

  /**
   * Stores the three values as given. Alignment and orientation are free strings that are not
   * checked against any fixed set.
   */
  public MtbLiveSwimlaneSettingsDto(boolean swimlane, String textAlignment, String orientation) {
    this.swimlane = swimlane;
    this.textAlignment = textAlignment;
    this.orientation = orientation;
  }

  public boolean isSwimlane() {
    return swimlane;
  }

  public void setSwimlane(boolean swimlane) {
    this.swimlane = swimlane;
  }

  public String getTextAlignment() {
    return textAlignment;
  }

  public void setTextAlignment(String textAlignment) {
    this.textAlignment = textAlignment;
  }

  public String getOrientation() {
    return orientation;
  }

  public void setOrientation(String orientation) {
    this.orientation = orientation;
  }

}
