/*
 * Records, for each result value, the models it is used in; the table fills this in for the rows
 * it shows and reads it back per row. getValue returns null until load has handled a value, and an
 * empty list after that if no models were found. The document implementation keys its cache by
 * global document ID. It holds the map's lock only while reading or writing the map, never while
 * it queries the store, so readers are not blocked during a load.
 */
package se.pelrabex.mt.queries.ui.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.store.DocumentBridge;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryResult;

/**
 * The models that result values are used in, loaded on demand for the rows shown.
 *
 * @param <T> result type
 */
public interface UsagesData<T> {

    /**
     * @return the models the value is used in, or null while they are not loaded
     */
    List<MTModelHeader> getValue(T value);

    /**
     * Loads the usages of the values that are not loaded yet.
     *
     * @return whether anything was loaded
     */
    boolean load(List<T> values, MTQueryResult result);

    /**
     * Usages of documents. Documents of the repository know the models they are used in; for
     * documents of other sources, the model contexts the query found them in are used.
     */
    class DocumentUsages implements UsagesData<Document> {

        /**
         * Used only to check for a current workspace before loading.
         */
        private final MTStore store;
        /**
         * Guarded by synchronizing on itself. A key is present once a document has been handled,
         * even if its list is empty.
         */
        private final Map<Document.DocumentID, List<MTModelHeader>> usages = new HashMap<>();

        public DocumentUsages(MTStore store) {
            this.store = store;
        }

        @Override
        public List<MTModelHeader> getValue(Document document) {
            // A null return means the document is not loaded yet, as opposed to an empty list,
            // which means it is loaded and unused.
            synchronized (usages) {
                return usages.get(document.getGlobalID());
            }
        }

        @Override
        public boolean load(List<Document> documents, MTQueryResult result) {
            // Only documents without an entry are picked. For example, with A and B new and C
            // cached, only A and B are loaded.
            List<Document> toLoad = new ArrayList<>();
            synchronized (usages) {
                for (Document doc : documents) {
                    if (!usages.containsKey(doc.getGlobalID())) {
                        toLoad.add(doc);
                    }
                }
            }
            // Without a workspace nothing is loaded and nothing is cached, so a later call can try
            // again.
            if (toLoad.isEmpty() || store.getCurrentWorkspace() == null) {
                return false;
            }
            // Built lazily at most once per call, and only when a document outside the repository
            // needs it.
            Map<Long, MTModelHeader> contextModels = null;
            for (Document doc : toLoad) {
                List<MTModelHeader> models = new ArrayList<>();
                Optional<MTDocument> mtDocument = DocumentBridge.asMTDocument(doc);
                try {
                    if (mtDocument.isPresent()) {
                        // A repository document lists its own models; the iterator is disposed in
                        // finally even if iterating fails.
                        MTIterator<MTModel> it = mtDocument.get().findModels();
                        try {
                            it.forEach(models::add);
                        } finally {
                            it.dispose();
                        }
                    } else if (result != null) {
                        // A document from another source uses the model contexts of the query
                        // result. With a null result it gets an empty list.
                        if (contextModels == null) {
                            contextModels = loadContextModels(result);
                        }
                        for (Long id : result.getResultContexts(Document.class, MTQuery.ResultContext.MODEL,
                                doc.getGlobalID())) {
                            // Context IDs that have no header in the available headers are
                            // skipped.
                            MTModelHeader header = contextModels.get(id);
                            if (header != null) {
                                models.add(header);
                            }
                        }
                    }
                } catch (RuntimeException ex) {
                    // A failure is logged, and the models gathered so far are still stored, so
                    // this document is not loaded again.
                    Logger.getLogger(DocumentUsages.class.getName()).log(Level.WARNING, null, ex);
                }
                synchronized (usages) {
                    usages.put(doc.getGlobalID(), models);
                }
            }
            // True whenever at least one document was handled, even if every list turned out
            // empty.
            return true;
        }

        /**
         * Maps every model-context header that the result offers for documents by its ID. The
         * iterator is disposed even on failure.
         */
        private Map<Long, MTModelHeader> loadContextModels(MTQueryResult result) {
            Map<Long, MTModelHeader> models = new HashMap<>();
            MTIterator<MTModelHeader> it = result.getAvailableContextHeaders(Document.class,
                    MTQuery.ResultContext.MODEL);
            try {
                it.forEach(header -> models.put(header.getID(), header));
            } finally {
                it.dispose();
            }
            return models;
        }
    }
}
