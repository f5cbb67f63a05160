/*
 * Read-only view of an edge between two vertices, with its owning model, its drawing data (label
 * box per locale, font, colour, optional stroke, point list, router, arrow and label-rotation
 * flags) and its breakdown models. Through RestData it also carries its context and plug-in custom
 * data.
 */
package se.pelrabex.extensions.content;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.List;
import java.util.Optional;

import se.pelrabex.mt.rest.RestLocale;

/**
 * An edge in a model connecting two vertices.
 */
public interface RestEdge extends RestData {

    long getId();

    String getUUID();

    String getEdgeType();

    RestModel getModel();

    Rectangle getLabelBounds(RestLocale locale);

    Font getFont();

    Color getFontColor();

    RestVertex getFrom();

    RestVertex getTo();

    boolean isHideArrows();

    Optional<String> getStroke();

    List<Point> getPoints();

    String getRouter();

    String getTitle(RestLocale locale);

    String getRawTitle(RestLocale locale);

    boolean isRotateLabel();

    List<RestModel> getBreakdowns();
}
