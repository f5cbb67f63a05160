/*
 * Stores four margin lengths that the getters return as given; the constructor takes them as left,
 * right, top, bottom, unlike the top-first getter order.
 */
package se.pelrabex.mt.measurement.impl;

import se.pelrabex.mt.measurement.Length;
import se.pelrabex.mt.measurement.PaperMargins;

public class DefaultPaperMargins implements PaperMargins {

    private final Length left;
    private final Length right;
    private final Length top;
    private final Length bottom;

    public DefaultPaperMargins(Length left, Length right, Length top, Length bottom) {
        this.left = left;
        this.right = right;
        this.top = top;
        this.bottom = bottom;
    }

    /**
     * All four sides share one 2cm Length parsed at 96 dpi; Length arithmetic returns new objects,
     * so the sharing does not let one side change another.
     */
    public DefaultPaperMargins() {
        Length length = new Length("2cm");
        this.top = this.bottom = this.left = this.right = length;
    }

    @Override
    public Length getTopMargin() {
        return top;
    }

    @Override
    public Length getBottomMargin() {
        return bottom;
    }

    @Override
    public Length getLeftMargin() {
        return left;
    }

    @Override
    public Length getRightMargin() {
        return right;
    }
}
