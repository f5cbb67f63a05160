package se.pelrabex.mt.publish.report.editor.fields;

import javax.swing.JPanel;

import se.pelrabex.mt.publish.report.settings.fields.ReportField;

/**
 * Panel for the settings of one kind of report field, shown inside the field editor dialog.
 */
public abstract class CustomFieldEditor extends JPanel {

    /**
     * Shows the settings of the given field; the field is of the kind that created this editor.
     */
    public abstract void load(ReportField field);

    /**
     * Writes the shown settings back to the field given to load.
     */
    public abstract void save();
}
