/*
 * Describes one relation kind shown in a matrix: the relation type, whether the type's default
 * icon is used, icon URLs keyed by language UUID, an optional list UUID and an edge type string.
 * Jackson leaves out null fields when writing it, so unset object fields vanish from the JSON,
 * while the primitive defaultIcon is always written.
 */
package se.pelrabex.mt.backend.dto.matrices;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Map;
import java.util.UUID;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class MtbMatrixRelationDto {
  private MatrixRelationType type;
  /**
   * Primitive, so it defaults to false and is always present in the output despite NON_NULL.
   */
  private boolean defaultIcon;
  /**
   * Keyed by language UUID; the map passed in is stored as is, so later changes by the caller show
   * through here.
   */
  private Map<UUID, String> iconURLByLanguage;
  private UUID list;
  private String edgeType;

  public MtbMatrixRelationDto() {}

  public MtbMatrixRelationDto(MatrixRelationType type, boolean defaultIcon,
      Map<UUID, String> iconURLByLanguage, UUID list, String edgeType) {
    this.type = type;
    this.defaultIcon = defaultIcon;
    this.iconURLByLanguage = iconURLByLanguage;
    this.list = list;
    this.edgeType = edgeType;
  }

  public MatrixRelationType getType() {
    return type;
  }

  public void setType(MatrixRelationType type) {
    this.type = type;
  }

  public boolean isDefaultIcon() {
    return defaultIcon;
  }

  public void setDefaultIcon(boolean defaultIcon) {
    this.defaultIcon = defaultIcon;
  }

  public Map<UUID, String> getIconURLByLanguage() {
    return iconURLByLanguage;
  }

  public void setIconURLByLanguage(Map<UUID, String> iconURLByLanguage) {
    this.iconURLByLanguage = iconURLByLanguage;
  }

  public UUID getList() {
    return list;
  }

  public void setList(UUID list) {
    this.list = list;
  }

  public String getEdgeType() {
    return edgeType;
  }

  public void setEdgeType(String edgeType) {
    this.edgeType = edgeType;
  }

  /**
   * list and edgeType are wrapped in single quotes, so a null value prints as 'null'.
   */
  public String toString() {
    return "MtbMatrixRelationDto{" +
        "type=" + type +
        ", defaultIcon=" + defaultIcon +
        ", iconURLByLanguage=" + iconURLByLanguage +
        ", list='" + list + '\'' +
        ", edgeType='" + edgeType + '\'' +
        '}';
  }

  /**
   * Each constant pairs a message key with a default icon reference; PARTICIPATES_IN,
   * CUSTOM_RELATIONS and CONNECTED_TO share the same icon string.
   */
  @SuppressWarnings("unused")
  public enum MatrixRelationType {
    PARTICIPATES_IN("Relation.usedIn", "icon:t16/check.png"),
    RELATIONS("Relation.relations", "icon:edge/16/FLOW"),
    CUSTOM_RELATIONS("Relation.customRelations", "icon:t16/check.png"),
    CONNECTED_TO("Relation.connectedTo", "icon:t16/check.png"),
    MAINTAINER("Relation.modeler", "icon:t16/wf_small_maintenance.png"),
    REVIEWER("Relation.reviewer", "icon:t16/wf_small_under_review.png"),
    APPROVER("Relation.approver", "icon:t16/wf_small_under_approval.png");

    private final String name;
    private final String defaultIcon;

    MatrixRelationType(String nameKey, String defaultIcon) {
      this.name = nameKey;
      this.defaultIcon = defaultIcon;
    }

    /**
     * Returns the key given to the constructor, not the constant's name(): MAINTAINER gives
     * "Relation.modeler", not "MAINTAINER".
     */
    public String getName() {
      return name;
    }

    public String getDefaultIcon() {
      return defaultIcon;
    }
  }
}
