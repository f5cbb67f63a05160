/*
 * Builds an editor page that changes an AdvancedPart in place. The page has two checkboxes, a
 * redirect text field and a custom HTML area; each starts from the part's current value and writes
 * back on every change, with no separate save step. A GroupLayout stacks the controls in one
 * left-aligned column, and the redirect label and field share a row. onChange turns a Runnable
 * into a DocumentListener, so any edit to a text document writes that control's full current text
 * to the part.
 */
package se.pelrabex.mt.publish.html.editor;

import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import se.pelrabex.mt.publish.html.Babel;
import se.pelrabex.mt.publish.html.profile.AdvancedPart;

/**
 * Editor page for the advanced settings of an HTML profile. Edits go to the part at once.
 */
public class AdvancedEditor extends EditorPanel {

    public AdvancedEditor(HTMLProfileEditor profileEditor, AdvancedPart part) {
        super(profileEditor);

        JCheckBox cbRenameXML = new JCheckBox(Babel.getInstance().getString("AdvancedEditor.renameXML"));
        cbRenameXML.setSelected(part.isRenameXMLOption());
        // The item listener runs on every selection change and writes the checkbox's current
        // state, not a toggle.
        cbRenameXML.addItemListener(e -> part.setRenameXMLOption(cbRenameXML.isSelected()));

        JCheckBox cbRenameIndex = new JCheckBox(Babel.getInstance().getString("AdvancedEditor.renameIndex"));
        cbRenameIndex.setSelected(part.isRenameIndexOption());
        cbRenameIndex.addItemListener(e -> part.setRenameIndexOption(cbRenameIndex.isSelected()));

        JLabel lblRedirect = new JLabel(Babel.getInstance().getString("AdvancedEditor.redirectMobile"));
        JTextField tfRedirect = new JTextField(part.getRedirectMobile());
        // The redirect is trimmed before it is stored, so leading or trailing spaces never reach
        // the part; each keystroke stores it again.
        tfRedirect.getDocument().addDocumentListener(onChange(() -> part.setRedirectMobile(tfRedirect.getText().trim())));

        JLabel lblCustomHTML = new JLabel(Babel.getInstance().getString("AdvancedEditor.customHTML"));
        // The HTML is stored exactly as typed, without trimming; 10 rows and 40 columns set the
        // preferred size inside the scroll pane.
        JTextArea taCustomHTML = new JTextArea(part.getCustomHTMLOption(), 10, 40);
        taCustomHTML.getDocument().addDocumentListener(onChange(() -> part.setCustomHTMLOption(taCustomHTML.getText())));
        JScrollPane spCustomHTML = new JScrollPane(taCustomHTML);

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setAutoCreateContainerGaps(true);
        layout.setAutoCreateGaps(true);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(cbRenameXML)
                .addComponent(cbRenameIndex)
                .addGroup(layout.createSequentialGroup()
                        .addComponent(lblRedirect)
                        .addComponent(tfRedirect))
                .addComponent(lblCustomHTML)
                .addComponent(spCustomHTML));
        // The redirect field is held at its preferred height so that it does not stretch
        // vertically, leaving extra height to the custom HTML scroll pane.
        layout.setVerticalGroup(layout.createSequentialGroup()
                .addComponent(cbRenameXML)
                .addComponent(cbRenameIndex)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(lblRedirect)
                        .addComponent(tfRedirect, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addComponent(lblCustomHTML)
                .addComponent(spCustomHTML));
    }

    /**
     * All three document callbacks run the same action, so inserts, removals and attribute changes
     * are handled alike.
     */
    private static DocumentListener onChange(Runnable action) {
        return new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                action.run();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                action.run();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                action.run();
            }
        };
    }

    @Override
    public String getTitle() {
        return Babel.getInstance().getString("AdvancedEditor.title");
    }

    @Override
    public String getIconName() {
        return "gearwheel.png";
    }
}
