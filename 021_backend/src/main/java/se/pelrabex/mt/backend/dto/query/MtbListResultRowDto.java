/*
 * One row of a list result. It names the item by UUID and document id, with web id, prefix and
 * icon strings, the contexts the item appears in and its column values. Null fields are left out
 * of the JSON, so a row with only a UUID carries no documentId property. Output passes through
 * inputFieldFilter.
 */
package se.pelrabex.mt.backend.dto.query;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.UUID;

import se.pelrabex.mt.backend.dto.documents.MtbDocumentIdDto;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonFilter("inputFieldFilter")
public class MtbListResultRowDto {
  /**
   * uuid and documentId are set independently; neither, one or both may be null.
   */
  private UUID uuid;
  private MtbDocumentIdDto documentId;
  private String webId;
  private String prefix;
  private String icon;

  /**
   * Null until set, and then absent from the JSON, as is the columns list below.
   */
  private List<MtbListResultContextDto> contexts;

  private List<MtbListResultColumnDto> columns;

  public UUID getUuid() {
    return uuid;
  }

  public void setUuid(UUID uuid) {
    this.uuid = uuid;
  }

  public MtbDocumentIdDto getDocumentId() {
    return documentId;
  }

  public void setDocumentId(
      MtbDocumentIdDto documentId) {
    this.documentId = documentId;
  }

  public String getWebId() {
    return webId;
  }

  public void setWebId(String webId) {
    this.webId = webId;
  }

  public String getPrefix() {
    return prefix;
  }

  public void setPrefix(String prefix) {
    this.prefix = prefix;
  }

  public String getIcon() {
    return icon;
  }

  public void setIcon(String icon) {
    this.icon = icon;
  }

  public List<MtbListResultContextDto> getContexts() {
    return contexts;
  }

  public void setContexts(
      List<MtbListResultContextDto> contexts) {
    this.contexts = contexts;
  }

  public List<MtbListResultColumnDto> getColumns() {
    return columns;
  }

  public void setColumns(List<MtbListResultColumnDto> columns) {
    this.columns = columns;
  }

  /**
   * The scalar strings are quoted, so a null uuid prints as 'null'. documentId, contexts and
   * columns print through their own toString.
   */
  public String toString() {
    return "MtbListResultRowDto{" +
        "uuid='" + uuid + '\'' +
        ", documentId=" + documentId +
        ", webId='" + webId + '\'' +
        ", prefix='" + prefix + '\'' +
        ", icon='" + icon + '\'' +
        ", contexts=" + contexts +
        ", columns=" + columns +
        '}';
  }
}
