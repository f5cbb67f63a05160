/*
 * Lists FromList entries together with a forced flag.
 */
package se.pelrabex.mt.backend.dto.configurationtemplate.types;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;

import java.util.List;

/**
 * RelationRecommendationsList class.
 */
public class RelationRecommendationsList {

  /**
   * Each FromList is its own repeated from element, not wrapped in a container element.
   */
  @JacksonXmlElementWrapper(useWrapping = false)
  private List<FromList> from;
  /**
   * Stays null when not given, because the type is Boolean rather than boolean.
   */
  private Boolean forced;

  public List<FromList> getFrom() {
    return this.from;
  }

  public void setFrom(List<FromList> v) {
    this.from = v;
  }

  public Boolean getForced() {
    return this.forced;
  }

  public void setForced(Boolean v) {
    this.forced = v;
  }
}
