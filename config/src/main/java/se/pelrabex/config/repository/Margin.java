/*
 * Four float margins, top, bottom, left and right, set at construction or through the setters and
 * read through the interface getters. clone copies all four into a new Margin, so changing the
 * copy leaves this one as it was.
 */
package se.pelrabex.config.repository;

public class Margin implements IMargin {

    private float top;
    private float bottom;
    private float left;
    private float right;

    public Margin() {

    }

    /**
     * Arguments run top, bottom, left, right, and clone passes them back in that same order.
     */
    public Margin(float top, float bottom, float left, float right) {
        this.top = top;
        this.bottom = bottom;
        this.left = left;
        this.right = right;
    }

    public void setTop(float top) {
        this.top = top;
    }

    public void setBottom(float bottom) {
        this.bottom = bottom;
    }

    public void setLeft(float left) {
        this.left = left;
    }

    public void setRight(float right) {
        this.right = right;
    }

    @Override
    public float getTop() {
        return top;
    }

    @Override
    public float getBottom() {
        return bottom;
    }

    @Override
    public float getLeft() {
        return left;
    }

    @Override
    public float getRight() {
        return right;
    }

    @Override
    public IMargin clone() {
        return new Margin(top, bottom, left, right);
    }
}
