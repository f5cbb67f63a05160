/*
 * Wraps a single-item selector in an application-modal dialog with OK and Cancel. OK records the
 * selector's current item and closes; Cancel, Escape or the window's close button close without
 * recording one. getSelected reports the result once the dialog is gone, and OK is enabled only
 * while the selector reports a selection.
 */
package se.pelrabex.mt.queries.lists;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Optional;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import se.pelrabex.extensions.ui.selectors.SingleSelector;
import se.pelrabex.mt.queries.ui.Babel;

/**
 * Modal dialog around a single selector. The item chosen is kept only when the dialog is closed
 * with OK.
 *
 * @param <T> the type of the items
 */
abstract class ChooserDialog<T> extends JDialog {

    private final SingleSelector<T> selector;
    private T selected;

    ChooserDialog(Window parent, String title, SingleSelector<T> selector) {
        // Being application-modal, setVisible(true) blocks the caller until the dialog is
        // disposed, so getSelected can be read right after it returns.
        super(parent, title, ModalityType.APPLICATION_MODAL);
        this.selector = selector;
        JPanel content = new JPanel(new BorderLayout());
        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        content.add(selector.getSelectorUI(), BorderLayout.CENTER);

        JButton ok = new JButton(new AbstractAction(Babel.getInstance().getString("Text.ok")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // An empty selection is stored as null, which getSelected turns into an empty
                // Optional.
                selected = selector.getSingleSelectedContent().orElse(null);
                dispose();
            }
        });
        ok.setEnabled(selector.isContentSelected());
        // Kept in step with the selector, so neither OK nor Enter through the default button can
        // close with nothing chosen.
        selector.addChangeListener(evt -> ok.setEnabled(selector.isContentSelected()));
        AbstractAction cancel = new AbstractAction(Babel.getInstance().getString("Text.cancel")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                selected = null;
                dispose();
            }
        };
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING));
        buttons.add(ok);
        buttons.add(new JButton(cancel));
        content.add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(ok);
        // Escape runs the same cancel action, clearing the choice before disposing.
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "cancel");
        getRootPane().getActionMap().put("cancel", cancel);
        setContentPane(content);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setMinimumSize(new Dimension(400, 450));
        pack();
    }

    /**
     * @return the item chosen with OK, if any
     */
    Optional<T> getSelected() {
        return Optional.ofNullable(selected);
    }
}
