package se.pelrabex.extensions.store;

public interface MTCategoryHeader extends MTNamedObject {
}
