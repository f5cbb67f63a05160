/*
 * Gives CollapseDecorator the RIGHT direction and an injected MindMapLAF. The toggle then sits at
 * the vertex's right edge and acts on right-side branches; setLAF must run before use.
 */
package se.pelrabex.mt.mindmapping.laf;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

public class CollapseRightDecorator extends CollapseDecorator {
  private final AtomicReference<MindMapLAF> laf = new AtomicReference<>();

  @Override
  MindMapLAF getLAF() {
    return laf.get();
  }

  public void setLAF(MindMapLAF laf) {
    this.laf.set(laf);
  }

  @Override
  public UUID getUUID() {
    return UUID.fromString("8a9df4ea-3646-4256-b500-91a2ea84e677");
  }

  @Override
  MindMapLAF.LayoutDirection getDirection() {
    return MindMapLAF.LayoutDirection.RIGHT;
  }
}
