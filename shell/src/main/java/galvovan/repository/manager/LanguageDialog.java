/*
 * Lists the given languages in a modal dialog, with its texts taken from the language bundle and
 * the first entry selected. OK, Enter through the default button, or a double click on a selected
 * entry records OK and closes the dialog. Cancel and the window's close button only dispose of it,
 * so the status stays CANCEL. After it closes, the caller reads getExitStatus and
 * getSelectedLanguage; the second gives the list's selection only when the status is OK.
 */
package galvovan.repository.manager;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import se.pelrabex.extensions.store.MTLanguage;

/**
 * Asks the user which of the languages to use. The dialog is modal; after it closes the exit
 * status tells whether a language was chosen.
 */
public class LanguageDialog extends JDialog {

    /**
     * A language was chosen.
     */
    public static final int OK = 0;

    /**
     * The dialog was closed without a choice.
     */
    public static final int CANCEL = 1;

    private final JList<MTLanguage> list;
    /**
     * Starts as CANCEL so that every way of closing other than choose() reports that nothing was
     * chosen.
     */
    private int exitStatus = CANCEL;

    public LanguageDialog(Frame owner, List<MTLanguage> languages) {
        super(owner, true);
        ResourceBundle bundle = Babel.getInstance().getLanguageBundle();
        setTitle(bundle.getString("LanguageDialog.title"));

        list = new JList<>(languages.toArray(new MTLanguage[0]));
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> l, Object value, int index, boolean isSelected,
                    boolean cellHasFocus) {
                // Shows each language by its title; other values pass to the default renderer
                // unchanged.
                Object title = value instanceof MTLanguage language ? language.getTitle() : value;
                return super.getListCellRendererComponent(l, title, index, isSelected, cellHasFocus);
            }
        });
        // With an empty list nothing is selected, so OK starts disabled.
        if (!languages.isEmpty()) {
            list.setSelectedIndex(0);
        }

        JButton ok = new JButton(bundle.getString("LanguageDialog.ok"));
        ok.addActionListener(evt -> choose());
        JButton cancel = new JButton(bundle.getString("LanguageDialog.cancel"));
        cancel.addActionListener(evt -> dispose());
        // Keeps OK enabled only while an entry is selected, so the button and Enter can reach
        // choose() only with a language.
        list.addListSelectionListener(evt -> ok.setEnabled(list.getSelectedValue() != null));
        // The listener reacts only to later changes, so the first state of OK is set here.
        ok.setEnabled(list.getSelectedValue() != null);
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only a double click counts, and only with an entry selected; a single click just
                // selects.
                if (e.getClickCount() == 2 && list.getSelectedValue() != null) {
                    choose();
                }
            }
        });

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        JPanel content = new JPanel(new BorderLayout(0, 8));
        content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        content.add(new JLabel(bundle.getString("LanguageDialog.message")), BorderLayout.NORTH);
        content.add(new JScrollPane(list), BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);
        getRootPane().setDefaultButton(ok);
        // Closing through the window frame skips choose(), so the status stays CANCEL.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setSize(320, 280);
        setLocationRelativeTo(owner);
    }

    private void choose() {
        exitStatus = OK;
        dispose();
    }

    /**
     * @return {@link #OK} when a language was chosen, {@link #CANCEL} otherwise
     */
    public int getExitStatus() {
        return exitStatus;
    }

    /**
     * @return the chosen language, or null when none was chosen
     */
    public MTLanguage getSelectedLanguage() {
        // After a cancel this gives null even though the list still holds a selection.
        return exitStatus == OK ? list.getSelectedValue() : null;
    }
}
