/*
 * Models a table with a list of localized column headers and a list of rows. Each row is a list of
 * localized cells, and each localized value is a map from MtbLiveLocaleDto to text.
 */
package se.pelrabex.mt.backend.dto.live.extensions;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import se.pelrabex.mt.backend.dto.live.MtbLiveLocaleDto;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class MtbLiveFieldTableDto {
  /**
   * Both lists start empty, so a new table serialises as empty arrays. Nothing ties a row's cell
   * count to the number of columns.
   */
  private List<Map<MtbLiveLocaleDto, String>> columns = new ArrayList<>();
  private List<List<Map<MtbLiveLocaleDto, String>>> rows = new ArrayList<>();

  public List<Map<MtbLiveLocaleDto, String>> getColumns() {
    return columns;
  }
  public void setColumns(List<Map<MtbLiveLocaleDto, String>> columns) {
    this.columns = columns;
  }
  public List<List<Map<MtbLiveLocaleDto, String>>> getRows() {
    return rows;
  }
  public void setRows(List<List<Map<MtbLiveLocaleDto, String>>> rows) {
    this.rows = rows;
  }
}
