package se.pelrabex.extensions.ui;

/**
 * A change of the pages of a {@link Binder}.
 */
public interface BinderEvent {
}
