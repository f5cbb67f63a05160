/*
 * The constructor asks the field for its custom editor, which may be null, fills the heading
 * controls from the field, runs the overridable initHeadingPanel hook, loads the custom editor and
 * wires OK and Cancel. save works as a template: it writes the show-heading flag, writes the
 * heading text only when isHeadingEdited allows it, then lets the custom editor save. Subclasses
 * change the heading behaviour through initHeadingPanel, updateEnabled, isHeadingEdited and save.
 */
package se.pelrabex.mt.publish.report.editor.fields;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import se.pelrabex.mt.publish.report.Babel;
import se.pelrabex.mt.publish.report.IconHelper;
import se.pelrabex.mt.publish.report.settings.fields.ReportField;
import se.pelrabex.mt.ui.dialog.UIDialog;

/**
 * Dialog that edits a report field: whether its heading is shown, the heading text and, when the
 * field has one, its own settings panel. OK writes everything to the field; Cancel leaves it as
 * it was.
 */
public class FieldEditor extends UIDialog {

    protected final ReportField field;
    private final CustomFieldEditor customEditor;
    protected final JCheckBox cbShowHeading = new JCheckBox();
    protected final JTextField tfHeading = new JTextField(30);
    protected final JPanel headingPanel = new JPanel();

    public FieldEditor(JDialog parent, boolean modal, ReportField field, IconHelper iconHelper) {
        super(parent, modal);
        this.field = field;
        // Null for field kinds without extra settings; both the layout and save check for that.
        this.customEditor = field.getCustomEditor(iconHelper);
        setTitle(String.format(Babel.getInstance().getString("FieldEditor.title"), field.getTitle()));

        cbShowHeading.setText(Babel.getInstance().getString("FieldEditor.showHeading"));
        cbShowHeading.setSelected(field.isShowHeading());
        // updateEnabled can be overridden, so toggling this check box also applies a subclass's
        // rules.
        cbShowHeading.addItemListener(e -> updateEnabled());
        tfHeading.setText(field.getHeading());

        // Called from this constructor, so an overriding subclass's version runs before that
        // subclass's own constructor body.
        initHeadingPanel();

        JPanel content = new JPanel(new BorderLayout());
        content.add(headingPanel, BorderLayout.NORTH);
        if (customEditor != null) {
            // Loaded before display, so the panel opens showing the field's current settings.
            customEditor.load(field);
            customEditor.setBorder(BorderFactory.createTitledBorder(
                    Babel.getInstance().getString("FieldEditor.settings")));
            content.add(customEditor, BorderLayout.CENTER);
        }

        JButton btnOk = new JButton(Babel.getInstance().getString("okButton.text"));
        btnOk.addActionListener(e -> {
            save();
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
        // Pressing Enter in the dialog triggers OK and therefore saves.
        getRootPane().setDefaultButton(btnOk);
        // Applied once here because the item listener only fires on a change, so the initial
        // enabled state has to be set explicitly.
        updateEnabled();
        pack();
    }

    /**
     * Lays out the heading controls; subclasses add their own.
     */
    protected void initHeadingPanel() {
        JLabel lblHeading = new JLabel(Babel.getInstance().getString("FieldEditor.heading"));
        GroupLayout layout = new GroupLayout(headingPanel);
        headingPanel.setLayout(layout);
        layout.setAutoCreateContainerGaps(true);
        layout.setAutoCreateGaps(true);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(cbShowHeading)
                .addGroup(layout.createSequentialGroup()
                        .addComponent(lblHeading)
                        .addComponent(tfHeading)));
        layout.setVerticalGroup(layout.createSequentialGroup()
                .addComponent(cbShowHeading)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(lblHeading)
                        .addComponent(tfHeading, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)));
    }

    protected void updateEnabled() {
        tfHeading.setEnabled(cbShowHeading.isSelected());
    }

    /**
     * @return false when the heading is not taken from the text field
     */
    protected boolean isHeadingEdited() {
        // The base editor always takes the heading from the text field.
        return true;
    }

    protected void save() {
        field.setShowHeading(cbShowHeading.isSelected());
        // When a subclass returns false, the field keeps its stored heading whatever the text
        // field holds.
        if (isHeadingEdited()) {
            field.setHeading(tfHeading.getText());
        }
        if (customEditor != null) {
            customEditor.save();
        }
    }
}
