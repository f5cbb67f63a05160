package se.pelrabex.extensions.activation;

import java.awt.Window;

/**
 * Service that lets the user activate a licence key.
 */
public interface ActivationHelper {

    void showActivationDialog(Window parent);
}
