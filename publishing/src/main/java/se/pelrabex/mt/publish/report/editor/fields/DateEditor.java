/*
 * Holds a pattern text field and an example label. Every document change rebuilds a
 * SimpleDateFormat from the text and formats the current time into the label, or shows the
 * invalid-pattern text instead. load must come before save: it stores the field and sets the text,
 * which fires the listener so the example appears at once. save parses the text again rather than
 * keeping a cached format.
 */
package se.pelrabex.mt.publish.report.editor.fields;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import se.pelrabex.mt.publish.report.Babel;
import se.pelrabex.mt.publish.report.settings.fields.DateReportField;
import se.pelrabex.mt.publish.report.settings.fields.ReportField;

/**
 * Edits the date pattern of a date field, with an example of the current date in that pattern.
 * An invalid pattern is shown as such and not saved.
 */
public class DateEditor extends CustomFieldEditor {

    /**
     * Set by load; save dereferences it, so save must not run before load.
     */
    private DateReportField field;
    private final JTextField tfPattern = new JTextField(20);
    /**
     * A single space gives the label a text height before the first example is set.
     */
    private final JLabel lblExample = new JLabel(" ");

    public DateEditor() {
        JLabel lblPattern = new JLabel(Babel.getInstance().getString("DateEditor.pattern"));
        JLabel lblExampleTitle = new JLabel(Babel.getInstance().getString("DateEditor.example"));
        tfPattern.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                updateExample();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                updateExample();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                updateExample();
            }
        });

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setAutoCreateContainerGaps(true);
        layout.setAutoCreateGaps(true);
        layout.setHorizontalGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                        .addComponent(lblPattern)
                        .addComponent(lblExampleTitle))
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(tfPattern)
                        .addComponent(lblExample)));
        layout.setVerticalGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(lblPattern)
                        .addComponent(tfPattern, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(lblExampleTitle)
                        .addComponent(lblExample)));
    }

    /**
     * Returns null for a pattern that SimpleDateFormat rejects, e.g. "yyyy-qq", because q is not a
     * pattern letter; an empty pattern is accepted and formats to an empty string.
     */
    private SimpleDateFormat createFormat() {
        try {
            return new SimpleDateFormat(tfPattern.getText());
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    private void updateExample() {
        SimpleDateFormat format = createFormat();
        // The current time is taken on every keystroke, so the example tracks the moment of
        // editing.
        lblExample.setText(format != null ? format.format(new Date())
                : Babel.getInstance().getString("DateEditor.invalidPattern"));
    }

    @Override
    public void load(ReportField field) {
        this.field = (DateReportField) field;
        // setText replaces the document contents and so fires the listener, which makes the
        // example match the loaded pattern.
        tfPattern.setText(this.field.getFormat().toPattern());
    }

    @Override
    public void save() {
        SimpleDateFormat format = createFormat();
        // With a rejected pattern the field keeps its previous format, and no error is raised.
        if (format != null) {
            field.setFormat(format);
        }
    }
}
