package se.pelrabex.extensions.ui.widgets;

import java.util.List;
import java.util.function.Consumer;

import javax.swing.JComponent;

/**
 * A widget in which the user chooses several items of one kind.
 *
 * @param <T> the items
 */
public interface MultiChooserWidget<T> {

    JComponent getChooserComponent();

    /**
     * Clears the choice.
     */
    void reset();

    void setPreselectedValues(List<T> values);

    /**
     * Gives the chosen items to the consumer once they are known.
     */
    void findChosenValues(Consumer<List<T>> consumer);
}
