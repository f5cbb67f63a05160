package se.pelrabex.extensions.store;

/**
 * A loaded swimlane model.
 */
public interface MTCompleteSwimlaneModel extends MTSwimlaneModel {
}
