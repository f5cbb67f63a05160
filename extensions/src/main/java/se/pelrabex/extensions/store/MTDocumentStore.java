package se.pelrabex.extensions.store;

import java.util.List;

/**
 * The documents of the current repository.
 */
public interface MTDocumentStore {

    MTDocument findDocument(long id);

    List<MTDocumentHeader> findDocumentHeaders(List<Long> longs);

    List<MTDocumentTypeHeader> findDocumentTypeHeaders(List<Long> longs);

    List<MTDocumentType> findDocumentTypes(List<Long> longs);

    List<MTDocument> findDocuments(List<Long> longs);

    /**
     * @return at most maxResults documents whose content in the language equals the text
     */
    List<MTDocumentHeader> findDocumentsWithContent(MTRepository repository, MTLanguage language, String content,
            int maxResults);

    List<List<MTDocumentHeader>> findDuplicateDocumentHeaders(List<Long> longs);
}
