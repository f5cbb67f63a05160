package se.pelrabex.mt.measurement;

/**
 * A paper size is a fundamental document property
 * that is defined both by the document itself and by export filters.
 * For instance, an <b>A4</b> size has resolution independent 
 * dimensions of 210 x 297 mm.
 * However, these dimensions can be given in other measures (inches, points)  
 * and have a resolution given by the DPI field. For instance, an <b>A4</b>
 * size at 72 dpi using PX equals 595x841.<br/>
 * <b>DPI</b> is a crucial factor in size calculations for highly magnified 
 * content. Note that dpi is kept with every <code>Length</code> object.
 * Predefined paper sizes can be obtained from the <code>PaperSizeService</code>.
 */
public interface PaperSize {
    public String getName();
    /**
     * Width and height carry their own dpi. Subtracting margins from them requires the margins to
     * use the same dpi.
     */
    public Length getWidth();
    public Length getHeight();
}
