/*
 * Carries a matrix definition in input form. The six scalar settings are InputField wrappers that
 * start as InputField.notProvided(). Titles, axis colors and relations are plain collections that
 * stay null until first added to or set. When JSON is read, each wrapped setter uses
 * InputFieldDeserializer. toOutputDto unwraps every wrapper to a bare value or null and passes the
 * collections across to an MtbMatrixOutputDto. Serialising this class needs "inputFieldFilter"
 * registered with the ObjectMapper.
 */
package se.pelrabex.mt.backend.dto.matrices;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import se.pelrabex.mt.backend.dto.input.InputField;
import se.pelrabex.mt.backend.dto.input.InputFieldDeserializer;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonFilter("inputFieldFilter")
public class MtbMatrixDto {
  /**
   * Grouping mode for an axis query, used for both the x and the y grouping fields.
   */
  public enum MtbMatrixGrouping {
    NONE,
    MODEL,
    FILTER_BY_MODEL;
  }

  /**
   * These wrappers must not be set to null, because toOutputDto calls toOptional() on each of them
   * without a null check.
   */
  private InputField<UUID> uuid = InputField.notProvided();
  private InputField<UUID> xList = InputField.notProvided();
  private InputField<UUID> yList = InputField.notProvided();
  private InputField<MtbMatrixGrouping> yQueryGrouping = InputField.notProvided();
  private InputField<MtbMatrixGrouping> xQueryGrouping = InputField.notProvided();
  private InputField<Boolean> hideEmpty = InputField.notProvided();

  /**
   * Left null until addTitle or setTitles, so NON_NULL omits titles from the JSON when none were
   * added.
   */
  private Map<UUID, String> titles;

  private List<String> xColors;
  private List<String> yColors;

  private List<MtbMatrixRelationDto> relations;

  public InputField<UUID> getUuid() {
    return uuid;
  }

  /**
   * InputFieldDeserializer builds the wrapper from the raw JSON value. Every setter taking an
   * InputField carries the same annotation.
   */
  @JsonDeserialize(using = InputFieldDeserializer.class)
  public void setUuid(InputField<UUID> uuid) {
    this.uuid = uuid;
  }

  public InputField<MtbMatrixGrouping> getYQueryGrouping() {
    return yQueryGrouping;
  }

  @JsonDeserialize(using = InputFieldDeserializer.class)
  public void setYQueryGrouping(InputField<MtbMatrixGrouping> yQueryGrouping) {
    this.yQueryGrouping = yQueryGrouping;
  }

  public InputField<UUID> getXList() {
    return xList;
  }

  @JsonDeserialize(using = InputFieldDeserializer.class)
  public void setXList(InputField<UUID> xListUUID) {
    this.xList = xListUUID;
  }

  public InputField<UUID> getYList() {
    return yList;
  }

  @JsonDeserialize(using = InputFieldDeserializer.class)
  public void setYList(InputField<UUID> yList) {
    this.yList = yList;
  }

  public InputField<Boolean> getHideEmpty() {
    return hideEmpty;
  }

  @JsonDeserialize(using = InputFieldDeserializer.class)
  public void setHideEmpty(InputField<Boolean> hideEmpty) {
    this.hideEmpty = hideEmpty;
  }

  public InputField<MtbMatrixGrouping> getXQueryGrouping() {
    return xQueryGrouping;
  }

  @JsonDeserialize(using = InputFieldDeserializer.class)
  public void setXQueryGrouping(InputField<MtbMatrixGrouping> xQueryGrouping) {
    this.xQueryGrouping = xQueryGrouping;
  }

  /**
   * Creates the map on first use. A second title for the same language UUID replaces the first.
   */
  public void addTitle(UUID languageUUID, String title) {
    if (titles == null) {
      titles = new HashMap<>();
    }
    titles.put(languageUUID, title);
  }

  public Map<UUID, String> getTitles() {
    return titles;
  }

  public void setTitles(final Map<UUID, String> titles) {
    this.titles = titles;
  }

  /**
   * Appends in call order and keeps duplicates. The list is created on the first call.
   */
  public void addXColor(String color) {
    if (xColors == null) {
      xColors = new ArrayList<>();
    }
    xColors.add(color);
  }

  public List<String> getXColors() {
    return xColors;
  }

  public void setXColors(final List<String> xColors) {
    this.xColors = xColors;
  }

  /**
   * Works like addXColor, but for the y axis list.
   */
  public void addYColor(String color) {
    if (yColors == null) {
      yColors = new ArrayList<>();
    }
    yColors.add(color);
  }

  public List<String> getYColors() {
    return yColors;
  }

  public void setYColors(final List<String> yColors) {
    this.yColors = yColors;
  }

  /**
   * Creates the list on the first add and keeps relations in insertion order.
   */
  public void addRelation(MtbMatrixRelationDto relation) {
    if (relations == null) {
      relations = new ArrayList<>();
    }
    relations.add(relation);
  }

  public List<MtbMatrixRelationDto> getRelations() {
    return relations;
  }

  public void setRelations(final List<MtbMatrixRelationDto> relations) {
    this.relations = relations;
  }

  /**
   * Builds a new MtbMatrixOutputDto. Titles, colors and relations are handed over by reference, so
   * a later add on this object also shows up in the output.
   */
  public MtbMatrixOutputDto toOutputDto() {
    MtbMatrixOutputDto output = new MtbMatrixOutputDto();
    // An empty Optional becomes null here, and the output's NON_NULL rule then leaves that field
    // out of its JSON.
    output.setUuid(uuid.toOptional().orElse(null));
    output.setXList(xList.toOptional().orElse(null));
    output.setYList(yList.toOptional().orElse(null));
    output.setYQueryGrouping(yQueryGrouping.toOptional().orElse(null));
    output.setXQueryGrouping(xQueryGrouping.toOptional().orElse(null));
    output.setHideEmpty(hideEmpty.toOptional().orElse(null));

    output.setTitles(titles);

    output.setXColors(xColors);
    output.setYColors(yColors);

    output.setRelations(relations);
    return output;
  }

  /**
   * The wrappers are printed through their own toString, so they appear in InputField's format
   * rather than as bare values.
   */
  @Override
  public String toString() {
    return "MtbMatrixDto{" +
      "uuid=" + uuid +
      ", xList=" + xList +
      ", yList=" + yList +
      ", yQueryGrouping=" + yQueryGrouping +
      ", xQueryGrouping=" + xQueryGrouping +
      ", hideEmpty=" + hideEmpty +
      ", titles=" + titles +
      ", xColors=" + xColors +
      ", yColors=" + yColors +
      ", relations=" + relations +
      '}';
  }
}
