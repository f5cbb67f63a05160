/*
 * Wraps one query XML string; when it is null, Jackson writes an empty object through
 * inputFieldFilter.
 */
package se.pelrabex.mt.backend.dto.query;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonFilter("inputFieldFilter")
public class MtbQueryDto {
  private String queryXML;

  public MtbQueryDto() {
  }

  public MtbQueryDto(String queryXML) {
    this.queryXML = queryXML;
  }

  public String getQueryXML() {
    return queryXML;
  }

  public void setQueryXML(String queryXML) {
    this.queryXML = queryXML;
  }
}
