package se.pelrabex.mt.server.installer.ui.install;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * Base of the wizard steps: the step is its own panel, and fireChange tells the wizard that the
 * title, the navigation or the working state may have changed. Without overrides a step has no
 * previous or next step.
 */
public abstract class AbstractInstallView extends JPanel implements InstallView {

    private final EventListenerList changeListeners = new EventListenerList();

    @Override
    public JComponent getComponent() {
        return this;
    }

    @Override
    public InstallView getPreviousView() {
        return null;
    }

    @Override
    public boolean isPreviousEnabled() {
        return false;
    }

    @Override
    public InstallView getNextView() {
        return null;
    }

    @Override
    public boolean isNextEnabled() {
        return false;
    }

    @Override
    public void addChangeListener(ChangeListener listener) {
        changeListeners.add(ChangeListener.class, listener);
    }

    @Override
    public void removeChangeListener(ChangeListener listener) {
        changeListeners.remove(ChangeListener.class, listener);
    }

    /**
     * Notifies the listeners; call it on the event dispatch thread.
     */
    protected void fireChange() {
        ChangeEvent event = new ChangeEvent(this);
        for (ChangeListener listener : changeListeners.getListeners(ChangeListener.class)) {
            listener.stateChanged(event);
        }
    }
}
