package se.pelrabex.mt.backend.dto.live;

/**
 * A control point of an edge.
 */
public class MtbLiveControlPointDto {

  private int x;
  private int y;

  public MtbLiveControlPointDto(int x, int y) {
    this.x = x;
    this.y = y;
  }

  public int getX() {
    return x;
  }

  public int getY() {
    return y;
  }
}
