/*
 * Holds the result of running a list: a title, the query type of the rows, the rows themselves and
 * the column headers. Output goes through the inputFieldFilter Jackson filter, and null fields are
 * still written.
 */
package se.pelrabex.mt.backend.dto.query;

import com.fasterxml.jackson.annotation.JsonFilter;

import java.util.List;

@JsonFilter("inputFieldFilter")
public class MtbListResultDto {
  private String title;
  /**
   * Typed as MtbQueryType, not MtbListDto.ResultType, so it takes any of the constants of that
   * wider enum.
   */
  private MtbQueryType resultType;
  private List<MtbListResultRowDto> rows;
  private List<MtbListResultColumnHeaderDto> columns;

  public String getTitle() { return title;  }

  public void setTitle(String title) { this.title = title;  }

  public List<MtbListResultRowDto> getRows() {    return rows;  }

  public void setRows(List<MtbListResultRowDto> rows) {
    this.rows = rows;
  }

  public List<MtbListResultColumnHeaderDto> getColumns() {
    return columns;
  }

  public void setColumns(List<MtbListResultColumnHeaderDto> columns) {
    this.columns = columns;
  }

  public MtbQueryType getResultType() {
    return resultType;
  }

  public void setResultType(MtbQueryType resultType) {
    this.resultType = resultType;
  }

  /**
   * The output is labelled RRQueryResult, not the class name, so searches of logged values must
   * use that label.
   */
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("RRQueryResult{");
    sb.append("title='").append(title).append('\'');
    sb.append(", resultType='").append(resultType).append('\'');
    sb.append(", rows=").append(rows);
    sb.append(", columns=").append(columns);
    sb.append('}');
    return sb.toString();
  }
}
