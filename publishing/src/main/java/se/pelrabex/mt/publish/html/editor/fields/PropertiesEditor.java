/*
 * Edits which properties a properties field shows, with one check box for each of the field's six
 * show flags. The constructor stacks the boxes vertically and sets the time-and-date box apart
 * with a separator. load copies each flag from the field into its box, and save copies each box
 * back through the matching setter. Adding a flag means changing the constructor, load and save
 * together.
 */
package se.pelrabex.mt.publish.html.editor.fields;

import javax.swing.JCheckBox;
import javax.swing.JSeparator;

import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.mt.publish.html.Babel;
import se.pelrabex.mt.publish.html.profile.fields.HTMLField;
import se.pelrabex.mt.publish.html.profile.fields.PropertiesField;

/**
 * Chooses which properties a properties field shows; one check box for each show flag.
 */
public class PropertiesEditor extends CustomFieldEditor {

    private PropertiesField field;
    /**
     * Each of these boxes maps to exactly one getter in load and one setter in save on the field.
     */
    private final JCheckBox cbOwner = new JCheckBox();
    private final JCheckBox cbGroup = new JCheckBox();
    private final JCheckBox cbCreated = new JCheckBox();
    private final JCheckBox cbLastModified = new JCheckBox();
    private final JCheckBox cbLastModifiedBy = new JCheckBox();
    private final JCheckBox cbTimeDate = new JCheckBox();

    public PropertiesEditor() {
        setLayout(new VerticalLayout());
        cbOwner.setText(Babel.getInstance().getString("PropertiesEditor.showOwner"));
        cbGroup.setText(Babel.getInstance().getString("PropertiesEditor.showGroup"));
        cbCreated.setText(Babel.getInstance().getString("PropertiesEditor.showCreationDate"));
        cbLastModified.setText(Babel.getInstance().getString("PropertiesEditor.showLastModifiedDate"));
        cbLastModifiedBy.setText(Babel.getInstance().getString("PropertiesEditor.showLastModifiedBy"));
        cbTimeDate.setText(Babel.getInstance().getString("PropertiesEditor.showBothTimeAndDate"));
        add(cbOwner);
        add(cbGroup);
        add(cbCreated);
        add(cbLastModified);
        add(cbLastModifiedBy);
        // Separates the time-and-date box from the five property boxes above it.
        add(new JSeparator());
        add(cbTimeDate);
    }

    @Override
    public void load(HTMLField field) {
        // The cast requires a properties field; any other kind throws ClassCastException.
        this.field = (PropertiesField) field;
        cbOwner.setSelected(this.field.isShowOwner());
        cbGroup.setSelected(this.field.isShowGroup());
        cbCreated.setSelected(this.field.isShowCreationDate());
        cbLastModified.setSelected(this.field.isShowLastModifiedDate());
        cbLastModifiedBy.setSelected(this.field.isShowLastModifiedBy());
        cbTimeDate.setSelected(this.field.isShowTimeAndDate());
    }

    @Override
    public void save() {
        // Every flag is written back, including the ones the user did not touch.
        field.setShowOwner(cbOwner.isSelected());
        field.setShowGroup(cbGroup.isSelected());
        field.setShowCreationDate(cbCreated.isSelected());
        field.setShowLastModifiedDate(cbLastModified.isSelected());
        field.setShowLastModifiedBy(cbLastModifiedBy.isSelected());
        field.setShowTimeAndDate(cbTimeDate.isSelected());
    }
}
