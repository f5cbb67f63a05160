/*
 * Exposes draw and fill operations that each take a java.awt Shape.
 */
package se.pelrabex.mt.renderer.canvas;

import java.awt.Shape;

public class CanvasWriter {

    public void draw(Shape shape) {

    }

    public void fill(Shape shape) {

    }
}
