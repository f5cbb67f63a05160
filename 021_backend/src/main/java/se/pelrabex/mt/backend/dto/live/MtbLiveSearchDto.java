/*
 * Request body for a live search, carrying the query text and a language UUID. The NON_NULL
 * setting leaves any unset field out of the JSON.
 */
package se.pelrabex.mt.backend.dto.live;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.UUID;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class MtbLiveSearchDto {
  private String searchQuery;
  private UUID language;

  public String getSearchQuery() {
    return searchQuery;
  }

  public void setSearchQuery(String searchQuery) {
    this.searchQuery = searchQuery;
  }

  public UUID getLanguage() {
    return language;
  }

  public void setLanguage(UUID language) {
    this.language = language;
  }
}
