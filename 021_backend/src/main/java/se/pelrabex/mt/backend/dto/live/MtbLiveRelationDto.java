/*
 * Describes one relation edge as seen from a model object: the edge type, the object on the far
 * side (its id, reference, prefix, type and icon), locale-keyed titles, and the reference of the
 * owning model.
 */
package se.pelrabex.mt.backend.dto.live;

import java.util.HashMap;
import java.util.Map;

public class MtbLiveRelationDto {
  private String edgeType;
  /**
   * Holds a numeric id as a long, and objectRef holds a separate string reference. The class never
   * checks that the two point to the same object.
   */
  private long objectId;
  private String objectRef;
  private String objectPrefix;
  private String objectType;
  private String icon;
  /**
   * Starts empty, so addTitle works on a fresh instance without calling setTitles first.
   */
  private Map<MtbLiveLocaleDto, String> titles = new HashMap<>();
  private String owningModelRef;

  public String getEdgeType() {
    return edgeType;
  }

  public void setEdgeType(String edgeType) {
    this.edgeType = edgeType;
  }

  public long getObjectId() {
    return objectId;
  }

  public void setObjectId(long objectId) {
    this.objectId = objectId;
  }

  public String getObjectRef() {
    return objectRef;
  }

  public void setObjectRef(String objectRef) {
    this.objectRef = objectRef;
  }

  public String getObjectType() {
    return objectType;
  }

  public void setObjectType(String objectType) {
    this.objectType = objectType;
  }

  public String getIcon() {
    return icon;
  }

  public void setIcon(String icon) {
    this.icon = icon;
  }

  public Map<MtbLiveLocaleDto, String> getTitles() {
    return titles;
  }

  public void setTitles(Map<MtbLiveLocaleDto, String> titles) {
    this.titles = titles;
  }

  /**
   * Puts the entry into whatever map titles holds right now. A repeated locale overwrites the old
   * value. If setTitles was called with null, this call throws a NullPointerException.
   */
  public void addTitle(MtbLiveLocaleDto locale, String value) {
    titles.put(locale, value);
  }

  public String getOwningModelRef() {
    return owningModelRef;
  }

  public void setOwningModelRef(String owningModelRef) {
    this.owningModelRef = owningModelRef;
  }

  public String getObjectPrefix() {
    return objectPrefix;
  }

  public void setObjectPrefix(String objectPrefix) {
    this.objectPrefix = objectPrefix;
  }

}
