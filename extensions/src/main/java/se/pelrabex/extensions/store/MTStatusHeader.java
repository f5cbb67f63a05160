package se.pelrabex.extensions.store;

public interface MTStatusHeader extends MTNamedObject {
}
