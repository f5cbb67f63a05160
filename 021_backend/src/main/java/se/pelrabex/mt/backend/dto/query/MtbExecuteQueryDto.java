/*
 * Request body for running a query without choosing columns: the query XML, a language UUID, two
 * version flags, a model context id and an optional override of result context kinds. Null fields
 * are left out of the JSON, and output passes through the inputFieldFilter Jackson filter.
 */
package se.pelrabex.mt.backend.dto.query;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.UUID;

import se.pelrabex.mt.backend.dto.MtbModelContextDto;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonFilter("inputFieldFilter")
public class MtbExecuteQueryDto {
  private String queryXML;
  private UUID language;
  private boolean approvedVersions;
  /**
   * Primitive, so it defaults to false and is always written, even though the class uses NON_NULL.
   */
  private boolean includeInitialVersions;
  private MtbModelContextDto.Id modelContext;
  private List<MtbQueryContextType> overrideResultContext;

  public MtbExecuteQueryDto() {
  }

  /**
   * Sets only the XML, the language and the approval flag. includeInitialVersions stays false, and
   * modelContext and overrideResultContext stay null, so they are absent from the JSON until set.
   */
  public MtbExecuteQueryDto(String queryXML, UUID language,
      boolean approvedVersions) {
    this.queryXML = queryXML;
    this.language = language;
    this.approvedVersions = approvedVersions;
  }

  public String getQueryXML() {
    return queryXML;
  }

  public void setQueryXML(String queryXML) {
    this.queryXML = queryXML;
  }

  public UUID getLanguage() {
    return language;
  }

  public void setLanguage(UUID language) {
    this.language = language;
  }

  public boolean isApprovedVersions() {
    return approvedVersions;
  }

  public void setApprovedVersions(boolean approvedVersions) {
    this.approvedVersions = approvedVersions;
  }

  public MtbModelContextDto.Id getModelContext() {
    return modelContext;
  }

  public void setModelContext(
      MtbModelContextDto.Id modelContext) {
    this.modelContext = modelContext;
  }

  public List<MtbQueryContextType> getOverrideResultContext() {
    return overrideResultContext;
  }

  public void setOverrideResultContext(
      List<MtbQueryContextType> overrideResultContext) {
    this.overrideResultContext = overrideResultContext;
  }

  public boolean isIncludeInitialVersions() {
    return includeInitialVersions;
  }

  public void setIncludeInitialVersions(boolean includeInitialVersions) {
    this.includeInitialVersions = includeInitialVersions;
  }
}
