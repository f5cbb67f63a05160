package se.pelrabex.mt.ui.wizard;

import javax.swing.JComponent;
import javax.swing.event.ChangeListener;

/**
 * One step of a {@link UIWizard}. The wizard asks the view which buttons are enabled, and moves
 * to the view that {@link #doNext()} returns.
 */
public interface UIWizardView {

    /**
     * @return the component shown for this step
     */
    JComponent getComponent();

    /**
     * @return the heading of this step, or null for the wizard's heading
     */
    String getHeading();

    /**
     * @return the description of this step, or null for the wizard's description
     */
    String getDescription();

    /**
     * @return the text of the next button, or null for the wizard's text
     */
    String getNextButtonText();

    /**
     * @return the text of the cancel button, or null for the wizard's text
     */
    String getCancelButtonText();

    boolean canDoNext();

    boolean canDoPrevious();

    boolean canDoCancel();

    /**
     * Ends this step.
     *
     * @return the next step, or null to stay on this step
     */
    UIWizardView doNext();

    /**
     * @return the step before this one, or null if there is none
     */
    UIWizardView doPrevious();

    /**
     * @return true if the wizard may close
     */
    boolean doCancel();

    /**
     * Checked after every change of the view; true closes the wizard at once.
     */
    boolean shouldCancelImmediately();

    /**
     * @return true if this step has nothing to show; the wizard then passes through it in the
     *         direction it was going
     */
    boolean skipView();

    /**
     * Listeners are told when the state of the view (button states or texts) changes.
     */
    void addChangeListener(ChangeListener l);

    void removeChangeListener(ChangeListener l);
}
