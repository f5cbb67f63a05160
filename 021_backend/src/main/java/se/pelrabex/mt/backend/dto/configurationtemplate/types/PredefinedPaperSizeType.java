/*
 * Names a predefined paper size by id and gives its orientation.
 */
package se.pelrabex.mt.backend.dto.configurationtemplate.types;

/**
 * PredefinedPaperSizeType class for the element predefined (papersize).
 */
public class PredefinedPaperSizeType {

  private String id;
  /**
   * Parsed by PaperOrientation.fromValue, which matches 'Portrait' or 'Landscape' ignoring case
   * and throws on anything else.
   */
  private PaperOrientation orientation;

  public String getId() {
    return this.id;
  }

  public void setId(String v) {
    this.id = v;
  }

  public PaperOrientation getOrientation() {
    return this.orientation;
  }

  public void setOrientation(PaperOrientation v) {
    this.orientation = v;
  }
}
