/*
 * Bounded text field for numbers that checks each edit after a short delay. Every document change
 * creates a Change token, records it as the latest on a shared single-thread scheduler, and
 * schedules a check 50 ms later that runs only if that token is still the latest. The result is
 * applied on the event thread: the value is written to the Edit with '.' as the decimal point. An
 * out-of-range or non-numeric value is also marked invalid and gets a warning border. Focus gain
 * and loss are passed to the EditCallback.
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
     * Empty token, compared by identity only.
     */
    private static class Change {}
    
    private static enum ValidationResult {OK, NAN, MAX, MIN};
    
    /**
     * Shared by every instance. With one thread, tasks run in the order they become due, so the
     * set of lastChange runs before the check scheduled 50 ms after it.
     */
    private final static ScheduledExecutorService exec = Executors.newSingleThreadScheduledExecutor();
    
    private final Edit edit;
    
    private final EditCallback callback;
    
    private final String separator;
    
    private final int max;
    
    private final int min;
    
    private final AtomicReference<Change> lastChange;
    
    private final Border defaultBorder;
    
    public NumberEditorComponent(String text, 
                                 final int maxLength, 
                                 final Edit edit, 
                                 final EditCallback callback, 
                                 final String separator,
                                 final int max,
                                 final int min) {
        
        super(maxLength);
        
        this.edit = edit;
        this.callback = callback;
        this.separator = separator;
        this.max = max;
        this.min = min;
        
        lastChange = new AtomicReference<>(null);
        
        // Captured before any warning border is set, so success can restore it.
        this.defaultBorder = getBorder();
        
        addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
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
        
        // Set after the listener is added, so the initial text is also validated and written to
        // the Edit.
        setText(text);
    }
    
    private void initiateValidation(final String data) {
        final Change thisChange = new Change();
        
        exec.submit(() -> {
            lastChange.set(thisChange);
        });
        
        // Marked in progress at once, and it stays so until success or error clears it after the
        // delay.
        edit.setEditInProgress(true);
        
        // Only the most recent change is validated once the delay has passed
        exec.schedule(() -> {
            // Three keystrokes within 50 ms make three tokens. The first two checks see a newer
            // token and do nothing, and only the third validates.
            if (lastChange.get() == thisChange) {
                // data is the text as it was at this change, while success and error read the
                // field again on the event thread.
                final ValidationResult result = validate(data);
                SwingUtilities.invokeLater(() -> {
                    switch (result) {
                        case OK : success(); break;
                        case MAX : error(ResourceBundle.getBundle("i18n").getString("number.too.big")); break;
                        case MIN : error(ResourceBundle.getBundle("i18n").getString("number.too.small")); break;
                        case NAN : error(ResourceBundle.getBundle("i18n").getString("not.a.number")); break;
                    }
                });
            }
        }, 50, TimeUnit.MILLISECONDS);
    }
    
    private void error(final String msg) {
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
    
    /**
     * With separator "," and max 10, "12,5" parses to 12.5, which is above 10, so the result is
     * MAX. An empty field fails to parse but counts as OK.
     */
    private ValidationResult validate(String value) {
        try {
            value = value.replace(separator, ".");
            double dValue = Double.parseDouble(value);

            if (dValue > max) return ValidationResult.MAX;
            if (dValue < min) return ValidationResult.MIN;

            return ValidationResult.OK;

        } catch (NumberFormatException ex) {
            if (value.isEmpty()) return ValidationResult.OK;
            return ValidationResult.NAN;
        }
    }

}
