/*
 * Immutable record of a model or object that a list row comes from: context type, UUID, web id,
 * prefix, title and icon, all set in the constructor. NON_NULL inclusion leaves null fields out of
 * the JSON. @JsonFilter("inputFieldFilter") means serialisation needs a filter provider that
 * registers that id, otherwise Jackson fails.
 */
package se.pelrabex.mt.backend.dto.query;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.UUID;

/**
 * A model or object that a list row is found in.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonFilter("inputFieldFilter")
public class MtbListResultContextDto {

  private MtbQueryContextType type;
  private UUID uuid;
  private String webId;
  private String prefix;
  private String title;
  private String icon;

  /**
   * There are no setters, so every value comes from this constructor. Any argument may be null and
   * is then left out of the JSON.
   */
  public MtbListResultContextDto(MtbQueryContextType type, UUID uuid, String webId, String prefix, String title, String icon) {
    this.type = type;
    this.uuid = uuid;
    this.webId = webId;
    this.prefix = prefix;
    this.title = title;
    this.icon = icon;
  }

  public MtbQueryContextType getType() {
    return type;
  }

  public UUID getUuid() {
    return uuid;
  }

  public String getWebId() {
    return webId;
  }

  public String getPrefix() {
    return prefix;
  }

  public String getTitle() {
    return title;
  }

  public String getIcon() {
    return icon;
  }
}
