/*
 * Per-context cache of RestDocument wrappers, indexed both by DocumentID and by the string from
 * DocumentID.encode, so either key reaches the same instance. Lookups by DocumentID load missing
 * documents from the context's document sources, while lookups by encoded string only see what was
 * already loaded or added. Every insertion writes both maps together.
 */
package se.pelrabex.mt.content;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import se.pelrabex.extensions.content.RestDocument;
import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.store.MTLanguage;

public class DocumentStore {
    private final RestContextImpl context;
    private final Map<Document.DocumentID, RestDocument> documentById = new HashMap<>();
    private final Map<String, RestDocument> documentByUUID = new HashMap<>();

    public DocumentStore(RestContextImpl context) {
        this.context = context;
    }

    public RestDocument document(Document.DocumentID id) {
        // Uses containsKey rather than a null check, so a document that could not be found is
        // cached as null and not looked up again.
        if (!documentById.containsKey(id)) {
            RestDocument doc = findDocument(id);
            documentById.put(id, doc);
            documentByUUID.put(id.encode(), doc);
        }
        return documentById.get(id);
    }

    /**
     * Never loads anything; returns null for an encoded ID that has not been cached.
     */
    public RestDocument document(String uuid) {
        return documentByUUID.get(uuid);
    }

    public RestDocument document(Document doc) {
        if (documentById.containsKey(doc.getGlobalID())) {
            return documentById.get(doc.getGlobalID());
        }

        Collection<MTLanguage> languages = context.getStore().getCurrentLanguages();
        RestDocument restDoc = new SourceRestDocument(doc, languages, context);
        // Stored under the wrapper's own ID, while the check above uses the document's global ID.
        documentById.put(restDoc.getID(), restDoc);
        documentByUUID.put(restDoc.getID().encode(), restDoc);
        return restDoc;
    }

    public Stream<RestDocument> documents() {
        return documentById.values().stream();
    }

    public void addDocument(RestDocument doc) {
        documentById.put(doc.getID(), doc);
        documentByUUID.put(doc.getID().encode(), doc);
    }

    private RestDocument findDocument(Document.DocumentID id) {
        Collection<MTLanguage> languages = context.getStore().getCurrentLanguages();
        // Yields null when the source is unknown or returns no documents; if several come back,
        // findAny takes one.
        return context.getWrapServices().getDocumentSource(id.getSource()).stream()
                .flatMap(source -> source.getDocuments(Arrays.asList(id.getId()), source.getMetaDataTypes()).stream())
                .findAny().map(doc -> new SourceRestDocument(doc, languages, context)).orElse(null);
    }
}
