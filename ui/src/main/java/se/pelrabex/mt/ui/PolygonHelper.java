package se.pelrabex.mt.ui;

import java.awt.Rectangle;
import java.awt.geom.Area;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Geometry helpers for areas made of polygons.
 */
public class PolygonHelper {

    private PolygonHelper() {
    }

    /**
     * Finds a point that lies inside an area, which need not be convex or connected. Horizontal
     * lines through the area are crossed with its edges; the middle of the first stretch between
     * two crossings that lies inside is returned.
     *
     * @return a point inside the area, or the centre of its bounds if none was found (for example
     *         for an empty area)
     */
    public static Point2D findAnyPointInPolygonalArea(Area area) {
        Rectangle bounds = area.getBounds();
        Point2D fallback = new Point2D.Double(bounds.getCenterX(), bounds.getCenterY());
        if (area.isEmpty()) {
            return fallback;
        }
        List<double[]> edges = edges(area);
        // Lines at the middle first, then at other fractions of the height.
        double[] fractions = {0.5, 0.25, 0.75, 0.125, 0.375, 0.625, 0.875};
        for (double f : fractions) {
            double y = bounds.getY() + bounds.getHeight() * f;
            List<Double> xs = new ArrayList<>();
            for (double[] e : edges) {
                double y1 = e[1];
                double y2 = e[3];
                // Half-open test, so a vertex shared by two edges counts once.
                if ((y1 <= y && y < y2) || (y2 <= y && y < y1)) {
                    xs.add(e[0] + (y - y1) * (e[2] - e[0]) / (y2 - y1));
                }
            }
            Collections.sort(xs);
            for (int i = 0; i + 1 < xs.size(); i++) {
                Point2D p = new Point2D.Double((xs.get(i) + xs.get(i + 1)) / 2, y);
                if (area.contains(p)) {
                    return p;
                }
            }
        }
        return fallback;
    }

    /**
     * The straight edges of the area as {x1, y1, x2, y2}; curves are flattened.
     */
    private static List<double[]> edges(Area area) {
        List<double[]> edges = new ArrayList<>();
        PathIterator it = area.getPathIterator(null, 0.5);
        double[] c = new double[6];
        double startX = 0;
        double startY = 0;
        double lastX = 0;
        double lastY = 0;
        while (!it.isDone()) {
            switch (it.currentSegment(c)) {
                case PathIterator.SEG_MOVETO -> {
                    startX = lastX = c[0];
                    startY = lastY = c[1];
                }
                case PathIterator.SEG_LINETO -> {
                    edges.add(new double[]{lastX, lastY, c[0], c[1]});
                    lastX = c[0];
                    lastY = c[1];
                }
                case PathIterator.SEG_CLOSE -> {
                    edges.add(new double[]{lastX, lastY, startX, startY});
                    lastX = startX;
                    lastY = startY;
                }
                default -> {
                    // flattening leaves only moves, lines and closes
                }
            }
            it.next();
        }
        return edges;
    }
}
