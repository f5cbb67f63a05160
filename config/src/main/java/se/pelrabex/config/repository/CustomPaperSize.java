/*
 * Holds a paper size's width and height as floats that the setters can change; clone gives a
 * separate copy with the same two values.
 */
package se.pelrabex.config.repository;

public class CustomPaperSize implements ICustomPaperSize {

    private float width;
    private float height;

    /**
     * Leaves width and height at 0 until the setters run.
     */
    public CustomPaperSize() {

    }

    public CustomPaperSize(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    @Override
    public float getWidth() {
        return width;
    }

    @Override
    public float getHeigth() {
        return height;
    }

    @Override
    public IPaperSize clone() {
        return new CustomPaperSize(width, height);
    }
}
