package se.pelrabex.extensions.attribute;

/**
 * Told by an attribute editor when editing starts, stops or is cancelled.
 */
public interface EditCallback {

    void started();

    void stopped();

    void cancelled();
}
