package se.pelrabex.mt.ui.text;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * A document filter that keeps a document at or below a maximum number of characters. Text that
 * would exceed the limit is cut to the room that is left, and the user hears a beep.
 */
public class UIDocumentSizeFilter extends DocumentFilter {

    private final int maxLength;

    public UIDocumentSizeFilter(int maxLength) {
        this.maxLength = maxLength;
    }

    @Override
    public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr)
            throws BadLocationException {
        replace(fb, offset, 0, text, attr);
    }

    @Override
    public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs)
            throws BadLocationException {
        if (text == null) {
            text = "";
        }
        // For a limit of 10 with 8 characters present, replacing 1 of them leaves room for 3.
        int room = maxLength - (fb.getDocument().getLength() - length);
        if (text.length() > room) {
            Toolkit.getDefaultToolkit().beep();
            text = text.substring(0, Math.max(0, room));
        }
        super.replace(fb, offset, length, text, attrs);
    }
}
