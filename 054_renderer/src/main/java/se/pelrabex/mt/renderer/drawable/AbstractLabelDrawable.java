package se.pelrabex.mt.renderer.drawable;

import java.awt.Rectangle;

/**
 * Abstract base for creation of different label {@link Drawable}s.
 *
 */
public abstract class AbstractLabelDrawable extends AbstractDrawable {

    /**
     * Returns the shape count: always 1!
     *
     * @return always 1
     */
    @Override
    public int getShapeCount(Rectangle bounds) {
        // A label has exactly one shape, index 0.
        return 1;
    }

    /**
     * Returns the information, if the drawable has text.
     *
     * @return true only for the first shape
     */
    @Override
    public boolean hasText(int shapeIndex) {
        // Only index 0 carries text. Any other index reports none.
        return shapeIndex == 0;
    }
}
