package se.pelrabex.mt.ui.wizard;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.concurrent.ExecutionException;

import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;

/**
 * A wizard step that runs a task in the background while a progress bar shows. When the task
 * ends, the wizard goes on to {@link #doNext()} by itself; when it fails,
 * {@link #doError(Exception)} decides the next step.
 */
public abstract class UIProgressWizardView extends UIAbstractWizardView {

    private final JLabel label = new JLabel();
    private final JProgressBar progressBar = new JProgressBar(0, 100);
    private boolean started;

    public UIProgressWizardView() {
        super(null);
        progressBar.setIndeterminate(true);
        setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.insets = new Insets(4, 20, 4, 20);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        add(label, c);
        c.gridy = 1;
        add(progressBar, c);
        // The text follows the state of the task, e.g. a failure text after doError.
        addChangeListener(e -> label.setText(getProgressText()));
    }

    /**
     * @return the text shown above the progress bar
     */
    public abstract String getProgressText();

    /**
     * @return the task to run; it runs once, off the event thread
     */
    public abstract Runnable getRunnable();

    /**
     * Called on the event thread when the task failed.
     *
     * @return the next step, or null to stay on this step
     */
    public abstract UIWizardView doError(Exception ex);

    /**
     * Ends the running animation and shows a fixed progress.
     *
     * @param value the progress in percent, from 0 to 100
     */
    protected void stopProgressBar(int value) {
        progressBar.setIndeterminate(false);
        progressBar.setValue(value);
    }

    @Override
    public boolean canDoNext() {
        return false;
    }

    @Override
    public boolean canDoPrevious() {
        return false;
    }

    @Override
    void attach(UIWizard wizard) {
        super.attach(wizard);
        label.setText(getProgressText());
        if (!started) {
            started = true;
            new SwingWorker<Void, Void>() {
                @Override
                protected Void doInBackground() {
                    getRunnable().run();
                    return null;
                }

                @Override
                protected void done() {
                    try {
                        get();
                        getWizard().showNext(UIProgressWizardView.this);
                    } catch (ExecutionException ex) {
                        Exception cause = ex.getCause() instanceof Exception e ? e : ex;
                        getWizard().showView(doError(cause), true);
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                        getWizard().showView(doError(ex), true);
                    }
                }
            }.execute();
        }
    }
}
