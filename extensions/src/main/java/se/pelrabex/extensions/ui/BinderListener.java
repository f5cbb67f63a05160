package se.pelrabex.extensions.ui;

/**
 * Listens to the pages of a {@link Binder}.
 */
public interface BinderListener {

    void pageSelected(BinderEvent evt);
}
