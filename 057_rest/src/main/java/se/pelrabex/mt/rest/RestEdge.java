package se.pelrabex.mt.rest;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.List;
import java.util.Optional;

/**
 * An edge in a model connecting two vertices.
 */
public interface RestEdge extends RestData {

    long getId();

    String getUUID();

    String getEdgeType();

    RestModel getModel();

    RestVertex getFrom();

    RestVertex getTo();

    /**
     * Label bounds depend on the locale, because the title text changes with the language.
     */
    Rectangle getLabelBounds(RestLocale locale);

    Font getFont();

    /**
     * The font colour is separate from the stroke, which is given only as an optional SVG string.
     */
    Color getFontColor();

    boolean isHideArrows();

    /**
     * @return stroke of edge as usable in SVG
     */
    Optional<String> getStroke();

    /**
     * Breakpoints of line segments.
     *
     * @return points defining the edge
     */
    List<Point> getPoints();

    String getRouter();

    String getTitle(RestLocale locale);

    /**
     * Both the raw and the interpreted title take a locale.
     */
    String getRawTitle(RestLocale locale);

    boolean isRotateLabel();

    /**
     * Models broken down by this edge.
     *
     * @return models.
     */
    List<RestModel> getBreakdowns();
}
