/*
 * Base for the panels that supply a search context, keeping the context listeners that subclasses
 * notify through fireContextChanged.
 */
package se.pelrabex.mt.selectors.single;

import javax.swing.event.EventListenerList;

import se.pelrabex.mt.ui.search.UIContextListener;
import se.pelrabex.mt.ui.search.UIContextPanel;

public abstract class SearchPanel<T> extends UIContextPanel<T>  {
    
    /**
     * Listeners are stored under the UIContextListener class, so add, remove and fire must all use
     * that same key.
     */
    private final EventListenerList listeners = new EventListenerList();

    public void addContextListener(UIContextListener listener) {
        listeners.add(UIContextListener.class, listener);
    }

    public void removeContextListener(UIContextListener listener) {
        listeners.remove(UIContextListener.class, listener);
    }
    
    protected void fireContextChanged() {
        for (UIContextListener l : listeners.getListeners(UIContextListener.class)) {
            l.contextChanged();
        }
    }

}
