package se.pelrabex.mt.backend.dto.live;

import java.util.ArrayList;
import java.util.List;

/**
 * The breakdown marker of an edge: where it is drawn and the web ids of the models it leads to.
 */
public class MtbLiveEdgeBreakdownDto {

  private int x;
  private int y;
  private List<String> modelWebIds = new ArrayList<>();

  public int getX() {
    return x;
  }

  public void setX(int x) {
    this.x = x;
  }

  public int getY() {
    return y;
  }

  public void setY(int y) {
    this.y = y;
  }

  public List<String> getModelWebIds() {
    return modelWebIds;
  }

  public void setModelWebIds(List<String> modelWebIds) {
    this.modelWebIds = modelWebIds;
  }

  public void addModelWebId(String webId) {
    modelWebIds.add(webId);
  }
}
