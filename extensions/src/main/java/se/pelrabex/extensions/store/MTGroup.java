package se.pelrabex.extensions.store;

public interface MTGroup extends MTGroupHeader {
}
