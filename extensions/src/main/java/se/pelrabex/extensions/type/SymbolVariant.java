package se.pelrabex.extensions.type;

import java.awt.Dimension;

/**
 * One appearance of a symbol type.
 */
public interface SymbolVariant extends Type {

    SymbolType getType();

    /**
     * @return the size of a newly placed symbol of this variant
     */
    Dimension getDefaultSize();

    /**
     * @return whether the user may change the size of symbols of this variant
     */
    boolean isDefaultSizeEditable();

    /**
     * @return the size of the frame (boundary) of a newly placed symbol; the default size unless
     *         the variant has its own
     */
    default Dimension getDefaultFrameSize() {
        return getDefaultSize();
    }

    /**
     * @return whether the user may change the frame size; as for the symbol size unless the
     *         variant says otherwise
     */
    default boolean isFrameSizeEditable() {
        return isDefaultSizeEditable();
    }
}
