/*
 * Upward variant of the move decorator. It keeps a look-and-feel handed in through setLAF, a
 * preloaded image and an icon, and reports TOP as its direction. A move is allowed only when the
 * parent check passes and an earlier sibling exists.
 */
package se.pelrabex.mt.mindmapping.laf;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.Icon;

import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.type.rule.MethodSupport;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class MoveUpDecorator extends MoveDecorator {

    /**
     * Null until setLAF is called; the atomic reference makes a value set on one thread visible to
     * getLAF on another.
     */
    private final AtomicReference<MindMapLAF> laf = new AtomicReference<>();
    private final java.awt.Image image = new HiDpiIcon(URLS.createURL("icon:ui/1")).getImage();

    public void setLAF(MindMapLAF laf) {
        this.laf.set(laf);
    }

    @Override
    MindMapLAF getLAF() {
        return laf.get();
    }

    public UUID getUUID() {
        return UUID.fromString("c1b21df7-dc95-418c-91bd-39b983c19906");
    }

    public Icon getIcon() {
        return new HiDpiIcon(URLS.createURL("icon:o24/arrow_up.png"));
    }

    @Override
    java.awt.Image getImage() {
        return image;
    }

    @Override
    public boolean canMove(MTCompleteVertex vertex) {
        if (!super.canMove(vertex)) {
            return false;
        }
        final int index = MindMapLAF.getIndex(vertex);
        // Example: if the siblings have indexes 0 and 2 and this vertex has index 1, sibling 0 is
        // lower, so the result is true; at index 0 it is false.
        return MindMapLAF.getSiblings(vertex).stream().filter(v -> MindMapLAF.getIndex(v) < index).findAny().isPresent();
    }
    
    @Override
    MethodSupport.Direction getDirection() {
        return MethodSupport.Direction.TOP;
    }
}
