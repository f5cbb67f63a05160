package se.pelrabex.mt.ui.search;

import javax.swing.JPanel;

/**
 * A panel where the user picks the context of a search, shown by a search field next to the
 * text. Subclasses keep the listeners and tell them when the context changes.
 *
 * @param <T> the type of the search context
 */
public abstract class UIContextPanel<T> extends JPanel {

    /**
     * @return the context picked in the panel, or null for none
     */
    public abstract T getContext();

    /**
     * Resets the panel to no context.
     */
    public abstract void clearContext();

    public abstract void addContextListener(UIContextListener listener);

    public abstract void removeContextListener(UIContextListener listener);
}
