/*
 * Builds a dialog with a header, a panel for the current step and previous, next and cancel
 * buttons, and moves between UIWizardView steps. Button presses go through next, previous and
 * cancel, which ask the current step's canDo methods; showNext asks a step for its successor and
 * showView installs whatever step results. Only the current step is listened to, and each of its
 * change events, like each step change, runs update to pull texts and button states from the step,
 * falling back to the wizard's abstract texts where the step returns null. Steps built on
 * UIAbstractWizardView get the wizard through attach each time they are shown.
 */
package se.pelrabex.mt.ui.wizard;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeListener;

import se.pelrabex.mt.ui.dialog.UIDialog;
import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * A dialog that leads through a chain of steps. A header shows the heading and description of
 * the step (or of the wizard), the buttons go back, forward and cancel. Steps that
 * {@link UIWizardView#skipView() skip} themselves are passed in the direction of travel.
 */
public abstract class UIWizard extends UIDialog {

    private static final Logger LOG = Logger.getLogger(UIWizard.class.getName());

    private final JLabel lblHeading = new JLabel();
    private final JLabel lblDescription = new JLabel();
    private final JPanel viewPanel = new JPanel(new BorderLayout());
    private final JButton btnPrevious = new JButton();
    private final JButton btnNext = new JButton();
    private final JButton btnCancel = new JButton();
    /**
     * One listener instance is kept so that the same object can be removed from the old step in
     * showView; a new lambda there would not match, and the old step would keep refreshing the
     * wizard.
     */
    private final ChangeListener viewListener = e -> update();

    /**
     * The shown step; it stays null if the first step is null or skips to null.
     */
    private UIWizardView current;

    /**
     * @param parent the owner frame
     * @param modal if the wizard blocks its owner
     * @param first the first step
     */
    public UIWizard(Frame parent, boolean modal, UIWizardView first) {
        super(parent, modal);
        // Closing the window is turned into cancel(), so the close box obeys the same canDoCancel
        // and doCancel veto as the cancel button.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                cancel();
            }
        });

        lblHeading.setFont(lblHeading.getFont().deriveFont(Font.BOLD, 18f));
        lblDescription.setForeground(UIColorScheme.PELRABEX_GRAY_DARK);
        JPanel header = new JPanel(new BorderLayout(0, 4));
        header.setBackground(UIColorScheme.PELRABEX_BACKGROUND);
        header.setBorder(BorderFactory.createEmptyBorder(12, 16, 12, 16));
        header.add(lblHeading, BorderLayout.NORTH);
        header.add(lblDescription, BorderLayout.CENTER);

        JPanel top = new JPanel(new BorderLayout());
        top.add(header, BorderLayout.CENTER);
        top.add(new JSeparator(), BorderLayout.SOUTH);

        viewPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(btnPrevious);
        buttons.add(btnNext);
        buttons.add(btnCancel);
        JPanel bottom = new JPanel(new BorderLayout());
        bottom.add(new JSeparator(), BorderLayout.NORTH);
        bottom.add(buttons, BorderLayout.CENTER);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(top, BorderLayout.NORTH);
        getContentPane().add(viewPanel, BorderLayout.CENTER);
        getContentPane().add(bottom, BorderLayout.SOUTH);

        btnPrevious.addActionListener(e -> previous());
        btnNext.addActionListener(e -> next());
        btnCancel.addActionListener(e -> cancel());

        // Runs last so the header and buttons exist before update fills them.
        showView(first, true);
    }

    protected abstract String getHeading();

    protected abstract String getDescription();

    protected abstract String getNextButtonText();

    protected abstract String getPreviousButtonText();

    protected abstract String getCancelButtonText();

    private void next() {
        // The button is disabled when canDoNext is false, but the step is asked again at the
        // moment of the press.
        if (current != null && current.canDoNext()) {
            showNext(current);
        }
    }

    private void previous() {
        if (current != null && current.canDoPrevious()) {
            showView(current.doPrevious(), false);
        }
    }

    private void cancel() {
        // With no step there is nothing to veto, so the dialog closes; otherwise doCancel runs
        // only when canDoCancel is true, and a false result keeps the wizard open.
        if (current == null || (current.canDoCancel() && current.doCancel())) {
            dispose();
        }
    }

    /**
     * Ends the given step and shows the step it returns.
     */
    void showNext(UIWizardView view) {
        UIWizardView next;
        try {
            // A RuntimeException from doNext is shown in an error box titled with the wizard
            // heading, and the wizard stays on the same step; a null message shows as the text
            // null.
            next = view.doNext();
        } catch (RuntimeException ex) {
            LOG.log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(this, String.valueOf(ex.getMessage()), getHeading(),
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        showView(next, true);
    }

    /**
     * Shows a step. Steps that skip themselves are passed: forward through their doNext, backward
     * through their doPrevious. A null step keeps the current one.
     */
    void showView(UIWizardView view, boolean forward) {
        // Each skipping step is asked for its own neighbour in the travel direction, so a run of
        // skipping steps is passed in one call; going forward to B where B skips, B.doNext() gives
        // C, which is shown unless it skips too.
        while (view != null && view.skipView()) {
            view = forward ? view.doNext() : view.doPrevious();
        }
        // A null result, whether asked for or reached by skipping, keeps the old step and only
        // refreshes its state.
        if (view == null) {
            update();
            return;
        }
        // Moves the listener to the new step so that events from steps no longer shown are not
        // heard.
        if (current != null) {
            current.removeChangeListener(viewListener);
        }
        current = view;
        current.addChangeListener(viewListener);
        viewPanel.removeAll();
        viewPanel.add(current.getComponent(), BorderLayout.CENTER);
        viewPanel.revalidate();
        viewPanel.repaint();
        // attach runs every time the step is shown, also when coming back to it;
        // UIProgressWizardView starts its task only on the first attach.
        if (current instanceof UIAbstractWizardView v) {
            v.attach(this);
        }
        update();
    }

    /**
     * Reads texts and button states from the current step.
     */
    private void update() {
        if (current == null) {
            return;
        }
        // Each text comes from the step unless it returns null, then from the wizard; the previous
        // button's text comes only from the wizard.
        lblHeading.setText(orElse(current.getHeading(), getHeading()));
        String description = orElse(current.getDescription(), getDescription());
        // Wrapped in html so the label renders the description as HTML; an empty string clears the
        // label when neither side gives a description.
        lblDescription.setText(description == null ? "" : "<html>" + description + "</html>");
        btnPrevious.setText(getPreviousButtonText());
        btnNext.setText(orElse(current.getNextButtonText(), getNextButtonText()));
        btnCancel.setText(orElse(current.getCancelButtonText(), getCancelButtonText()));
        btnPrevious.setEnabled(current.canDoPrevious());
        btnNext.setEnabled(current.canDoNext());
        btnCancel.setEnabled(current.canDoCancel());
        // Enter presses next only while the step allows it.
        if (current.canDoNext()) {
            getRootPane().setDefaultButton(btnNext);
        }
        // Checked on every refresh, so a step can close the wizard by firing a change event once
        // this returns true.
        if (current.shouldCancelImmediately()) {
            dispose();
        }
    }

    private static String orElse(String value, String fallback) {
        return value != null ? value : fallback;
    }
}
