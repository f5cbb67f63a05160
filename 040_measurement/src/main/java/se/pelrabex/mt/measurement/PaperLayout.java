package se.pelrabex.mt.measurement;

/**
 * A paper layout combines a paper size, an orientation (landscape/portrait)
 * and a margin specification that is used to calculate the size of the
 * actual drawable content area.
 */
public interface PaperLayout {

    /**
     * Method for querying the size.
     * @return the size as specified by a <code>PaperSize</code> object.
     */
    public PaperSize getSize();
    
    /**
     * Method for querying the orientation
     * @return the orientation as a <code>PaperOrientation</code> object.
     */
    public PaperOrientation getOrientation();
    
    /**
     * Method for querying the margins
     * @return the margins as a <code>PaperMargins</code> object.
     */
    public PaperMargins getMargins();
    
    /**
     * Method for getting the width of the drawable content area. This is the
     * size of the paper size minus margins.
     * @return the width of the drawable content area as a <code>Length</code>
     * object.
     */
    public Length getContentWidth();
    
    /**
     * Method for getting the height of the drawable content area. This is the
     * size of the paper size minus margins.
     * @return the height of the drawable content area as a <code>Length</code>
     * object.
     */
    public Length getContentHeight();
}
