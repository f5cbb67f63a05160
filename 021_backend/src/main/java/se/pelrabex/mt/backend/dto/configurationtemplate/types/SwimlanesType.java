/*
 * Groups the swimlanes together with an editable attribute.
 */
package se.pelrabex.mt.backend.dto.configurationtemplate.types;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.List;

/**
 * SwimlanesType class for element swimlanes.
 */
public class SwimlanesType {

  /**
   * Null when the editable attribute is missing, so callers must handle true, false and absent.
   */
  @JacksonXmlProperty(isAttribute = true, localName = "editable")
  private Boolean editable;
  /**
   * Swimlanes are repeated swimlane elements with no wrapper around them.
   */
  @JacksonXmlElementWrapper(useWrapping = false)
  private List<SwimlaneType> swimlane;

  public Boolean getEditable() {
    return this.editable;
  }

  public void setEditable(Boolean v) {
    this.editable = v;
  }

  public List<SwimlaneType> getSwimlane() {
    return this.swimlane;
  }

  public void setSwimlane(List<SwimlaneType> v) {
    this.swimlane = v;
  }
}
