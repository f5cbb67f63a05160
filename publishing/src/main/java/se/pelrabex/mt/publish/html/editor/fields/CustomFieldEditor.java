package se.pelrabex.mt.publish.html.editor.fields;

import javax.swing.JPanel;

import se.pelrabex.mt.publish.html.profile.fields.HTMLField;

/**
 * Panel for the settings of one kind of field, shown inside the field editor dialog.
 */
public abstract class CustomFieldEditor extends JPanel {

    /**
     * Shows the settings of the given field; the field is of the kind that created this editor.
     */
    public abstract void load(HTMLField field);

    /**
     * Writes the shown settings back to the field given to load.
     */
    public abstract void save();
}
