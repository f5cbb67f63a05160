package se.pelrabex.mt.gui;

/**
 * The page margins shown in the modelling editors, shared by the whole application.
 */
public final class Margin {

    private static final Margin INSTANCE = new Margin();

    private volatile boolean enabled = true;

    private Margin() {
    }

    public static Margin instance() {
        return INSTANCE;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
