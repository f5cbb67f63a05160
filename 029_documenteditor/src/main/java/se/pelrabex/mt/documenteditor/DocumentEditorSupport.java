/*
 * Wraps a document header, a context string and an optional save callback as an edit support
 * object that reports a class-level reason. Identity rests on the document alone.
 */
package se.pelrabex.mt.documenteditor;

import java.util.Optional;
import java.util.function.Consumer;

import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.ui.editors.EditSupport;

public class DocumentEditorSupport implements EditSupport {

    private final MTDocumentHeader document;
    private final String context;
    private Consumer onSave;
    
    public DocumentEditorSupport(MTDocumentHeader document, String context) {
        this.document = document;
        this.context = context;
    }

    @Override
    public EditSupport.SupportReason getReason() {
        return EditSupport.SupportReason.Class;
    }

    @Override
    public boolean isSupporting() {
        // Support exists only when a document was given; the context plays no part.
        return document != null;
    }

    public void setOnSave(Consumer onSave) {
        this.onSave = onSave;
    }
    
    public Optional<Consumer> getOnSave() {
        // No callback is set until setOnSave is called, so callers get an empty Optional.
        return Optional.ofNullable(onSave);
    }
    
    public MTDocumentHeader getDocument() {
        return document;
    }

    public String getContext() {
        return context;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final DocumentEditorSupport other = (DocumentEditorSupport) obj;
        // Only the document is compared, so context and callback are ignored, and two null
        // documents count as equal.
        if (this.document != other.document && (this.document == null || !this.document.equals(other.document))) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 5;
        // Hashes only the document, matching equals; a null document gives 17 * 5 + 0 = 85.
        hash = 17 * hash + (this.document != null ? this.document.hashCode() : 0);
        return hash;
    }
}
