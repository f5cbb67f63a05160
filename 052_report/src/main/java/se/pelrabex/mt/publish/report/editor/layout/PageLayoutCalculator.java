/*
 * Scales the configured paper size to fit a preview area, keeping the paper's aspect ratio after
 * orientation is applied.
 */
package se.pelrabex.mt.publish.report.editor.layout;

import java.awt.Dimension;

import se.pelrabex.mt.measurement.PaperOrientation;
import se.pelrabex.mt.measurement.PaperSize;
import se.pelrabex.mt.measurement.Unit;
import se.pelrabex.mt.publish.report.settings.layout.PageLayout;

public class PageLayoutCalculator {
    
    private final PageLayout pageLayout;
    
    public PageLayoutCalculator(PageLayout layout) {
        this.pageLayout = layout;
    }
    
    public Dimension getPaperSize(int maxWidth, int maxHeight) {
        PaperSize size = pageLayout.getPaperSize();
        if (size == null) {
            // Fill available
            return new Dimension(maxWidth, maxHeight);
        }
        
        PaperOrientation orient = pageLayout.getOrientation();
        // Landscape swaps the paper's width and height; the ratio is the same in any unit, so
        // pixels serve only as a common unit.
        double pageWidthLength = orient == PaperOrientation.PORTRAIT ?
                size.getWidth().get(Unit.PX) :
                size.getHeight().get(Unit.PX);
        double pageHeightLength = orient == PaperOrientation.PORTRAIT ?
                size.getHeight().get(Unit.PX) :
                size.getWidth().get(Unit.PX);
        
        double ratio = pageWidthLength / pageHeightLength;

        double pageWidth;
        double pageHeight;
        // A page wider than it is tall is fitted to maxWidth, otherwise to maxHeight. For example,
        // a 200 by 300 px portrait page gives a ratio of 0.667, and with maxHeight 500 the result
        // is 333 by 500 after truncation.
        if (ratio > 1) {
            pageWidth = maxWidth;
            pageHeight = maxWidth / ratio;
        } else {
            pageHeight = maxHeight;
            pageWidth = maxHeight * ratio;
        }

        // The int casts truncate rather than round.
        return new Dimension((int) pageWidth, (int) pageHeight);    
    }
}
