/*
 * Edits the content of a static text field in a word-wrapping text area inside a scroll pane. load
 * copies the field's text in and keeps the field, and save writes the area's text back to that
 * field, so load must come first.
 */
package se.pelrabex.mt.publish.report.editor.fields;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import se.pelrabex.mt.publish.report.settings.fields.ReportField;
import se.pelrabex.mt.publish.report.settings.fields.StaticTextField;

/**
 * Edits the text of a static text field.
 */
public class StaticTextEditor extends CustomFieldEditor {

    private StaticTextField field;
    /**
     * Eight rows by forty columns give the area, and so the panel, its preferred size.
     */
    private final JTextArea taContent = new JTextArea(8, 40);

    public StaticTextEditor() {
        setLayout(new BorderLayout());
        taContent.setLineWrap(true);
        taContent.setWrapStyleWord(true);
        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        add(new JScrollPane(taContent), BorderLayout.CENTER);
    }

    @Override
    public void load(ReportField field) {
        this.field = (StaticTextField) field;
        taContent.setText(this.field.getContent());
    }

    @Override
    public void save() {
        field.setContent(taContent.getText());
    }
}
