package se.pelrabex.extensions.documents;

import java.util.Collection;

/**
 * Control of the caches kept of document sources' IDs and documents.
 */
public interface DocumentCacheControl {

    void clearCaches();

    /**
     * Told when the store opens (true) or closes (false) a repository.
     */
    void setRepositoryOpen(boolean open);

    /**
     * Drops the cached document ID lists of the source.
     */
    void invalidateIDs(DocumentSource source);

    /**
     * Drops the cached documents with the given IDs of the source.
     */
    void invalidateDocuments(DocumentSource source, Collection<String> ids);
}
