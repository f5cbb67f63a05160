/*
 * Builds a dialog that edits one field: a show-heading check box and, when the field supplies one,
 * its custom settings panel. The constructor loads the current values into the controls. Only the
 * OK button copies them back, first the heading flag and then the custom editor's save. Both
 * buttons close the dialog, and Cancel only disposes, so the field keeps its old values.
 */
package se.pelrabex.mt.publish.html.editor.fields;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;

import se.pelrabex.mt.publish.html.Babel;
import se.pelrabex.mt.publish.html.profile.fields.HTMLField;
import se.pelrabex.mt.ui.dialog.UIDialog;

/**
 * Dialog that edits a field of a page layout: whether its heading is shown and, when the field
 * has one, its own settings panel. OK writes to the field; Cancel leaves it as it was.
 */
public class FieldEditor extends UIDialog {

    private final HTMLField field;
    /**
     * Obtained once from the field; when it is null, the field has no settings of its own and only
     * the heading check box is shown.
     */
    private final CustomFieldEditor customEditor;
    private final JCheckBox cbShowHeading = new JCheckBox();

    public FieldEditor(JDialog parent, boolean modal, HTMLField field) {
        super(parent, modal);
        this.field = field;
        this.customEditor = field.getCustomEditor();
        // The localized title is a format pattern that is filled with the field's panel title.
        setTitle(String.format(Babel.getInstance().getString("FieldEditor.title"), field.getPanelTitle()));

        cbShowHeading.setText(Babel.getInstance().getString("FieldEditor.showHeading"));
        cbShowHeading.setSelected(field.isShowHeading());
        cbShowHeading.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        JPanel content = new JPanel(new BorderLayout());
        content.add(cbShowHeading, BorderLayout.NORTH);
        if (customEditor != null) {
            // Loaded before it is added, so the panel already shows the field's values when the
            // dialog is packed.
            customEditor.load(field);
            customEditor.setBorder(BorderFactory.createTitledBorder(
                    Babel.getInstance().getString("FieldEditor.settings")));
            content.add(customEditor, BorderLayout.CENTER);
        }

        JButton btnOk = new JButton(Babel.getInstance().getString("okButton.text"));
        // The heading flag and the custom settings are written only here, so nothing reaches the
        // field until OK.
        btnOk.addActionListener(e -> {
            field.setShowHeading(cbShowHeading.isSelected());
            if (customEditor != null) {
                customEditor.save();
            }
            dispose();
        });
        JButton btnCancel = new JButton(Babel.getInstance().getString("cancelButton.text"));
        btnCancel.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(btnOk);
        buttons.add(btnCancel);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(content, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // Pressing Enter triggers OK and therefore also saves the values.
        getRootPane().setDefaultButton(btnOk);
        // Runs last so the dialog is sized to the preferred size of the controls after they are
        // loaded.
        pack();
    }
}
