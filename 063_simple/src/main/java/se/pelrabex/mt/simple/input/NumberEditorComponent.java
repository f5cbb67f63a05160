/*
 * Text field for a number that checks each edit against a decimal separator and integer bounds
 * after a short pause. Every document change marks the Edit as in progress and schedules a check
 * 50 ms later on an executor thread shared by all instances. Only the newest change in a field is
 * checked. The result is applied on the Swing event thread: the Edit gets the text with the
 * separator turned into '.' and is marked valid or invalid, and the border shows or clears a
 * warning. Focus gain and loss bracket the session with the callback's started and stopped.
 */
package se.pelrabex.mt.simple.input;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.ResourceBundle;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;

import se.pelrabex.extensions.attribute.Edit;
import se.pelrabex.extensions.attribute.EditCallback;
import se.pelrabex.mt.ui.text.UIBoundedTextField;
import se.pelrabex.mt.ui.text.UIDocumentAdapter;

public class NumberEditorComponent extends UIBoundedTextField {
    /**
     * The executor is static, so a single background thread orders the debounce tasks of every
     * editor.
     */
    private static final ScheduledExecutorService exec = Executors.newSingleThreadScheduledExecutor();

    private final Edit edit;
    private final EditCallback callback;

    private final String separator;
    private final int max;
    private final int min;
    /**
     * Token of the newest change; a scheduled check goes ahead only while its own token is still
     * stored here.
     */
    private final AtomicReference<Change> lastChange;
    /**
     * Kept so success can restore the border after a WarningBorder was set.
     */
    private final Border defaultBorder;

    public NumberEditorComponent(String text, int maxLength, Edit edit, EditCallback callback,
                                 String separator, int max, int min) {
        super(maxLength);

        this.edit = edit;
        this.callback = callback;

        this.separator = separator;
        this.max = max;
        this.min = min;
        this.lastChange = new AtomicReference<>(null);
        this.defaultBorder = getBorder();

        addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                // Selecting all text on focus lets typing replace the whole number.
                selectAll();
                callback.started();
            }

            @Override
            public void focusLost(FocusEvent e) {
                callback.stopped();
            }
        });

        getDocument().addDocumentListener(new UIDocumentAdapter() {
            @Override
            protected void onChange(DocumentEvent e) {
                initiateValidation(getText());
            }
        });

        setText(text);
    }

    private void initiateValidation(String data) {
        Change thisChange = new Change();
        // The token is stored by a task on the same single thread, so it is in place before a
        // check scheduled 50 ms later runs. A change typed within that window replaces the token,
        // and the older check then does nothing.
        exec.submit(() -> lastChange.set(thisChange));
        // Cleared again only by success or error, that is, once the newest change has been
        // checked.
        edit.setEditInProgress(true);
        exec.schedule(() -> {
            if (lastChange.get() == thisChange) {
                ValidationResult result = validate(data);
                // Validation runs off the event thread, and the border and Edit updates are handed
                // back to it.
                SwingUtilities.invokeLater(() -> {
                    switch (result) {
                        case OK:
                            success();
                            break;
                        case NAN:
                            error(ResourceBundle.getBundle("i18n").getString("not.a.number"));
                            break;
                        case MAX:
                            error(ResourceBundle.getBundle("i18n").getString("number.too.big"));
                            break;
                        case MIN:
                            error(ResourceBundle.getBundle("i18n").getString("number.too.small"));
                            break;
                    }
                });
            }
        }, 50, TimeUnit.MILLISECONDS);
    }

    private void error(String msg) {
        edit.setEditInProgress(false);
        edit.setValue(getText().replace(separator, "."));
        edit.setInvalid(msg);

        setBorder(new WarningBorder(this, msg, true));
    }

    private void success() {
        edit.setEditInProgress(false);
        edit.setValue(getText().replace(separator, "."));
        setBorder(defaultBorder);
    }

    private ValidationResult validate(String value) {
        try {
            // With separator "," the input "3,5" becomes "3.5" and parses to 3.5, which is then
            // compared against the int bounds.
            value = value.replace(separator, ".");
            double dValue = Double.parseDouble(value);
            if (dValue > max) return ValidationResult.MAX;
            if (dValue < min) return ValidationResult.MIN;
            return ValidationResult.OK;
        }
        catch (NumberFormatException ex) {
            if (value.isEmpty()) return ValidationResult.OK; //Empty input counts as valid here
            return ValidationResult.NAN;
        }
    }

    private static class Change {}

    private enum ValidationResult {
        OK,
        NAN,
        MAX,
        MIN
    }
}
