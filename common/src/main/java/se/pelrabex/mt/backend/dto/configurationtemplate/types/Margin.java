package se.pelrabex.mt.backend.dto.configurationtemplate.types;

/**
 * Margin class for the element margin (paperlayout): top, bottom, left and right as child values.
 */
public class Margin {

    private Float top;
    private Float bottom;
    private Float left;
    private Float right;

    public Float getTop() {
        return this.top;
    }

    public void setTop(Float v) {
        this.top = v;
    }

    public Float getBottom() {
        return this.bottom;
    }

    public void setBottom(Float v) {
        this.bottom = v;
    }

    public Float getLeft() {
        return this.left;
    }

    public void setLeft(Float v) {
        this.left = v;
    }

    public Float getRight() {
        return this.right;
    }

    public void setRight(Float v) {
        this.right = v;
    }
}
