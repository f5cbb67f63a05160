package se.pelrabex.mt.gui;

/**
 * The snapping grid of the modelling editors, shared by the whole application.
 */
public final class Grid {

    private static final Grid INSTANCE = new Grid();

    private volatile boolean enabled = true;

    private Grid() {
    }

    public static Grid instance() {
        return INSTANCE;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void disable() {
        enabled = false;
    }
}
