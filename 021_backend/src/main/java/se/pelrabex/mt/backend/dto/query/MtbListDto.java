/*
 * Describes a stored list: its UUID, its query XML, its column names, titles keyed by string and a
 * result type. Output goes through inputFieldFilter. There is no @JsonInclude here, so unset
 * fields are written as null rather than left out.
 */
package se.pelrabex.mt.backend.dto.query;

import com.fasterxml.jackson.annotation.JsonFilter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import se.pelrabex.mt.backend.dto.MtbTitleDto;

@JsonFilter("inputFieldFilter")
public class MtbListDto {
  /**
   * Jackson reads and writes these by constant name.
   */
  public enum ResultType {
    MODEL, SYMBOL, DOCUMENT, UNKNOWN
  };

  private UUID uuid;
  private String queryXml;
  private List<String> columns;
  /**
   * Starts empty, so getTitles returns a map even when no titles were given.
   */
  private Map<String, MtbTitleDto> titles = new HashMap<>();
  private ResultType resultType;

  public MtbListDto() {
  }

  public UUID getUuid() {
    return uuid;
  }

  public void setUuid(UUID uuid) {
    this.uuid = uuid;
  }

  public String getQueryXml() {
    return queryXml;
  }

  public void setQueryXml(String queryXml) {
    this.queryXml = queryXml;
  }

  public List<String> getColumns() {
    return columns;
  }

  public void setColumns(List<String> columns) {
    this.columns = columns;
  }

  public Map<String, MtbTitleDto> getTitles() {
    return titles;
  }

  public void setTitles(Map<String, MtbTitleDto> titles) {
    this.titles = titles;
  }

  public ResultType getResultType() {
    return resultType;
  }

  public void setResultType(ResultType resultType) {
    this.resultType = resultType;
  }

}
