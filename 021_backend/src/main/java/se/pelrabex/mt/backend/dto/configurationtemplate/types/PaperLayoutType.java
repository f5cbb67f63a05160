/*
 * Bean for one paper layout: a name, a default flag, a unit string, a paper size choice and
 * margins, bound by property name.
 */
package se.pelrabex.mt.backend.dto.configurationtemplate.types;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * PaperLayoutType class for the element paperlayout.
 */
public class PaperLayoutType {

  private String name;
  /**
   * The field cannot be called default because that is a Java keyword, so it is bound as 'default'
   * and exposed through getDefault and setDefault.
   */
  @JsonProperty("default")
  private Boolean _default;
  private String unit;
  /**
   * Bound as lowercase 'papersize' even though the Java name is camel case.
   */
  @JsonProperty("papersize")
  private PaperSizeChoice paperSize;
  private Margin margin;

  public String getName() {
    return this.name;
  }

  public void setName(String v) {
    this.name = v;
  }

  public Boolean getDefault() {
    return this._default;
  }

  public void setDefault(Boolean v) {
    this._default = v;
  }

  public String getUnit() {
    return this.unit;
  }

  public void setUnit(String v) {
    this.unit = v;
  }

  public PaperSizeChoice getPaperSize() {
    return this.paperSize;
  }

  public void setPaperSize(PaperSizeChoice v) {
    this.paperSize = v;
  }

  public Margin getMargin() {
    return this.margin;
  }

  public void setMargin(Margin v) {
    this.margin = v;
  }
}
