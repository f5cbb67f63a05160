package se.pelrabex.mt.backend.dto.query;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * The header of a list column: its title and the separator to join the values of a cell with.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonFilter("inputFieldFilter")
public class MtbListResultColumnHeaderDto {

  private String title;
  private String separator;

  public MtbListResultColumnHeaderDto(String title, String separator) {
    this.title = title;
    this.separator = separator;
  }

  public String getTitle() {
    return title;
  }

  public String getSeparator() {
    return separator;
  }
}
