/*
 * Mutable bean for a layer type: numeric id and UUID, place in the z-order, the model type and
 * object types it applies to, an icon and titles per locale. Every field has a setter and no
 * defaults are enforced, so the caller decides which fields to fill.
 */
package se.pelrabex.mt.backend.dto.live;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A layer type of the repository; the background layer is the one not stored in the repository.
 */
public class MtbLiveLayerDto {

  /**
   * Defaults to false, so a layer counts as stored unless this flag is set.
   */
  private boolean backgroundLayer;
  private long id;
  private UUID uuid;
  private int zOrder;
  private String modelType;
  /**
   * The objectTypes list and the titles map start empty, so the getters never return null unless a
   * setter was given null.
   */
  private List<String> objectTypes = new ArrayList<>();
  private String icon;
  private Map<MtbLiveLocaleDto, String> titles = new HashMap<>();

  public boolean isBackgroundLayer() {
    return backgroundLayer;
  }

  public void setBackgroundLayer(boolean backgroundLayer) {
    this.backgroundLayer = backgroundLayer;
  }

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  public UUID getUuid() {
    return uuid;
  }

  public void setUuid(UUID uuid) {
    this.uuid = uuid;
  }

  /**
   * The lowercase z in getzOrder and setzOrder makes bean-property derivation yield zOrder, which
   * matches the field. A getZOrder accessor would be read as ZOrder or zorder, depending on the
   * naming rules in use.
   */
  public int getzOrder() {
    return zOrder;
  }

  public void setzOrder(int zOrder) {
    this.zOrder = zOrder;
  }

  public String getModelType() {
    return modelType;
  }

  public void setModelType(String modelType) {
    this.modelType = modelType;
  }

  public List<String> getObjectTypes() {
    return objectTypes;
  }

  public void setObjectTypes(List<String> objectTypes) {
    this.objectTypes = objectTypes;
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
}
