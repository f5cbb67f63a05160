package se.pelrabex.extensions.store;

import java.util.List;

public interface MTDocumentStore {
    MTDocument findDocument(long id);

    List<MTDocumentHeader> findDocumentHeaders(List<Long> list);

    List<MTDocumentTypeHeader> findDocumentTypeHeaders(List<Long> list);

    List<MTDocumentType> findDocumentTypes(List<Long> list);

    List<MTDocument> findDocuments(List<Long> list);

    Object/*FIXME*/ findDocumentsWithContent(MTRepository repository, MTLanguage language, String text, int value);

    List<List<MTDocumentHeader>> findDuplicateDocumentHeaders(List<Long> list);
}
