package se.pelrabex.mt.ui.wizard;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Base panel for wizard steps. By default a step can go forward and be cancelled, goes back to the
 * step given to the constructor, and uses the wizard's heading and button texts.
 */
public abstract class UIAbstractWizardView extends JPanel implements UIWizardView {

    private final UIWizardView previous;
    private UIWizard wizard;

    /**
     * @param previous the step before this one, or null for a first step
     */
    public UIAbstractWizardView(UIWizardView previous) {
        this.previous = previous;
    }

    /**
     * Called by the wizard when this step is shown.
     */
    void attach(UIWizard wizard) {
        this.wizard = wizard;
    }

    UIWizard getWizard() {
        return wizard;
    }

    @Override
    public JComponent getComponent() {
        return this;
    }

    @Override
    public String getHeading() {
        return null;
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public String getNextButtonText() {
        return null;
    }

    @Override
    public String getCancelButtonText() {
        return null;
    }

    @Override
    public boolean canDoNext() {
        return true;
    }

    @Override
    public boolean canDoPrevious() {
        return previous != null;
    }

    @Override
    public boolean canDoCancel() {
        return true;
    }

    @Override
    public UIWizardView doPrevious() {
        return previous;
    }

    @Override
    public boolean doCancel() {
        return true;
    }

    @Override
    public boolean shouldCancelImmediately() {
        return false;
    }

    @Override
    public boolean skipView() {
        return false;
    }

    @Override
    public void addChangeListener(ChangeListener l) {
        listenerList.add(ChangeListener.class, l);
    }

    @Override
    public void removeChangeListener(ChangeListener l) {
        listenerList.remove(ChangeListener.class, l);
    }

    /**
     * Tells the listeners (the wizard among them) that the state of this view changed.
     */
    protected void fireChange() {
        ChangeEvent evt = new ChangeEvent(this);
        for (ChangeListener l : listenerList.getListeners(ChangeListener.class)) {
            l.stateChanged(evt);
        }
    }
}
