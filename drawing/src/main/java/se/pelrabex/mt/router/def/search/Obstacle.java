package se.pelrabex.mt.router.def.search;

import java.awt.Rectangle;

/**
 * An axis-aligned box that routes must go around, given by its left/top corner (x1, y1) and its
 * right/bottom corner (x2, y2).
 */
public class Obstacle {
  public final int x1;
  public final int y1;
  public final int x2;
  public final int y2;

  public Obstacle(Rectangle bounds) {
    this.x1 = bounds.x;
    this.y1 = bounds.y;
    this.x2 = bounds.x + bounds.width;
    this.y2 = bounds.y + bounds.height;
  }
}
