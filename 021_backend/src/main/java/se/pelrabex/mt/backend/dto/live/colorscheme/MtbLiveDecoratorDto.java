/*
 * Describes one decorator by an id, a title, an integer index and a symbol type string. It pairs
 * an MtbLiveDecoratorFilterDto with an MtbLiveAppearanceDto. It holds data only and applies
 * neither part itself.
 */
package se.pelrabex.mt.backend.dto.live.colorscheme;

import java.util.UUID;

public class MtbLiveDecoratorDto {
  private UUID id;
  private String title;
  /**
   * A primitive int, so the index reads 0 when absent from input rather than null.
   */
  private int index;
  private String symbolType;
  private MtbLiveDecoratorFilterDto filter;
  private MtbLiveAppearanceDto appearance;

  public MtbLiveDecoratorDto() {}
  /**
   * Parameters come in the order id, title, index, symbolType, filter, appearance. All of them are
   * stored as given, with no null checks.
   */
  public MtbLiveDecoratorDto(UUID id, String title, int index, String symbolType, MtbLiveDecoratorFilterDto filter, MtbLiveAppearanceDto appearance) {
    this.id = id;
    this.title = title;
    this.index = index;
    this.filter = filter;
    this.symbolType = symbolType;
    this.appearance = appearance;
  }

  public UUID getId() {
    return id;
  }
  public void setId(UUID id) {
    this.id = id;
  }
  public String getTitle() {
    return title;
  }
  public void setTitle(String title) {
    this.title = title;
  }
  public int getIndex() {
    return index;
  }
  public void setIndex(int index) {
    this.index = index;
  }
  public String getSymbolType() {
    return symbolType;
  }
  public void setSymbolType(String symbolType) {
    this.symbolType = symbolType;
  }
  public MtbLiveDecoratorFilterDto getFilter() {
    return filter;
  }
  public void setFilter(MtbLiveDecoratorFilterDto filter) {
    this.filter = filter;
  }
  public MtbLiveAppearanceDto getAppearance() {
    return appearance;
  }
  public void setAppearance(MtbLiveAppearanceDto appearance) {
    this.appearance = appearance;
  }
}
