/*
 * Edits a single text metadata value in a bounded text field, with an optional bold label beside
 * it or above it. Each document change requests validation; the result arrives in
 * setValidationResult. That method swaps in an error or warning border or restores the default. A
 * read-only labeled value is drawn borderless and transparent so it reads as plain text, and
 * validation borders are then suppressed.
 */
package se.pelrabex.mt.documenteditor.generic;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.InputDescriptor;
import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.documents.ValidationResult;
import se.pelrabex.mt.tools.functional.Switch;
import se.pelrabex.mt.ui.text.UIBoundedTextField;
import se.pelrabex.mt.ui.text.UIDocumentAdapter;

public class TextEditor extends MetaDataEditor<String> {

    private final UIBoundedTextField tf;
    private final JLabel label;
    private final AtomicLong lastChange = new AtomicLong(-1);
    private final Border defaultBorder;
    /**
     * True only for a read-only value whose descriptor asks for a label, or that has no
     * descriptor; it selects the borderless look and the side-by-side layout.
     */
    private final boolean treatAsLabel;
    private final InputDescriptor.TextDescriptor descriptor;

    TextEditor(Document document,
            MetaData.TextValue data,
            BiConsumer<MetaDataEditor, Boolean> invalidator,
            Function<MetaData, MetaDataEditor> editorLookup) {
        super(document, data, invalidator, editorLookup);
        Optional<InputDescriptor.TextDescriptor> descriptorOptional = data.getType().getInputDescriptor();
        // Defaults used when the type has no text descriptor: at most 1024 characters, and
        // labeled.
        int max = 1024;
        boolean isLabel = true;
        if (descriptorOptional.isPresent()) {
            InputDescriptor.TextDescriptor descriptor = descriptorOptional.get();
            this.descriptor = descriptor;
            isLabel = descriptor.isLabeled();
            max = descriptor.getMaxLength();
        } else {
            this.descriptor = null;
        }
        tf = new UIBoundedTextField(data.getData(), max);
        label = new JLabel(this.data.getType().getTitle() + ":");
        // Captured before any border change so that success can restore it.
        defaultBorder = tf.getBorder();
        this.treatAsLabel = !this.data.getType().isEditable(document) && isLabel;
        init();
    }

    @Override
    void updateCurrentValue(String data) {

    }

    private void init() {
        tf.setEditable(data.getType().isEditable(document));
        // Selects all text on focus, so typing replaces the whole value.
        tf.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                tf.selectAll();
            }
        });
        if (treatAsLabel) {
            tf.setBorder(BorderFactory.createEmptyBorder());
            tf.setOpaque(false);
        }
        // When editsTitle() is true, the field fills the editor alone and the label is not added.
        if (editsTitle()) {
            setLayout(new MigLayout("fill, ins 0", "[fill, grow]", "[]"));
            add(tf, "cell 0 0");
        } else {
            if (treatAsLabel) {
                // Label and field share one row, with the field taking the spare width.
                setLayout(new MigLayout("fill, ins 0", "[][grow, fill]", "[]"));
                label.setFont(label.getFont().deriveFont(Font.BOLD));
                add(label, "cell 0 0");
                add(tf, "cell 1 0");
            } else {
                // Editable values stack the label above the field.
                setLayout(new MigLayout("fill, ins 0", "[]", "[fill]"));
                label.setFont(label.getFont().deriveFont(Font.BOLD));
                add(label, "cell 0 0");
                add(tf, "cell 0 1, grow");
            }
        }

        tf.getDocument().addDocumentListener(new UIDocumentAdapter() {

            @Override
            protected void onChange(DocumentEvent e) {
                // Every insert, remove or change requests validation, passing a one-second delay.
                initiateValidation(1, TimeUnit.SECONDS);
            }

        });
        // Validates the initial value once, before any edit.
        initiateValidation(1, TimeUnit.SECONDS);
    }

    @Override
    protected void setValidationResult(ValidationResult vr) {
        // Maps the result's class to a border update and runs it: an error or warning puts its
        // message in a WarningBorder, with the last argument telling the two apart, success
        // restores the default border, and any other type throws.
        Switch.on(vr)
                .caseIsNull(() -> new RuntimeException(""), Runnable.class)
                .caseIs(ValidationResult.ErrorValidation.class, valRes
                        -> (() -> error(valRes.getValidationMessage())))
                .caseIs(ValidationResult.WarningValidation.class, valRes
                        -> (() -> warning(valRes.getValidationMessage())))
                .caseIs(ValidationResult.SuccessValidation.class, valRes
                        -> (() -> success()))
                .getDefault(() -> {
                    throw new RuntimeException("");
                }).run();
    }

    private void error(String msg) {
        // Read-only labels keep their empty border, so validation never draws on them.
        if (!treatAsLabel) {
            tf.setBorder(new WarningBorder(tf, msg, true));
        }
    }

    private void warning(String msg) {
        if (!treatAsLabel) {
            tf.setBorder(new WarningBorder(tf, msg, false));
        }
    }

    private void success() {
        if (!treatAsLabel) {
            tf.setBorder(defaultBorder);
        }
    }

    @Override
    protected String getCurrentValue() {
        return tf.getText();
    }

    @Override
    public int getPreferredLabelWidth() {
        // Only the side-by-side layout needs an aligned label width; the stacked layout reports 0,
        // so it does not widen other editors' labels.
        if (treatAsLabel) {
            return label.getPreferredSize().width;
        } else {
            return 0;
        }
    }

    @Override
    public void setLabelWidth(int labelWidth) {
        label.setPreferredSize(new Dimension(
                labelWidth, label.getPreferredSize().height));
    }

}
