package se.pelrabex.mt.tools.geom;

import java.awt.geom.Dimension2D;

/**
 * Size arithmetic.
 */
public final class Geometry {

    private Geometry() {
    }

    /**
     * Scales a size up or down, keeping its aspect ratio, so it just fits in the box. For example
     * 20x10 in a 40x40 box gives 40x20. An empty size is returned as 0x0.
     */
    public static Dimension2D uniformScale(Dimension2D size, Dimension2D box) {
        if (size.getWidth() <= 0 || size.getHeight() <= 0) {
            return new DoubleDimension(0, 0);
        }
        double scale = Math.min(box.getWidth() / size.getWidth(), box.getHeight() / size.getHeight());
        return new DoubleDimension(size.getWidth() * scale, size.getHeight() * scale);
    }

    private static final class DoubleDimension extends Dimension2D {

        private double width;
        private double height;

        DoubleDimension(double width, double height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public double getWidth() {
            return width;
        }

        @Override
        public double getHeight() {
            return height;
        }

        @Override
        public void setSize(double width, double height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public String toString() {
            return "[" + width + "x" + height + "]";
        }
    }
}
