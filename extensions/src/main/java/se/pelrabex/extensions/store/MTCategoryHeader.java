package se.pelrabex.extensions.store;

/**
 * The summary of a category.
 */
public interface MTCategoryHeader extends MTNamedObject {
}
