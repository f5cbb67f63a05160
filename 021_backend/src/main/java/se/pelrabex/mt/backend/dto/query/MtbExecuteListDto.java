/*
 * Request body for running a query as a list: the query XML, a language UUID, the column names,
 * version flags, an optional override of result context kinds, a model context id and an optional
 * model UUID to filter on. The shorter constructors chain down to the five-argument one. That
 * constructor leaves includeInitialVersions false and overrideResultContext and modelContext null,
 * so those are set only through setters. Null fields are left out of the JSON, and output passes
 * through inputFieldFilter.
 */
package se.pelrabex.mt.backend.dto.query;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.UUID;

import se.pelrabex.mt.backend.dto.MtbModelContextDto;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonFilter("inputFieldFilter")
public class MtbExecuteListDto {
  private String queryXML;
  private UUID language;
  private List<String> columns;
  private boolean approvedVersions;
  private boolean includeInitialVersions;
  /**
   * Stays null, and so absent from the JSON, until set; its elements are MODEL or SYMBOL.
   */
  private List<MtbQueryContextType> overrideResultContext;
  private MtbModelContextDto.Id modelContext;
  private UUID filterOnModel;

  public MtbExecuteListDto() {}

  /**
   * Same as the five-argument form with filterOnModel left null.
   */
  public MtbExecuteListDto(String queryXML, UUID language,
      List<String> columns, boolean approvedVersions) {
    this(queryXML, language, columns, approvedVersions, null);
  }

  public MtbExecuteListDto(String queryXML, UUID language,
      List<String> columns, boolean approvedVersions,
      UUID filterOnModel) {
    this.queryXML = queryXML;
    this.language = language;
    this.columns = columns;
    this.approvedVersions = approvedVersions;
    this.filterOnModel = filterOnModel;
  }

  /**
   * For a request without a query or columns. For example, new MtbExecuteListDto(lang, true)
   * yields queryXML null, columns null, approvedVersions true and filterOnModel null, so only
   * language and the flags are written.
   */
  public MtbExecuteListDto(UUID language, boolean approvedVersions) {
    this(null, language, null, approvedVersions);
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

  public List<String> getColumns() {
    return columns;
  }

  public void setColumns(List<String> columns) {
    this.columns = columns;
  }

  public boolean isApprovedVersions() {
    return approvedVersions;
  }

  public void setApprovedVersions(boolean approvedVersions) {
    this.approvedVersions = approvedVersions;
  }

  public List<MtbQueryContextType> getOverrideResultContext() {
    return overrideResultContext;
  }

  public void setOverrideResultContext(
      List<MtbQueryContextType> overrideResultContext) {
    this.overrideResultContext = overrideResultContext;
  }

  public MtbModelContextDto.Id getModelContext() {
    return modelContext;
  }

  public void setModelContext(MtbModelContextDto.Id modelContext) {
    this.modelContext = modelContext;
  }

  public UUID getFilterOnModel() {
    return filterOnModel;
  }

  public void setFilterOnModel(UUID filterOnModel) {
    this.filterOnModel = filterOnModel;
  }

  public boolean isIncludeInitialVersions() {
    return includeInitialVersions;
  }

  public void setIncludeInitialVersions(boolean includeInitialVersions) {
    this.includeInitialVersions = includeInitialVersions;
  }
}
