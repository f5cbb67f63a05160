package se.pelrabex.mt.backend.dto.query;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import se.pelrabex.mt.backend.dto.documents.MtbDocumentIdDto;

/**
 * One cell of a list row: its values as text and, for document columns, the documents.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonFilter("inputFieldFilter")
public class MtbListResultColumnDto {

  private List<String> values;
  private List<MtbDocumentIdDto> documents;

  public MtbListResultColumnDto(List<String> values) {
    this.values = values;
  }

  public List<String> getValues() {
    return values;
  }

  public List<MtbDocumentIdDto> getDocuments() {
    return documents;
  }

  public void setDocuments(List<MtbDocumentIdDto> documents) {
    this.documents = documents;
  }
}
