package se.pelrabex.mt.measurement;

/**
 * Interface for concepts that define paper margins.
 */
public interface PaperMargins {
    /**
     * Each margin is subtracted from the paper size to give the content area.
     */
    public Length getTopMargin();
    public Length getBottomMargin();
    public Length getLeftMargin();
    public Length getRightMargin();
}
