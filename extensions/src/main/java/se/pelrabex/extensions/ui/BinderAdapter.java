package se.pelrabex.extensions.ui;

/**
 * A {@link BinderListener} that ignores every event; subclasses override what they need.
 */
public abstract class BinderAdapter implements BinderListener {

    @Override
    public void pageSelected(BinderEvent evt) {
    }
}
