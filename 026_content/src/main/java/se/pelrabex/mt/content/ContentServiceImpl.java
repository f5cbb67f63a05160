/*
 * Service component that builds RestContextImpl instances and turns document IDs into RestDocument
 * wrappers, using an MTStore and WrapServices handed in through the protected setters. Both
 * references sit in AtomicReferences, so createContext and documents use whatever was set last;
 * both must be set before either method runs, since they are used without checks. documents groups
 * the requested IDs by source so each document source is queried once, then wraps every returned
 * document with the store's current languages.
 */
package se.pelrabex.mt.content;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

import org.osgi.service.component.ComponentContext;

import se.pelrabex.extensions.content.ContentService;
import se.pelrabex.extensions.content.RestContext;
import se.pelrabex.extensions.content.RestDocument;
import se.pelrabex.extensions.content.RestModel;
import se.pelrabex.extensions.content.RestObject;
import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.content.wrap.WrapServices;

public class ContentServiceImpl implements ContentService {
    private static final Logger LOG = Logger.getLogger(ContentServiceImpl.class.getName());

    private final AtomicReference<MTStore> store = new AtomicReference<>();
    private final AtomicReference<WrapServices> wrapServices = new AtomicReference<>();

    public ContentServiceImpl() {
    }

    /**
     * Lifecycle hooks do nothing; all state arrives through the setters.
     */
    protected void activate(ComponentContext ctx) {
    }

    protected void deactivate(ComponentContext ctx) {
    }

    protected void setStore(MTStore store) {
        this.store.set(store);
    }

    protected void setWrapServices(WrapServices wrapServices) {
        this.wrapServices.set(wrapServices);
    }

    @Override
    public RestContext createContext(Collection<Long> models, Collection<RestContext.DataType> content, Collection<RestModel.ModelExpansions> modelExpansions, Collection<RestDocument.DocumentExpansions> documentExpansions, Collection<RestObject.ObjectExpansions> objectExpansions) {
        return new RestContextImpl(store.get(), wrapServices.get(), models, content, modelExpansions, documentExpansions, objectExpansions);
    }

    @Override
    public Collection<RestDocument> documents(Collection<Document.DocumentID> ids, Collection<RestDocument.DocumentExpansions> documentExpansions, RestContext context) {
        // A null ID fails with NullPointerException here, before any source is queried.
        ids.forEach(Objects::requireNonNull);
        // collect IDs of docs from same source
        Map<String, List<String>> bySource = new HashMap<>();
        ids.forEach(docId -> {
            String sourceId = docId.getSource();
            String id = docId.getId();
            // E.g. IDs (a,1), (b,2), (a,3) give {a:[1,3], b:[2]}, so source a is asked once for
            // both of its IDs.
            bySource.computeIfAbsent(sourceId, (key) -> new ArrayList<>()).add(id);
        });
        // get docs from document sources
        List<RestDocument> result = new ArrayList<>();
        // Languages are fetched once and shared by every document wrapped in this call.
        Collection<MTLanguage> languages = store.get().getCurrentLanguages();

        bySource.forEach((sourceId, docIds) -> {
            // A source that WrapServices does not know is skipped with no error, so its IDs yield
            // nothing; result order follows the HashMap's iteration over sources, not the order of
            // ids.
            wrapServices.get().getDocumentSource(sourceId).ifPresent(source -> {
                source.getDocuments(docIds, source.getMetaDataTypes())
                        .stream()
                        .map(doc -> new SourceRestDocument(doc, languages, context))
                        .forEach(doc -> {
                            result.add(doc);
                        });
            });
        });
        return result;
    }
}
