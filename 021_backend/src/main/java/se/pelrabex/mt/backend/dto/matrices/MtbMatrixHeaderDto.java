/*
 * Holds the header data of an entry whose kind is an MtbQueryType. The fields are a UUID, a
 * document id, a web id, a prefix, a title and an icon. It has no logic: NON_NULL omits unset
 * fields, and the class takes part in "inputFieldFilter" filtering, so the ObjectMapper writing it
 * must have that filter registered.
 */
package se.pelrabex.mt.backend.dto.matrices;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.UUID;

import se.pelrabex.mt.backend.dto.documents.MtbDocumentIdDto;
import se.pelrabex.mt.backend.dto.query.MtbQueryType;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonFilter("inputFieldFilter")
public class MtbMatrixHeaderDto {
  private MtbDocumentIdDto documentId;
  private UUID uuid;
  private String webId;
  private String title;
  private String icon;
  private String prefix;
  private MtbQueryType type;

  /**
   * No-argument constructor for JSON binding. Every field then starts null.
   */
  public MtbMatrixHeaderDto() {
  }

  /**
   * The parameter order differs from the field order: type, uuid, documentId, webId, prefix,
   * title, icon. Four of these are Strings, so a swapped webId, prefix, title or icon still
   * compiles.
   */
  public MtbMatrixHeaderDto(MtbQueryType type, UUID uuid, MtbDocumentIdDto documentId, String webId, String prefix, String title, String icon) {
    this.type = type;
    this.uuid = uuid;
    this.documentId = documentId;
    this.webId = webId;
    this.prefix = prefix;
    this.title = title;
    this.icon = icon;
  }

  public MtbQueryType getType() {
    return type;
  }

  public void setType(final MtbQueryType type) {
    this.type = type;
  }

  public UUID getUuid() {
    return uuid;
  }

  public MtbDocumentIdDto getDocumentId() {
    return documentId;
  }

  public void setDocumentId(MtbDocumentIdDto documentId) {
    this.documentId = documentId;
  }

  public void setUuid(UUID uuid) {
    this.uuid = uuid;
  }

  public String getWebId() {
    return webId;
  }

  public void setWebId(String webId) {
    this.webId = webId;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getIcon() {
    return icon;
  }

  public void setIcon(String icon) {
    this.icon = icon;
  }

  public String getPrefix() {
    return prefix;
  }

  public void setPrefix(String prefix) {
    this.prefix = prefix;
  }

  /**
   * String fields are wrapped in single quotes, so a null title prints as 'null' and an empty one
   * as ''. Non-string fields print without quotes.
   */
  @Override
  public String toString() {
    return "MtbMatrixHeaderDto{" +
      "documentId=" + documentId +
      ", uuid=" + uuid +
      ", webId='" + webId + '\'' +
      ", title='" + title + '\'' +
      ", icon='" + icon + '\'' +
      ", prefix='" + prefix + '\'' +
      ", type=" + type +
      '}';
  }
}
