/*
 * Holds query hits in one of two shapes. longIds builds numeric ids with contexts keyed by id, and
 * documentIds builds document ids with contexts keyed by document id. Each factory fills only its
 * own pair. After documentIds, ids and contexts remain empty collections, which NON_NULL still
 * writes. After longIds, the two document fields stay null and are dropped.
 */
package se.pelrabex.mt.backend.dto.query;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.pelrabex.mt.backend.dto.documents.MtbDocumentIdDto;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonFilter("inputFieldFilter")
public class MtbQueryResultDto {
  private List<Long> ids = new ArrayList<>();
  private List<MtbDocumentIdDto> documentIds;
  private Map<Long, List<Long>> contexts = new HashMap<>();
  /**
   * The keys are document id objects, so equals and hashCode on MtbDocumentIdDto decide map
   * lookups.
   */
  private Map<MtbDocumentIdDto, List<Long>> documentContexts;

  public MtbQueryResultDto() {
  }

  /**
   * Stores the list and map passed in without copying. Passing null replaces the empty defaults
   * with null, which then drops them from the JSON.
   */
  public static MtbQueryResultDto longIds(List<Long> ids,
       Map<Long, List<Long>> contexts) {
    MtbQueryResultDto dto = new MtbQueryResultDto();
    dto.ids = ids;
    dto.contexts = contexts;
    return dto;
  }

  /**
   * Leaves ids and contexts at their empty defaults rather than null.
   */
  public static MtbQueryResultDto documentIds(List<MtbDocumentIdDto> ids,
       Map<MtbDocumentIdDto, List<Long>> documentContexts) {
    MtbQueryResultDto dto = new MtbQueryResultDto();
    dto.documentIds = ids;
    dto.documentContexts = documentContexts;
    return dto;
  }

  public List<Long> getIds() {
    return ids;
  }

  public void setIds(List<Long> ids) {
    this.ids = ids;
  }

  public List<MtbDocumentIdDto> getDocumentIds() {
    return documentIds;
  }

  public void setDocumentIds(List<MtbDocumentIdDto> documentIds) {
    this.documentIds = documentIds;
  }

  public Map<Long, List<Long>> getContexts() {
    return contexts;
  }

  public void setContexts(Map<Long, List<Long>> contexts) {
    this.contexts = contexts;
  }

  public Map<MtbDocumentIdDto, List<Long>> getDocumentContexts() {
    return documentContexts;
  }

  public String toString() {
    return "MtbQueryResultDto{" +
        "ids=" + ids +
        ", documentIds=" + documentIds +
        ", contexts=" + contexts +
        ", documentContexts=" + documentContexts +
        '}';
  }
}
