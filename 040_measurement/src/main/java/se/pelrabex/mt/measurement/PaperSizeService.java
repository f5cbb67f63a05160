package se.pelrabex.mt.measurement;

import java.util.List;

/**
 * Service for dpi-independent paper sizes (A4, A3, etc), margins and layouts.
 * <code>Length</code> objects are used as the canonical way of specifying
 * a size.
 */
public interface PaperSizeService {
    
    /**
     * Standard paper sizes are specified by names such as A4, A3, Legal and so
     * on. A query must return a list of available sizes found in the application
     * or system.
     * @return a list of <code>PaperSize</code> objects.
     */
    public List<PaperSize> getSizes();
    
    /**
     * Returns the current layout that is used or assumed by some services.
     * @return the current layout as a <code>PaperLayout</code> object.
     */
    public PaperLayout getCurrentLayout();

    /**
     * Method for setting the current layout that is used or assumed by some services.
     * @param currentLayout the current layout as a <code>PaperLayout</code>.
     */
    public void setCurrentLayout(PaperLayout currentLayout);

    /**
     * Dynamically creates a paper size.
     * @param name the name of the new paper size.
     * @param width the width as a <code>Length</code> object.
     * @param height the height as a <code>Length</code> object.
     * @return the new <code>PaperSize</code> object.
     */
    public PaperSize createSize(String name, Length width, Length height);
    
    /**
     * Dynamically creates a paper margins object.
     * @param left the left margin as a <code>Length</code> object.
     * @param right the right margin as a <code>Length</code> object.
     * @param top the top margin as a <code>Length</code> object.
     * @param bottom the bottom margin as a <code>Length</code> object.
     * @return the new <code>PaperMargins</code> object.
     */
    public PaperMargins createMargins(Length left, Length right, Length top, Length bottom);
    
    /**
     * Dynamically creates a new paper layout.
     * @param size the size as a <code>PaperSize</code> object.
     * @param orientation the orientation as a <code>PaperOrientation</code> object.
     * @param margins the margins as a <code>PaperMargins</code> object.
     * @return the new <code>PaperLayout</code> object.
     */
    public PaperLayout createLayout(PaperSize size, PaperOrientation orientation, PaperMargins margins);
    
    /**
     * Returns a Swing panel that can be added to a container. The chosen layout is read back with
     * getPaperLayout. Margins and size combined into a layout must share one dpi, or Length
     * subtraction throws.
     */
    public PaperLayoutSetup createPaperLayoutSetup();
}
