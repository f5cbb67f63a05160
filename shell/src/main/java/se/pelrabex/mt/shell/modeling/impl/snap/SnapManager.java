package se.pelrabex.mt.shell.modeling.impl.snap;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;

/**
 * Aligns the symbols that the user moves in a model; the look and feels of the model types give
 * the shapes that are aligned.
 */
public class SnapManager {

    /**
     * How near, in pixels, a centre must come to another's to be aligned with it.
     */
    private static final int DISTANCE = 6;

    private final List<ModelingLookAndFeel> lafs = new ArrayList<>();

    public synchronized void setLafs(List<ModelingLookAndFeel> lafs) {
        this.lafs.clear();
        this.lafs.addAll(lafs);
    }

    /**
     * @param moving the vertices being moved
     * @param bounds where the lead of the moving vertices would go
     * @return the shift that puts the centre of the bounds in line with the centre of the nearest
     *         other movable vertex of the model, on each axis where one is near enough
     */
    public synchronized Point snap(MTCompleteModel model, Collection<MTCompleteVertex> moving, Rectangle bounds) {
        int bestX = DISTANCE + 1;
        int bestY = DISTANCE + 1;
        for (MTCompleteVertex other : model.getVertices()) {
            if (moving.contains(other) || Boolean.FALSE.equals(ModelingLookAndFeel.findPrio(lafs, model.getType(),
                    laf -> laf.isMovable(other)).orElse(null))) {
                continue;
            }
            Rectangle target = other.getBounds();
            int dx = (int) Math.round(target.getCenterX() - bounds.getCenterX());
            int dy = (int) Math.round(target.getCenterY() - bounds.getCenterY());
            if (Math.abs(dx) < Math.abs(bestX)) {
                bestX = dx;
            }
            if (Math.abs(dy) < Math.abs(bestY)) {
                bestY = dy;
            }
        }
        return new Point(Math.abs(bestX) <= DISTANCE ? bestX : 0, Math.abs(bestY) <= DISTANCE ? bestY : 0);
    }
}
