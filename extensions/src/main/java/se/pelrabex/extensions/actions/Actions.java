package se.pelrabex.extensions.actions;

/**
 * Service that runs the user's script actions.
 */
public interface Actions {
}
