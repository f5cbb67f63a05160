package se.pelrabex.mt.queries.ui;

import java.awt.BorderLayout;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jdesktop.swingx.HorizontalLayout;

/**
 * The title field of a list that is being edited, with buttons to refresh the result, save the
 * list and cancel the editing.
 */
public class SaveListPanel extends JPanel {

    private final JTextField title = new JTextField(30);
    private final JButton cancelButton;

    public SaveListPanel(Action refreshAction, Action saveAction, Action cancelAction) {
        super(new BorderLayout(10, 0));
        setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
        JLabel label = new JLabel(Babel.getInstance().getString("SaveListPanel.title"));
        label.setFont(label.getFont().deriveFont(16f));
        title.setFont(title.getFont().deriveFont(16f));
        add(label, BorderLayout.WEST);
        add(title, BorderLayout.CENTER);

        JPanel buttons = new JPanel(new HorizontalLayout(5));
        JButton refreshButton = new JButton(refreshAction);
        refreshButton.setHideActionText(true);
        buttons.add(refreshButton);
        buttons.add(new JButton(saveAction));
        cancelButton = new JButton(cancelAction);
        buttons.add(cancelButton);
        add(buttons, BorderLayout.EAST);
    }

    /**
     * @return the field holding the title of the list
     */
    public JTextField getTitle() {
        return title;
    }

    public void setCancelEnabled(boolean enabled) {
        cancelButton.setEnabled(enabled);
    }
}
