package se.pelrabex.mt.store;

import java.util.Collection;

import se.pelrabex.extensions.documents.DocumentCacheControl;
import se.pelrabex.extensions.documents.DocumentSource;

/**
 * The document cache control of the client. The store, the selectors and the document editor read
 * the document sources directly, so the client keeps no ID lists or documents of its own that a
 * change could make stale: each call finds nothing to drop, and the sources are always asked anew.
 */
public class DocumentCacheControlImpl implements DocumentCacheControl {

    @Override
    public void clearCaches() {
    }

    @Override
    public void setRepositoryOpen(boolean open) {
    }

    @Override
    public void invalidateIDs(DocumentSource source) {
    }

    @Override
    public void invalidateDocuments(DocumentSource source, Collection<String> ids) {
    }
}
