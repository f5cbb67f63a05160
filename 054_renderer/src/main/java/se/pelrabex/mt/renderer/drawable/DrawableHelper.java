package se.pelrabex.mt.renderer.drawable;

/**
 * Helper functions
 *
 */
public class DrawableHelper {

    /**
     * Creates a random hex string id
     *
     * @return hex string id
     */
    public static String getRandomId() {
        // This uses the same scheme as AbstractDrawable.getRandomId: non-negative, lowercase hex,
        // no leading zeros.
        long id = (long)(Math.random() * Long.MAX_VALUE);
        return Long.toString( id, 16 );
    }
}
