package se.pelrabex.extensions.ui.selectors;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.event.ChangeListener;

/**
 * A panel in which the user picks single items, such as one model or document.
 *
 * @param <T> the items
 */
public interface SingleSelector<T> {

    /**
     * Whether the selector is loading the items to choose from.
     */
    public enum LoadState {
        LOADING,
        LOADED
    }

    JPanel getSelectorUI();

    Icon getTinyIcon();

    Icon getMediumIcon();

    void addChangeListener(ChangeListener l);

    void removeChangeListener(ChangeListener l);

    List<T> getSelectedContent();

    /**
     * @return the item selected, when exactly one is
     */
    Optional<T> getSingleSelectedContent();

    boolean isContentSelected();

    /**
     * @return whether the user has confirmed the choice
     */
    boolean isContentChosen();

    default void clearSelection() {
    }

    /**
     * The listener is told when the selector starts and stops loading.
     */
    default void addLoadListener(Consumer<LoadState> listener) {
    }

    default void removeLoadListener(Consumer<LoadState> listener) {
    }
}
