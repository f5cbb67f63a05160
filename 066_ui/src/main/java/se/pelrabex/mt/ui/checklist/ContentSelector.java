package se.pelrabex.mt.ui.checklist;

import java.util.function.Predicate;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.event.ChangeListener;

/**
 * This interface is used to plug in different implementations for
 * selecting content.
 */
public interface ContentSelector<T> {
    
    void addChangeListener(ChangeListener listener);

    void removeChangeListener(ChangeListener listener);

    JPanel getSelectorUI();

    String getTitle();

    Icon getTinyIcon(boolean selected);

    Icon getMediumIcon(boolean selected);

    void setAllSelected();

    void setNoneSelected();

    String getSelectedContentRepresentation();

    boolean isContentSelected();

    T getSelectedContent();

    /**
     * Optional hooks. Implementations that need no selection context or always-selected rule can
     * keep these no-op defaults.
     */
    default void setSelectionContext(final String context) {
        //do nothing as default
    }

     default void setAlwaysSelected(Predicate alwaysSelected) {
        //do nothing as default
    }

}
