package se.pelrabex.extensions.documents;

import java.util.EventListener;

/**
 * Told when documents of a source are added, changed or removed.
 */
public interface DocumentSourceListener extends EventListener {

    void documentAdded(Document document);

    void documentChanged(Document document);

    void documentRemoved(Document document);
}
