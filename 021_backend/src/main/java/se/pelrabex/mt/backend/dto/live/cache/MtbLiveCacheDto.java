/*
 * Bundles four lists (cached models, objects, custom relations and attribute types) into one JSON
 * payload. Each list starts empty, so a new instance serialises all four as empty arrays. NON_NULL
 * drops a list only after a setter has replaced it with null.
 */
package se.pelrabex.mt.backend.dto.live.cache;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class MtbLiveCacheDto {

  /**
   * The getters return these list objects themselves, so callers can add to them in place without
   * calling a setter.
   */
  private List<MtbLiveCachedModelDto> models = new ArrayList<>();
  private List<MtbLiveCachedObjectDto> objects = new ArrayList<>();
  private List<MtbLiveCachedCustomRelationDto> relations = new ArrayList<>();
  private List<MtbLiveCachedAttributeTypeDto> attributeTypes = new ArrayList<>();

  public List<MtbLiveCachedModelDto> getModels() {
    return this.models;
  }

  public void setModels(List<MtbLiveCachedModelDto> models) {
    this.models = models;
  }

  public List<MtbLiveCachedObjectDto> getObjects() {
    return this.objects;
  }

  public void setObjects(List<MtbLiveCachedObjectDto> objects) {
    this.objects = objects;
  }

  public List<MtbLiveCachedCustomRelationDto> getRelations() {
    return this.relations;
  }

  public void setRelations(List<MtbLiveCachedCustomRelationDto> relations) {
    this.relations = relations;
  }

  public List<MtbLiveCachedAttributeTypeDto> getAttributeTypes() {
    return this.attributeTypes;
  }

  public void setAttributeTypes(List<MtbLiveCachedAttributeTypeDto> attributeTypes) {
    this.attributeTypes = attributeTypes;
  }
}
