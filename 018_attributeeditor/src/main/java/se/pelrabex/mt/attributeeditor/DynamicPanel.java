/*
 * A Swing panel that keeps a list of size-change listeners and calls each one, in the order added,
 * with a cause ID whenever a subclass calls fireSizeChange. A listener added twice is called
 * twice.
 */
package se.pelrabex.mt.attributeeditor;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

/**
 * A JPanel that can notify about its size changing (due to
 * shown/hidden/moved components).
 */
public class DynamicPanel extends JPanel {

    private final List<SizeChangeListener> listeners;

    public DynamicPanel() {
        listeners = new ArrayList<>();
    }

    public void addSizeChangeListener(final SizeChangeListener listener) {
        listeners.add(listener);
    }

    public void removeSizeChangeListener(final SizeChangeListener listener) {
        listeners.remove(listener);
    }

    protected void fireSizeChange(String causeID) {
        for (SizeChangeListener listener : listeners) {
            listener.sizeChanged(causeID);
        }
    }

    public static interface SizeChangeListener {
        public void sizeChanged(String causeID);
    }

}
