package se.pelrabex.extensions.ui.widgets;

/**
 * A widget in which the user chooses items of one kind.
 *
 * @param <T> the items
 */
public interface ChooserWidget<T> {
}
