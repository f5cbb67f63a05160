package se.pelrabex.extensions.ui;

import javax.swing.Action;

/**
 * An action that a {@link ModelingActionProvider} offers in the menus of the modelling view.
 */
public class ModelingAction {

    private final Action swingAction;

    public ModelingAction(Action swingAction) {
        this.swingAction = swingAction;
    }

    public Action getSwingAction() {
        return swingAction;
    }
}
