package se.pelrabex.extensions.store;

/**
 * A layer of a model.
 */
public interface MTLayer extends MTLayerHeader {
}
