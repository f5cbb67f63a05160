/*
 * Holds a paper size given as a predefined size or as a custom one, and NON_NULL leaves out
 * whichever field is null when serializing.
 */
package se.pelrabex.mt.backend.dto.configurationtemplate.types;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * PaperSizeChoice class for the element papersize.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PaperSizeChoice {

  /**
   * Either field may be null, and a null field is then omitted from the output rather than written
   * as null.
   */
  private PredefinedPaperSizeType predefined;
  private CustomPaperSizeType custom;

  public PredefinedPaperSizeType getPredefined() {
    return this.predefined;
  }

  public void setPredefined(PredefinedPaperSizeType v) {
    this.predefined = v;
  }

  public CustomPaperSizeType getCustom() {
    return this.custom;
  }

  public void setCustom(CustomPaperSizeType v) {
    this.custom = v;
  }
}
