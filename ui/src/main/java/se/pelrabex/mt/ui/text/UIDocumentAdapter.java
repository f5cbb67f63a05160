package se.pelrabex.mt.ui.text;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A document listener that reports every kind of change (insert, remove and attribute change)
 * through the single method {@link #onChange(DocumentEvent)}.
 */
public abstract class UIDocumentAdapter implements DocumentListener {

    /**
     * Called after any change of the document.
     */
    protected abstract void onChange(DocumentEvent e);

    @Override
    public void insertUpdate(DocumentEvent e) {
        onChange(e);
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        onChange(e);
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        onChange(e);
    }
}
