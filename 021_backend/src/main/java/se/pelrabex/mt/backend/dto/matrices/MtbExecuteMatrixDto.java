/*
 * Holds the options for running a matrix: a language UUID, two Boolean flags about revisions, a
 * model context id and a model UUID to filter on. Every field is an object type starting at null,
 * so an option missing from input stays null rather than false. The @JsonFilter id
 * "inputFieldFilter" must be registered with the ObjectMapper through a FilterProvider, or Jackson
 * fails when serialising this class.
 */
package se.pelrabex.mt.backend.dto.matrices;

import com.fasterxml.jackson.annotation.JsonFilter;

import java.util.UUID;

import se.pelrabex.mt.backend.dto.MtbModelContextDto;

@JsonFilter("inputFieldFilter")
public class MtbExecuteMatrixDto {

  private UUID language;

  /**
   * Boolean rather than boolean, so an unset flag (null) can be told apart from an explicit false.
   */
  private Boolean lockedRevisions;

  private Boolean includeInitialRevisions;

  private MtbModelContextDto.Id modelContext;

  private UUID filterOnModel;

  public UUID getLanguage() {
    return language;
  }

  public void setLanguage(UUID language) {
    this.language = language;
  }

  public Boolean getLockedRevisions() {
    return lockedRevisions;
  }

  public void setLockedRevisions(Boolean lockedRevisions) {
    this.lockedRevisions = lockedRevisions;
  }

  public Boolean getIncludeInitialRevisions() {
    return includeInitialRevisions;
  }

  public void setIncludeInitialRevisions(Boolean includeInitialRevisions) {
    this.includeInitialRevisions = includeInitialRevisions;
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
}
