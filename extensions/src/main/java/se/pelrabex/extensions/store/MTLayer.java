package se.pelrabex.extensions.store;

public interface MTLayer extends MTLayerHeader {
}
