/*
 * Shows a selector's list with OK and Cancel buttons, and tells a callback how the dialog ended at
 * most once. The `told` flag is shared by choose and cancel, so a choice followed by a window
 * close or Escape reaches the callback only as done. The selector's change events keep OK enabled
 * only while content is selected. When closeOnChoice is set, they also choose as soon as the
 * selector reports content chosen. The Cancel button, Escape and the window's close button all
 * lead to cancel.
 */
package se.pelrabex.mt.drawingboard.widgets;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

import se.pelrabex.extensions.ui.selectors.SingleSelector;
import se.pelrabex.extensions.ui.widgets.ChooserDialogCallback;

/**
 * Dialog around the list of a selector. OK, or a double click or Enter on an item when the dialog
 * closes on choice, hands the selected items to the callback; cancelling or closing the window
 * tells the callback that nothing was chosen. The callback is told before the dialog is disposed.
 *
 * @param <T> the items
 */
class ChooserDialog<T> extends JDialog {

    private final SingleSelector<T> selector;
    private final ChooserDialogCallback<T> callback;
    /**
     * Set by whichever of choose or cancel tells the callback first; the other then stays silent.
     */
    private boolean told;

    ChooserDialog(Window parent, boolean modal, SingleSelector<T> selector, ChooserDialogCallback<T> callback,
            boolean closeOnChoice) {
        // APPLICATION_MODAL blocks input to every window of the application while the dialog is
        // shown.
        super(parent, modal ? ModalityType.APPLICATION_MODAL : ModalityType.MODELESS);
        this.selector = selector;
        this.callback = callback;
        Action ok = new AbstractAction(UIManager.getString("OptionPane.okButtonText", getLocale())) {
            @Override
            public void actionPerformed(ActionEvent e) {
                choose();
            }
        };
        // This only covers a selection present at construction; later changes are handled by the
        // listener below.
        ok.setEnabled(selector.isContentSelected());
        Action cancel = new AbstractAction(UIManager.getString("OptionPane.cancelButtonText", getLocale())) {
            @Override
            public void actionPerformed(ActionEvent e) {
                cancel();
            }
        };
        selector.addChangeListener(evt -> {
            ok.setEnabled(selector.isContentSelected());
            // choose still requires a selection, so a "chosen" event without one leaves the dialog
            // open.
            if (closeOnChoice && selector.isContentChosen()) {
                choose();
            }
        });
        // With DO_NOTHING_ON_CLOSE below, the close button disposes nothing by itself; only this
        // listener's cancel does.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                cancel();
            }
        });

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING));
        JButton okButton = new JButton(ok);
        buttons.add(okButton);
        buttons.add(new JButton(cancel));
        JPanel content = new JPanel(new BorderLayout());
        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        content.add(selector.getSelectorUI(), BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);
        // Makes Enter in the dialog trigger OK unless the focused component consumes the key.
        getRootPane().setDefaultButton(okButton);
        // WHEN_IN_FOCUSED_WINDOW makes Escape work whichever child has focus, through the action
        // registered under "cancel".
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "cancel");
        getRootPane().getActionMap().put("cancel", cancel);
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setMinimumSize(new Dimension(400, 450));
        pack();
        setLocationRelativeTo(parent);
    }

    /**
     * Hands the selected items to the callback and closes the dialog.
     */
    private void choose() {
        // With nothing selected this does nothing, so the dialog stays open.
        if (!told && selector.isContentSelected()) {
            told = true;
            callback.done(selector.getSelectedContent());
            dispose();
        }
    }

    private void cancel() {
        if (!told) {
            told = true;
            callback.cancelled();
        }
        // Disposes even when the callback was already told, so a repeated cancel still closes the
        // window.
        dispose();
    }
}
