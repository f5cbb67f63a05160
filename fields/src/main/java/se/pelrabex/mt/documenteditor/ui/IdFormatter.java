/*
 * Restricts a formatted text field to ids that match the model's ID_PATTERN and are at most
 * maxLength characters long, both while typing and when the value is committed. The document
 * filter builds the text an edit would produce and passes the edit on only when isValid accepts
 * it. stringToValue applies the same check to the committed string. Commit on valid edit makes
 * each accepted keystroke the field's value at once.
 */
package se.pelrabex.mt.documenteditor.ui;

import java.text.ParseException;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultFormatter;
import javax.swing.text.DocumentFilter;

import se.pelrabex.mt.documenteditor.model.DocumentEditorModel;

/**
 * Formatter of a custom document id: only text that matches {@link DocumentEditorModel#ID_PATTERN}
 * and is at most the given number of characters long can be typed or committed.
 */
public class IdFormatter extends DefaultFormatter {

    private final int maxLength;
    private final DocumentFilter filter = new DocumentFilter() {

        @Override
        public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr)
                throws BadLocationException {
            // An insert is a replace of zero characters, so both kinds of edit go through one
            // check.
            replace(fb, offset, 0, string, attr);
        }

        @Override
        public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs)
                throws BadLocationException {
            // The whole resulting text is checked, not just the typed part, because the pattern
            // must match the full id: with "ab", offset 1, length 0 and text "x", the result
            // checked is "axb".
            String current = fb.getDocument().getText(0, fb.getDocument().getLength());
            String result = current.substring(0, offset) + (text == null ? "" : text)
                    + current.substring(offset + length);
            // A rejected edit is dropped silently and the document stays unchanged.
            if (isValid(result)) {
                super.replace(fb, offset, length, text, attrs);
            }
        }
    };

    public IdFormatter(int maxLength) {
        this.maxLength = maxLength;
        setOverwriteMode(false);
        setCommitsOnValidEdit(true);
    }

    private boolean isValid(String text) {
        return text.length() <= maxLength && DocumentEditorModel.ID_PATTERN.matcher(text).matches();
    }

    @Override
    public Object stringToValue(String string) throws ParseException {
        // A null string counts as empty text, which passes only if ID_PATTERN matches the empty
        // string.
        String text = string == null ? "" : string;
        if (!isValid(text)) {
            throw new ParseException(text, 0);
        }
        return text;
    }

    @Override
    public String valueToString(Object value) throws ParseException {
        return value == null ? "" : value.toString();
    }

    @Override
    protected DocumentFilter getDocumentFilter() {
        return filter;
    }
}
