/*
 * Plain-value output form of a matrix definition, filled by MtbMatrixDto.toOutputDto. The
 * InputField wrappers there become bare UUID, grouping and Boolean fields here. Titles, axis
 * colors and relations are passed over as they are. NON_NULL leaves out every null field, and the
 * class carries no @JsonFilter, so it serialises without "inputFieldFilter" being registered.
 */
package se.pelrabex.mt.backend.dto.matrices;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import se.pelrabex.mt.backend.dto.matrices.MtbMatrixDto.MtbMatrixGrouping;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class MtbMatrixOutputDto {
  private UUID uuid;
  private UUID xList;
  private UUID yList;
  private MtbMatrixGrouping yQueryGrouping;
  private MtbMatrixGrouping xQueryGrouping;
  /**
   * Boolean rather than boolean, so an unprovided hideEmpty stays null and is left out of the JSON
   * instead of being written as false.
   */
  private Boolean hideEmpty;

  /**
   * May be the same map object as in the MtbMatrixDto it came from, since toOutputDto passes it by
   * reference.
   */
  private Map<UUID, String> titles;

  private List<String> xColors;
  private List<String> yColors;

  /**
   * Also shared by reference with the source MtbMatrixDto when filled by toOutputDto, as are the
   * two color lists.
   */
  private List<MtbMatrixRelationDto> relations;

  public UUID getUuid() {
    return uuid;
  }

  public void setUuid(UUID uuid) {
    this.uuid = uuid;
  }

  public UUID getXList() {
    return xList;
  }

  public void setXList(UUID xList) {
    this.xList = xList;
  }

  public UUID getYList() {
    return yList;
  }

  public void setYList(UUID yList) {
    this.yList = yList;
  }

  public MtbMatrixGrouping getYQueryGrouping() {
    return yQueryGrouping;
  }

  public void setYQueryGrouping(MtbMatrixGrouping yQueryGrouping) {
    this.yQueryGrouping = yQueryGrouping;
  }

  public MtbMatrixGrouping getXQueryGrouping() {
    return xQueryGrouping;
  }

  public void setXQueryGrouping(MtbMatrixGrouping xQueryGrouping) {
    this.xQueryGrouping = xQueryGrouping;
  }

  public Boolean getHideEmpty() {
    return hideEmpty;
  }

  public void setHideEmpty(Boolean hideEmpty) {
    this.hideEmpty = hideEmpty;
  }

  public Map<UUID, String> getTitles() {
    return titles;
  }

  public void setTitles(Map<UUID, String> titles) {
    this.titles = titles;
  }

  public List<String> getXColors() {
    return xColors;
  }

  public void setXColors(List<String> xColors) {
    this.xColors = xColors;
  }

  public List<String> getYColors() {
    return yColors;
  }

  public void setYColors(List<String> yColors) {
    this.yColors = yColors;
  }

  public List<MtbMatrixRelationDto> getRelations() {
    return relations;
  }

  /**
   * Stores the given list as it is, without copying it.
   */
  public void setRelations(List<MtbMatrixRelationDto> relations) {
    this.relations = relations;
  }
}
