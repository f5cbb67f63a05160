/*
 * One search hit, serialized to JSON under short property names such as "c" and "t". Fields that
 * are null are left out of the JSON. The entry kind is an EntryType enum inside the object, but it
 * passes through the accessors as its short string code, so JSON carries "o" rather than "OBJECT".
 */
package se.pelrabex.mt.backend.dto.live;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.UUID;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class MtbLiveSearchResultDto {

  public enum EntryType {

    /**
     * Each constant has a distinct code, and forCode compares whole strings. So "m" resolves to
     * MODEL and "mt" resolves to MATRIX, with no prefix clash between them.
     */
    MODEL("m"), OBJECT("o"), DOCUMENT("d"), LIST("l"), MATRIX("mt");

    private final String code;

    EntryType(String code) {
      this.code = code;
    }

    public String getCode() {
      return code;
    }

    /**
     * Scans every constant and compares its code with equals. An unknown code returns null. A null
     * code also returns null, because no code equals null.
     */
    public static EntryType forCode(String code) {
      return Arrays.stream(values()).filter(entryType -> entryType.getCode().equals(code)).findAny()
        .orElse(null);
    }

  }

  @JsonProperty("c")
  private EntryType type;
  @JsonProperty("i")
  private String icon;
  @JsonProperty("id")
  private String objectId;
  @JsonProperty("ref")
  private String objectRef;

  @JsonProperty("k")
  private String snippet;

  @JsonProperty("v")
  private String id;

  @JsonProperty("did")
  private UUID descriptionUUID;

  @JsonProperty("t")
  private String title;

  /**
   * Leaves every field null, so a freshly built result serializes as an empty JSON object until
   * fields are set.
   */
  public MtbLiveSearchResultDto() {

  }

  /**
   * Assigns all eight values directly and does no lookup or validation, so a null entryType leaves
   * the type unset.
   */
  public MtbLiveSearchResultDto(EntryType entryType, String icon, String objectId, String objectRef, String snippet,
    String id, UUID descriptionUUID, String title) {
    this.type = entryType;
    this.icon = icon;
    this.objectId = objectId;
    this.objectRef = objectRef;
    this.snippet = snippet;
    this.id = id;
    this.descriptionUUID = descriptionUUID;
    this.title = title;
  }

  /**
   * Returns the code, not the enum name. For example, OBJECT is returned as "o". Returns null when
   * type is unset.
   */
  public String getType() {
    return type == null ? null : type.getCode();
  }

  /**
   * Converts a code back through forCode. For example, "d" gives DOCUMENT, while "x" gives null,
   * and getType then returns null, so "c" is left out of the JSON.
   */
  public void setType(String type) {
    this.type = EntryType.forCode(type);
  }

  @JsonIgnore
  public void setType(EntryType type) {
    this.type = type;
  }

  public String getIcon() {
    return icon;
  }

  public void setIcon(String icon) {
    this.icon = icon;
  }

  public String getObjectId() {
    return objectId;
  }

  public void setObjectId(String objectId) {
    this.objectId = objectId;
  }

  public String getObjectRef() {
    return objectRef;
  }

  public void setObjectRef(String objectRef) {
    this.objectRef = objectRef;
  }

  public String getSnippet() {
    return snippet;
  }

  public void setSnippet(String snippet) {
    this.snippet = snippet;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public UUID getDescriptionUUID() {
    return descriptionUUID;
  }

  public void setDescriptionUUID(UUID descriptionUUID) {
    this.descriptionUUID = descriptionUUID;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

}
