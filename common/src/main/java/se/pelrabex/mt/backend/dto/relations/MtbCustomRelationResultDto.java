/*
 * Carries one custom relation result as JSON, with plain getters and setters for identifiers,
 * type, variant, prefix, owning model, titles, document id and icon. The class annotations make
 * Jackson skip null properties and send serialization through the property filter with id
 * "inputFieldFilter", so the ObjectMapper in use must supply a filter for that id.
 */
package se.pelrabex.mt.backend.dto.relations;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonInclude;

import se.pelrabex.mt.backend.dto.documents.MtbDocumentIdDto;

/**
 * One result of a custom relation: a model, an object or a document. NON_NULL omits the fields that
 * do not apply to the kind of result.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonFilter("inputFieldFilter")
public class MtbCustomRelationResultDto {

  /**
   * No field depends on another, so callers fill only the fields that fit the kind of result and
   * leave the rest null, which keeps them out of the output.
   */
  private String uuid;
  private String webId;
  private String type;
  private String variant;
  private String prefix;
  private String owningModelUUID;
  private String title;
  private String rawTitle;
  private MtbDocumentIdDto documentId;
  private String icon;

  public String getUuid() {
    return uuid;
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  public String getWebId() {
    return webId;
  }

  public void setWebId(String webId) {
    this.webId = webId;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getVariant() {
    return variant;
  }

  public void setVariant(String variant) {
    this.variant = variant;
  }

  public String getPrefix() {
    return prefix;
  }

  public void setPrefix(String prefix) {
    this.prefix = prefix;
  }

  public String getOwningModelUUID() {
    return owningModelUUID;
  }

  public void setOwningModelUUID(String owningModelUUID) {
    this.owningModelUUID = owningModelUUID;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getRawTitle() {
    return rawTitle;
  }

  public void setRawTitle(String rawTitle) {
    this.rawTitle = rawTitle;
  }

  public MtbDocumentIdDto getDocumentId() {
    return documentId;
  }

  public void setDocumentId(MtbDocumentIdDto documentId) {
    this.documentId = documentId;
  }

  public String getIcon() {
    return icon;
  }

  public void setIcon(String icon) {
    this.icon = icon;
  }
}
