package se.pelrabex.mt.ui.text;

import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;

/**
 * A text field that accepts at most a given number of characters.
 */
public class UIBoundedTextField extends JTextField {

    /**
     * @param maxLength the maximum number of characters
     */
    public UIBoundedTextField(int maxLength) {
        this(null, maxLength);
    }

    /**
     * @param text the initial text; a longer text is cut to maxLength
     * @param maxLength the maximum number of characters, or a negative number for no limit
     */
    public UIBoundedTextField(String text, int maxLength) {
        super();
        if (maxLength >= 0) {
            ((AbstractDocument) getDocument()).setDocumentFilter(new UIDocumentSizeFilter(maxLength));
        }
        if (text != null) {
            setText(maxLength >= 0 && text.length() > maxLength ? text.substring(0, maxLength) : text);
        }
    }
}
