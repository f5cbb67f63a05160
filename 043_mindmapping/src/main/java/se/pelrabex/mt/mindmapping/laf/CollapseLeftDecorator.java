/*
 * Gives CollapseDecorator the LEFT direction and an injected MindMapLAF. The toggle then sits at
 * the vertex's left edge and acts on left-side branches; setLAF must run before use.
 */
package se.pelrabex.mt.mindmapping.laf;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

public class CollapseLeftDecorator extends CollapseDecorator {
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
    return UUID.fromString("4eeb15a6-4100-48b2-afa5-ccd12411259c");
  }

  @Override
  MindMapLAF.LayoutDirection getDirection() {
    return MindMapLAF.LayoutDirection.LEFT;
  }
}
