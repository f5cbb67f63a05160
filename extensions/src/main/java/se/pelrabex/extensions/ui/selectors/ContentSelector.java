package se.pelrabex.extensions.ui.selectors;

import java.util.function.Predicate;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.event.ChangeListener;

/**
 * A panel in which the user picks content, for example the models to export.
 *
 * @param <T> what the selection is given as, for example a query
 */
public interface ContentSelector<T> {

    JPanel getSelectorUI();

    String getTitle();

    Icon getTinyIcon(boolean inverted);

    Icon getMediumIcon(boolean inverted);

    /**
     * Listeners are told when the selection changes.
     */
    void addChangeListener(ChangeListener l);

    void removeChangeListener(ChangeListener l);

    T getSelectedContent();

    /**
     * Shows the given selection in the selector. Selectors that cannot show a given selection do
     * not override this.
     */
    default void load(T content) {
        throw new UnsupportedOperationException();
    }

    boolean isContentSelected();

    /**
     * @return the selection in words, for the user
     */
    String getSelectedContentRepresentation();

    void setAllSelected();

    void setNoneSelected();

    /**
     * Names the situation the selector is used in, so it can remember the selection of each.
     */
    default void setSelectionContext(String context) {
    }

    /**
     * Items for which the predicate holds stay selected whatever the user does.
     */
    default void setAlwaysSelected(Predicate<?> alwaysSelected) {
    }
}
