/*
 * Carries one edge of the live data: its id, type, the ids of the ends it runs from and to,
 * drawing settings (font, stroke, arrow hiding, label rotation), route control points, a router
 * name, and per-locale titles and label bounds. It is a plain mutable bean with no logic of its
 * own.
 */
package se.pelrabex.mt.backend.dto.live;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MtbLiveEdgeDto {

  private long id;
  private String edgeType;
  /**
   * Primitive longs default to 0, so an edge whose ends were never set reads as running from 0 to
   * 0.
   */
  private long from;
  private long to;
  /**
   * Collection fields start empty so a new edge returns empty maps and lists rather than null; the
   * getters hand back these same instances, so callers can add to them directly, while the setters
   * can still replace them with null.
   */
  private Map<MtbLiveLocaleDto, MtbLiveBoundsDto> labelBounds = new HashMap<>();
  private MtbLiveFontPropertiesDto font;
  private boolean isHideArrows;
  private MtbLiveStrokeDto stroke;
  private List<MtbLiveControlPointDto> controlPoints = new ArrayList<>();
  private String router;
  private Map<MtbLiveLocaleDto, String> titles = new HashMap<>();
  private boolean isRotateLabel;

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  public String getEdgeType() {
    return edgeType;
  }

  public void setEdgeType(String edgeType) {
    this.edgeType = edgeType;
  }

  public long getFrom() {
    return from;
  }

  public void setFrom(long from) {
    this.from = from;
  }

  public long getTo() {
    return to;
  }

  public void setTo(long to) {
    this.to = to;
  }

  public Map<MtbLiveLocaleDto, MtbLiveBoundsDto> getLabelBounds() {
    return labelBounds;
  }

  public void setLabelBounds(
      Map<MtbLiveLocaleDto, MtbLiveBoundsDto> labelBounds) {
    this.labelBounds = labelBounds;
  }

  public MtbLiveFontPropertiesDto getFont() {
    return font;
  }

  public void setFont(MtbLiveFontPropertiesDto font) {
    this.font = font;
  }

  public boolean isHideArrows() {
    return isHideArrows;
  }

  public void setHideArrows(boolean hideArrows) {
    isHideArrows = hideArrows;
  }

  public MtbLiveStrokeDto getStroke() {
    return stroke;
  }

  public void setStroke(MtbLiveStrokeDto stroke) {
    this.stroke = stroke;
  }

  public List<MtbLiveControlPointDto> getControlPoints() {
    return controlPoints;
  }

  public void setControlPoints(
      List<MtbLiveControlPointDto> controlPoints) {
    this.controlPoints = controlPoints;
  }

  public String getRouter() {
    return router;
  }

  public void setRouter(String router) {
    this.router = router;
  }

  public Map<MtbLiveLocaleDto, String> getTitles() {
    return titles;
  }

  public void setTitles(Map<MtbLiveLocaleDto, String> titles) {
    this.titles = titles;
  }

  public boolean isRotateLabel() {
    return isRotateLabel;
  }

  public void setRotateLabel(boolean rotateLabel) {
    isRotateLabel = rotateLabel;
  }
}
