package se.pelrabex.mt.ui.dialog;

/**
 * Puts the window that hosts a component on hold while the component works.
 */
@FunctionalInterface
public interface OnHoldFunction {

    /**
     * @param busy true while the work runs, false when it is done
     */
    void setBusy(boolean busy);
}
