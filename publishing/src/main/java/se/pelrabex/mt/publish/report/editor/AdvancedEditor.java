/*
 * Shows one text field bound to an AdvancedPart and reports every keystroke to the owning
 * ReportProfileEditor through its panel-edit listener. The name found at construction is kept as a
 * baseline. isChanged compares the part's current, trimmed name against that baseline, so typing
 * and then restoring the original text counts as unchanged.
 */
package se.pelrabex.mt.publish.report.editor;

import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import se.pelrabex.mt.publish.report.Babel;
import se.pelrabex.mt.publish.report.settings.AdvancedPart;

/**
 * Editor page for the advanced settings: the file name of the generated document. Edits go to the
 * part at once.
 */
public class AdvancedEditor extends EditorPanel {

    private final AdvancedPart part;
    /**
     * Baseline for isChanged, taken before any edit so later writes to the part do not move it.
     */
    private final String initialFileName;
    private final JTextField tfFileName = new JTextField(30);

    public AdvancedEditor(ReportProfileEditor profileEditor, AdvancedPart part) {
        super(profileEditor);
        this.part = part;
        this.initialFileName = part.getFileName();

        JLabel lblFileName = new JLabel(Babel.getInstance().getString("AdvancedEditor.fileName"));
        JLabel lblHint = new JLabel(Babel.getInstance().getString("AdvancedEditor.fileNameHint"));
        // Filled before the listener is attached, so loading the stored name neither calls
        // changed() nor marks the page edited.
        tfFileName.setText(initialFileName);
        tfFileName.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                changed();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                changed();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                changed();
            }
        });

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setAutoCreateContainerGaps(true);
        layout.setAutoCreateGaps(true);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addComponent(lblFileName)
                        .addComponent(tfFileName))
                .addComponent(lblHint));
        layout.setVerticalGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(lblFileName)
                        .addComponent(tfFileName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addComponent(lblHint)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE));
    }

    private void changed() {
        // Leading and trailing spaces are stripped before storing: typing "  plan " stores "plan",
        // and if the baseline was "plan" isChanged stays false.
        part.setFileName(tfFileName.getText().trim());
        // Fired after the part already holds the new name, with this page as the source, so the
        // listener sees the updated value when it reacts.
        getProfileEditor().getPanelEditListener().stateChanged(new ChangeEvent(this));
    }

    @Override
    public String getTitle() {
        return Babel.getInstance().getString("AdvancedEditor.title");
    }

    @Override
    public String getIconName() {
        return "gearwheel.png";
    }

    @Override
    public boolean isChanged() {
        return !initialFileName.equals(part.getFileName());
    }
}
