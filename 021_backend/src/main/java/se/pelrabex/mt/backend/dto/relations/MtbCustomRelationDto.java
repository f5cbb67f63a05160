/*
 * Carries a custom relation between the REST layer and the backend as a Jackson-mapped bean: a
 * language, title, model context, source object and script, with compile status, result type,
 * columns and result rows. Null properties are left out of the JSON. The four InputField
 * properties are read through InputFieldDeserializer, so an absent key can be told apart from one
 * that was sent. Instances are built empty for Jackson, from a model context, source object and
 * approval flag, or copied from another instance.
 */
package se.pelrabex.mt.backend.dto.relations;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import se.pelrabex.mt.backend.dto.MtbModelContextDto;
import se.pelrabex.mt.backend.dto.MtbTitleDto;
import se.pelrabex.mt.backend.dto.input.InputField;
import se.pelrabex.mt.backend.dto.input.InputFieldDeserializer;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonFilter("inputFieldFilter")
public class MtbCustomRelationDto {

  private UUID uuid;
  private Map<UUID, MtbTitleDto> titles;

  /**
   * These start as InputField.notProvided(). Jackson calls a setter only for keys present in the
   * input, so an omitted key keeps this value rather than becoming null.
   */
  private InputField<String> actionObject = InputField.notProvided();
  private InputField<Boolean> uiGenerated = InputField.notProvided();
  private InputField<Boolean> historyEdited = InputField.notProvided();
  private InputField<String> historyPath = InputField.notProvided();


  private UUID language;
  private String title;
  private MtbModelContextDto.Id modelContext;
  private UUID sourceObject;
  private String script;
  /**
   * Primitive booleans are never null, so NON_NULL still writes compilable and approvedVersions,
   * as false when they were never set.
   */
  private boolean compilable;
  private String resultType;
  private boolean approvedVersions;
  private List<String> columns;
  private List<MtbCustomRelationResultDto> result;

  public MtbCustomRelationDto() {
  }

  /**
   * Leaves uuid, titles, script, columns, result and the other reference fields null and
   * compilable false, while the InputField fields keep their not-provided defaults.
   */
  public MtbCustomRelationDto(final MtbModelContextDto.Id modelContext, final UUID sourceObject, final boolean approvedVersions) {
    this.modelContext = modelContext;
    this.sourceObject = sourceObject;
    this.approvedVersions = approvedVersions;
  }

  /**
   * Copies ten fields but not uuid, titles or the four InputField fields, so the copy has a null
   * uuid and titles and not-provided InputFields. The columns and result lists are the same
   * instances as in the source, so a change to either list shows in both objects.
   */
  public MtbCustomRelationDto(final MtbCustomRelationDto gtdto) {
    this.language = gtdto.language;
    this.title = gtdto.title;
    this.modelContext = gtdto.modelContext;
    this.sourceObject = gtdto.sourceObject;
    this.script = gtdto.script;
    this.compilable = gtdto.compilable;
    this.resultType = gtdto.resultType;
    this.approvedVersions = gtdto.approvedVersions;
    this.columns = gtdto.columns;
    this.result = gtdto.result;
  }

  public UUID getUuid() {
    return uuid;
  }

  public void setUuid(final UUID uuid) {
    this.uuid = uuid;
  }

  public Map<UUID, MtbTitleDto> getTitles() {
    return titles;
  }

  public void setTitles(Map<UUID, MtbTitleDto> titles) {
    this.titles = titles;
  }

  public InputField<String> getActionObject() {
    return actionObject;
  }

  /**
   * Jackson reads this property through InputFieldDeserializer instead of its default bean
   * handling; the other three InputField setters do the same.
   */
  @JsonDeserialize(using = InputFieldDeserializer.class)
  public void setActionObject(final InputField<String> actionObject) {
    this.actionObject = actionObject;
  }

  public InputField<Boolean> getUiGenerated() {
    return uiGenerated;
  }

  @JsonDeserialize(using = InputFieldDeserializer.class)
  public void setUiGenerated(final InputField<Boolean> uiGenerated) {
    this.uiGenerated = uiGenerated;
  }

  public InputField<Boolean> getHistoryEdited() {
    return historyEdited;
  }

  @JsonDeserialize(using = InputFieldDeserializer.class)
  public void setHistoryEdited(final InputField<Boolean> historyEdited) {
    this.historyEdited = historyEdited;
  }

  public InputField<String> getHistoryPath() {
    return historyPath;
  }

  @JsonDeserialize(using = InputFieldDeserializer.class)
  public void setHistoryPath(final InputField<String> historyPath) {
    this.historyPath = historyPath;
  }

  public UUID getSourceObject() {
    return sourceObject;
  }

  public void setSourceObject(final UUID sourceObject) {
    this.sourceObject = sourceObject;
  }

  public String getScript() {
    return script;
  }

  public void setScript(final String script) {
    this.script = script;
  }

  public boolean isCompilable() {
    return compilable;
  }

  public void setCompilable(final boolean compilable) {
    this.compilable = compilable;
  }

  public String getResultType() {
    return resultType;
  }

  public void setResultType(final String resultType) {
    this.resultType = resultType;
  }

  public boolean isApprovedVersions() {
    return approvedVersions;
  }

  public void setApprovedVersions(final boolean approvedVersions) {
    this.approvedVersions = approvedVersions;
  }

  public List<String> getColumns() {
    return columns;
  }

  public void setColumns(final List<String> columns) {
    this.columns = columns;
  }

  public List<MtbCustomRelationResultDto> getResult() {
    return result;
  }

  public void setResult(final List<MtbCustomRelationResultDto> result) {
    this.result = result;
  }

  public MtbModelContextDto.Id getModelContext() {
    return modelContext;
  }

  public void setModelContext(final MtbModelContextDto.Id modelContext) {
    this.modelContext = modelContext;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(final String title) {
    this.title = title;
  }

  public UUID getLanguage() {
    return language;
  }

  public void setLanguage(final UUID language) {
    this.language = language;
  }
}
