/*
 * Shows a two-column, read-only table with one row for each KeyboardShortcut constant: the key
 * stroke as text and its description from the current language bundle. Every label is read from
 * the bundle when the dialog is built, so a language change only shows in dialogs built
 * afterwards. The close button disposes the dialog, and Enter triggers it as the default button.
 */
package galvovan;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.DefaultTableModel;

import se.pelrabex.mt.KeyboardShortcut;

/**
 * Lists the keyboard shortcuts of the application.
 */
public class ShortcutsDialog extends JDialog {

    public ShortcutsDialog(Frame owner, boolean modal) {
        super(owner, modal);
        ResourceBundle bundle = Babel.getInstance().getLanguageBundle();
        setTitle(bundle.getString("ShortcutsDialog.title"));

        DefaultTableModel model = new DefaultTableModel(new Object[]{
            bundle.getString("ShortcutsDialog.shortcut"),
            bundle.getString("ShortcutsDialog.description")}, 0) {
            // Without this override a double-click would open an editor in the cell.
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        // Rows follow the declaration order of the constants; a description key missing from the
        // bundle makes the constructor fail.
        for (KeyboardShortcut shortcut : KeyboardShortcut.values()) {
            model.addRow(new Object[]{toText(shortcut.getKeyStroke()), bundle.getString(shortcut.getDescriptionKey())});
        }
        JTable table = new JTable(model);
        // Lets the table fill the whole viewport when there are only a few rows.
        table.setFillsViewportHeight(true);

        JButton close = new JButton(bundle.getString("ShortcutsDialog.close"));
        close.addActionListener(evt -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(close);

        JPanel content = new JPanel(new BorderLayout(0, 8));
        content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        content.add(new JScrollPane(table), BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);
        getRootPane().setDefaultButton(close);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setSize(420, 300);
    }

    /**
     * @return the key stroke as the user types it, for example "Ctrl+D"
     */
    private static String toText(KeyStroke keyStroke) {
        // The modifier names are the ones the platform gives, so they can differ between systems
        // and locales.
        String modifiers = java.awt.event.InputEvent.getModifiersExText(keyStroke.getModifiers());
        String key = java.awt.event.KeyEvent.getKeyText(keyStroke.getKeyCode());
        // With no modifiers only the key name is shown, for example "Delete"; otherwise the two
        // parts are joined with "+", so Ctrl and D give "Ctrl+D".
        return modifiers.isEmpty() ? key : modifiers + "+" + key;
    }
}
