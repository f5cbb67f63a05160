package se.pelrabex.mt.backend.dto.live;

import java.awt.Rectangle;

/**
 * A rectangle of the drawing: a vertex or the label of a vertex or edge.
 */
public class MtbLiveBoundsDto {

  private int x;
  private int y;
  private int width;
  private int height;

  public MtbLiveBoundsDto(Rectangle bounds) {
    this.x = bounds.x;
    this.y = bounds.y;
    this.width = bounds.width;
    this.height = bounds.height;
  }

  public int getX() {
    return x;
  }

  public int getY() {
    return y;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }
}
