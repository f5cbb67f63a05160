package se.pelrabex.mt.rest.impl;

import java.util.HashMap;
import java.util.Map;

import se.pelrabex.mt.rest.RestBasicDocument;
import se.pelrabex.mt.rest.RestDocumentID;

/**
 * The documents a context has loaded, found by ID or by the encoded form of the ID.
 */
public class DocumentStore {

    private final RestContextImpl context;
    private final Map<RestDocumentID, RestBasicDocument> documentById = new HashMap<>();
    private final Map<String, RestBasicDocument> documentByUUID = new HashMap<>();

    public DocumentStore(RestContextImpl context) {
        this.context = context;
    }

    public void addDocument(RestBasicDocument document) {
        documentById.put(document.getId(), document);
        documentByUUID.put(document.getId().encode(), document);
    }

    /**
     * @return the loaded document, or null
     */
    public RestBasicDocument document(RestDocumentID id) {
        return documentById.get(id);
    }

    /**
     * @param uuid the encoded form of a document ID
     * @return the loaded document, or null
     */
    public RestBasicDocument document(String uuid) {
        return documentByUUID.get(uuid);
    }
}
