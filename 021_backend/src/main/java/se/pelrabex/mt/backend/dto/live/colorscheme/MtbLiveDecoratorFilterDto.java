/*
 * Wraps a map from one of four filter kinds (attribute type, data type, symbol type, attribute
 * value) to a list of string values.
 */
package se.pelrabex.mt.backend.dto.live.colorscheme;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MtbLiveDecoratorFilterDto {

  public enum FilterType {
    ATTRIBUTE_TYPE, DATA_TYPE, SYMBOL_TYPE, ATTRIBUTE_VALUE;
  }

  /**
   * Starts as an empty map, so a default-built filter holds no entries. The other constructor
   * keeps the caller's map, which may be null.
   */
  private Map<FilterType, List<String>> filters = new HashMap<>();
  public MtbLiveDecoratorFilterDto() {}
  public MtbLiveDecoratorFilterDto(Map<FilterType, List<String>> filters) {
    this.filters = filters;
  }

  public Map<FilterType, List<String>> getFilters() {
    return filters;
  }

  public void setFilters(Map<FilterType, List<String>> filters) {
    this.filters = filters;
  }
}
