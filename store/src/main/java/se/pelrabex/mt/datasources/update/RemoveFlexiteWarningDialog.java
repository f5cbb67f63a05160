package se.pelrabex.mt.datasources.update;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

import se.pelrabex.mt.datasources.Babel;

/**
 * Warns, before an old repository is updated, that the update removes its Flexite data (instance
 * types and the objects made from them). The user either goes on (option 0) or cancels (option 1).
 */
public class RemoveFlexiteWarningDialog extends javax.swing.JDialog {

    public static final int CONTINUE_OPTION = 0;
    public static final int CANCEL_OPTION = 1;

    /**
     * Closing the window counts as cancel.
     */
    private int userOption = CANCEL_OPTION;

    public RemoveFlexiteWarningDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(false);
        setTitle(Babel.getInstance().getString("RemoveFlexiteWarningDialog.title"));

        JLabel label = new JLabel("<html><center>"
                + Babel.getInstance().getString("RemoveFlexiteWarningDialog.message")
                + "</center></html>", SwingConstants.CENTER);
        label.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));

        JButton btnContinue = new JButton(Babel.getInstance().getString("RemoveFlexiteWarningDialog.continue"));
        btnContinue.addActionListener(evt -> close(CONTINUE_OPTION));
        JButton btnCancel = new JButton(Babel.getInstance().getString("Cancel"));
        btnCancel.addActionListener(evt -> close(CANCEL_OPTION));

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));
        buttons.add(btnContinue);
        buttons.add(btnCancel);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(label, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(btnCancel);
        setSize(460, 200);
    }

    /**
     * @return CONTINUE_OPTION when the user chose to go on with the update, else CANCEL_OPTION
     */
    public int getUserOption() {
        return userOption;
    }

    private void close(int option) {
        userOption = option;
        dispose();
    }
}
