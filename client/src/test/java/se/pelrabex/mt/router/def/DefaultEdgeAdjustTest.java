/*
 * Checks that adjusting one edge against one obstacle gives a path that no longer crosses it. The
 * current path runs right from (40,20) to (100,20), down to (100,120), then right to (200,120).
 * Its vertical middle segment at x = 100 passes through the obstacle, which spans x 90 to 130 and
 * y 50 to 90.
 */
package se.pelrabex.mt.router.def;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import se.pelrabex.extensions.router.EdgeRouter;

/**
 * The default router lays out an edge again around the shapes that it is told to avoid.
 */
class DefaultEdgeAdjustTest {

    @Test
    void aMiddleSegmentIsMovedOffAShapeToAvoid() {
        Shape from = new Rectangle(0, 0, 40, 40);
        Shape to = new Rectangle(200, 100, 40, 40);
        Rectangle obstacle = new Rectangle(90, 50, 40, 40);
        List<List<Point>> result = new ArrayList<>();
        EdgeRouter.AdjustInfo info = new EdgeRouter.AdjustInfo() {
            public Shape getFrom() { return from; }
            public Shape getTo() { return to; }
            public List<Point> getCurrentPoints() {
                return Arrays.asList(new Point(40, 20), new Point(100, 20), new Point(100, 120), new Point(200, 120));
            }
            public void setNewPoints(List<Point> points) { result.add(points); }
        };

        new DefaultEdgeRouter().adjust(Collections.singletonList(info), Collections.singleton(obstacle));

        // Only the last list given to setNewPoints is checked; if no list was given, get(-1)
        // throws and the test fails.
        List<Point> points = result.get(result.size() - 1);
        for (int i = 0; i < points.size() - 1; i++) {
            assertFalse(new Line2D.Double(points.get(i), points.get(i + 1)).intersects(obstacle), points.toString());
        }
    }
}
