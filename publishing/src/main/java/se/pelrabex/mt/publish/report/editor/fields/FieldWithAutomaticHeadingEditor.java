/*
 * Inserts an automatic-heading check box between the show-heading box and the heading text by
 * overriding the base editor's hooks. Its updateEnabled disables the text whenever the heading is
 * hidden or automatic. isHeadingEdited skips the text while automatic is chosen, and save stores
 * the automatic flag before the base save runs.
 */
package se.pelrabex.mt.publish.report.editor.fields;

import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;

import se.pelrabex.mt.publish.report.Babel;
import se.pelrabex.mt.publish.report.IconHelper;
import se.pelrabex.mt.publish.report.settings.fields.ReportField;

/**
 * Field editor for fields that can take their heading from their content; with an automatic
 * heading the heading text is not edited.
 */
public class FieldWithAutomaticHeadingEditor extends FieldEditor {

    /**
     * No initializer: an explicit one, even = null, would run after the super constructor and
     * overwrite the box made in initHeadingPanel.
     */
    private JCheckBox cbAutomaticHeading;

    public FieldWithAutomaticHeadingEditor(JDialog parent, boolean modal, ReportField field, IconHelper iconHelper) {
        super(parent, modal, field, iconHelper);
    }

    @Override
    protected void initHeadingPanel() {
        // Runs from the super constructor, before this class's field initializers.
        cbAutomaticHeading = new JCheckBox(Babel.getInstance().getString("FieldEditor.automaticHeading"));
        cbAutomaticHeading.setSelected(field.isAutomaticHeading());
        // Toggling it re-evaluates which heading controls may be edited.
        cbAutomaticHeading.addItemListener(e -> updateEnabled());

        JLabel lblHeading = new JLabel(Babel.getInstance().getString("FieldEditor.heading"));
        GroupLayout layout = new GroupLayout(headingPanel);
        headingPanel.setLayout(layout);
        layout.setAutoCreateContainerGaps(true);
        layout.setAutoCreateGaps(true);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(cbShowHeading)
                .addComponent(cbAutomaticHeading)
                .addGroup(layout.createSequentialGroup()
                        .addComponent(lblHeading)
                        .addComponent(tfHeading)));
        layout.setVerticalGroup(layout.createSequentialGroup()
                .addComponent(cbShowHeading)
                .addComponent(cbAutomaticHeading)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(lblHeading)
                        .addComponent(tfHeading, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)));
    }

    @Override
    protected void updateEnabled() {
        // With the heading hidden, both controls are off; shown and automatic enables only the
        // check box; shown and manual enables both.
        boolean show = cbShowHeading.isSelected();
        cbAutomaticHeading.setEnabled(show);
        tfHeading.setEnabled(show && !cbAutomaticHeading.isSelected());
    }

    @Override
    protected boolean isHeadingEdited() {
        // Read from the check box, not from the field, so the base save follows the choice
        // currently on screen.
        return !cbAutomaticHeading.isSelected();
    }

    @Override
    protected void save() {
        // Example: with automatic checked and the text "Intro", this stores automatic as true and
        // leaves the old heading, because super.save then skips the text.
        field.setAutomaticHeading(cbAutomaticHeading.isSelected());
        super.save();
    }
}
