/*
 * Holds a paper size, an orientation and margins, none of which can be changed once set, and works
 * out the drawable area by subtracting the margins from the paper's width or height. The
 * subtraction uses Length arithmetic, so the margins must carry the same dpi as the size.
 */
package se.pelrabex.mt.measurement.impl;

import se.pelrabex.mt.measurement.Length;
import se.pelrabex.mt.measurement.PaperLayout;
import se.pelrabex.mt.measurement.PaperMargins;
import se.pelrabex.mt.measurement.PaperOrientation;
import se.pelrabex.mt.measurement.PaperSize;
import se.pelrabex.mt.measurement.Unit;

public class DefaultPaperLayout implements PaperLayout {

    private final PaperSize size;
    private final PaperOrientation orientation;
    private final PaperMargins margins;

    public DefaultPaperLayout(PaperSize size, PaperOrientation orientation, PaperMargins margins) {
        this.size = size;
        this.orientation = orientation;
        this.margins = margins;
    }

    /**
     * Defaults are the A4 constant, landscape orientation and margins of 2cm on every side at 96
     * dpi.
     */
    public DefaultPaperLayout() {
        size = StandardPaperSizes.A4;
        orientation = PaperOrientation.LANDSCAPE;
        margins = new DefaultPaperMargins();
    }

    @Override
    public PaperSize getSize() {
        return size;
    }

    @Override
    public PaperOrientation getOrientation() {
        return orientation;
    }

    @Override
    public PaperMargins getMargins() {
        return margins;
    }

    // Falls back to the full width when the margins leave no room.
    @Override
    public Length getContentWidth() {
        // Each subtract throws IllegalArgumentException if a margin's dpi differs from the
        // width's; with the 2cm default margins, a 210mm width gives 170mm.
        Length length = 
                size.getWidth().subtract(margins.getLeftMargin()).subtract(margins.getRightMargin());
        // The test is strictly greater than zero, so an exact zero also falls back: a 100mm width
        // with 50mm margins on each side returns 100mm.
        return(length.get(Unit.PX) > 0 ? length : size.getWidth());
    }

    // Falls back to the full height when the margins leave no room.
    @Override
    public Length getContentHeight() {
        Length length = size.getHeight().subtract(margins.getTopMargin()).subtract(margins.getBottomMargin());
        return(length.get(Unit.PX) > 0 ? length : size.getHeight());
    }
}
