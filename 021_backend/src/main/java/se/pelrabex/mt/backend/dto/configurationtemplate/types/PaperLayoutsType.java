/*
 * Wraps a list of paper layouts for a paperlayouts element.
 */
package se.pelrabex.mt.backend.dto.configurationtemplate.types;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;

import java.util.List;

/**
 * PaperLayoutsType class for the element paperlayouts.
 */
public class PaperLayoutsType {

  /**
   * Unwrapped, so each layout is a repeated paperlayout element directly inside the parent. The
   * name is singular even though the field holds the whole list.
   */
  @JacksonXmlElementWrapper(useWrapping = false)
  @JsonProperty("paperlayout")
  private List<PaperLayoutType> paperLayout;

  public List<PaperLayoutType> getPaperLayout() {
    return this.paperLayout;
  }

  public void setPaperLayout(List<PaperLayoutType> v) {
    this.paperLayout = v;
  }
}
