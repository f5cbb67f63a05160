/*
 * Turns a list of IDs into a lazily loaded sequence of store objects, loading them in fixed-size
 * batches instead of one call per ID. The abstract base holds the full ID list, a cursor into it
 * and an iterator over the most recent batch; hasNext and next refill that batch on demand by
 * taking up to batchSize IDs and handing them to the subclass's fetch. Each nested subclass
 * implements fetch for one entity type, either by delegating to a sub-store of MTStoreImpl or by
 * calling a server service and wrapping each returned ValueMap. The complete-model and
 * complete-symbol variants also attach per-provider plugin data.
 */
package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.documents.MetaDataType;
import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTAttributeHeader;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTAttributeTypeHeader;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTColorSchemeHeader;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTConnectException;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTDocumentType;
import se.pelrabex.extensions.store.MTDocumentTypeHeader;
import se.pelrabex.extensions.store.MTEntityProperty;
import se.pelrabex.extensions.store.MTImage;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTLayerTypeHeader;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.store.MTSubscriber;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.MTTimestamp;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.extensions.store.MTVertex;
import se.pelrabex.extensions.store.MTVertexHeader;
import se.pelrabex.extensions.store.plugin.MTDataProvider;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.CompleteModelResult;
import se.pelrabex.mt.server.CompleteSymbolResult;
import se.pelrabex.mt.server.DescriptionService;
import se.pelrabex.mt.server.DocumentService;
import se.pelrabex.mt.server.ImageService;
import se.pelrabex.mt.server.LayerService;
import se.pelrabex.mt.server.ListService;
import se.pelrabex.mt.server.ModelService;
import se.pelrabex.mt.server.PluginDataService;
import se.pelrabex.mt.server.RepositoryService;
import se.pelrabex.mt.server.ServiceConnectException;
import se.pelrabex.mt.server.SymbolService;
import se.pelrabex.mt.server.TimestampService;
import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.mt.server.VariableService;

/**
 * This class is an iterator which loads multiple
 * objects in one batch during an iteration.
 *
 * @param <T> the result type
 * @param <I> the id type
 */
public abstract class MTBatchIterator<T, I> extends AbstractMTImpl implements MTIterator {

    /**
     * Batch sizes that subclasses pass to the base constructor. The size sets how many IDs go into
     * one fetch call: with 1000, a list of 2500 IDs is loaded in three calls of 1000, 1000 and 500
     * IDs.
     */
    static final int DEFAULT_HEADER_BATCH_SIZE = 1000;
    static final int DEFAULT_FULL_BATCH_SIZE = 500;
    static final int DEFAULT_COMPLETE_BATCH_SIZE = 10;

    /**
     * Upper bound on the IDs passed to a single fetch call; the constructor rejects values below
     * 1, so every refill takes at least one ID.
     */
    private final int batchSize;
    /**
     * The complete ID list as given to the constructor, kept for getID and getSize; the reference
     * is stored, not copied.
     */
    private final List<I> ids;

    /**
     * Cursor over ids that marks which IDs have already been handed to fetch. It runs ahead of
     * currentPosition by up to one batch, because a whole batch is taken as soon as a refill is
     * needed.
     */
    private final Iterator<I> iterator;
    /**
     * Counts only the elements actually returned by next, not the IDs consumed. A fetch may return
     * fewer objects than IDs (DocumentSources drops unresolved IDs), so this can end below
     * getSize.
     */
    private int currentPosition = 0;
    /**
     * Null until the first refill, then an iterator over the objects of the latest batch; each
     * refill replaces it.
     */
    private Iterator<T> batchIterator;

    /**
     * Creates a new iterator.
     *
     * @param store The store
     * @param ids A list of IDs to be fetched
     * @param batchSize The size of each fetch batch
     */
    public MTBatchIterator(MTStoreImpl store, List<I> ids, int batchSize) {
        // The superclass receives the store that fetch implementations later reach through
        // getStore and service.
        super(store);
        this.ids = ids;
        // The cursor is taken here, before the batch size is checked, so a null ID list fails with
        // a NullPointerException before the size check runs.
        iterator = ids.iterator();
        this.batchSize = batchSize;
        // A batch size of 0 would make fetchNewBatch build empty ID lists forever while the cursor
        // never advances, so the constructor refuses it.
        if (batchSize < 1) {
            throw new IllegalArgumentException("The batch size must be >= 1");
        }
    }

    /**
     * Returns the ID of the object on a given position.
     * This is filled even if the real object is not loaded yet.
     *
     * @param pos The position
     * @return The ID of the object or null if the position is out of bounds
     */
    public I getID(int pos) {
        // Reads straight from the ID list and never triggers loading. Both ends are checked: for a
        // list of 3 IDs, positions 0 to 2 return IDs while -1 and 3 return null.
        return pos < ids.size() && pos >= 0 ? ids.get(pos) : null;
    }

    /**
     * Returns true if the iterator has more elements, false otherwise.
     */
    public boolean hasNext() {
        // Loops rather than refilling once, because a fetch can return an empty list (for example
        // when none of the batch's IDs resolve), and the next batch must then be tried before
        // answering false. hasNext may therefore perform remote loads.
        while (batchIterator == null || !batchIterator.hasNext()) {
            // Ends only when the current batch is used up and no IDs remain to fetch.
            if(iterator.hasNext() == false) {
                return false;
            }
            fetchNewBatch();
        }
        return (batchIterator != null && batchIterator.hasNext());
    }

    /**
     * Return the next element in this iterator.
     */
    public T next() {
        // Repeats the refill logic of hasNext so that next also works when the caller never calls
        // hasNext first.
        while (batchIterator == null || !batchIterator.hasNext()) {
            if(iterator.hasNext() == false) {
                // Breaks out instead of returning, so the exhausted case falls through to the
                // exception below.
                break;
            }
            fetchNewBatch();
        }
        if (batchIterator != null && batchIterator.hasNext()) {
            // Incremented only when an element is actually handed out, which keeps getPosition
            // equal to the number of next calls that succeeded.
            currentPosition++;
            return batchIterator.next();
        }
        // Reached when every ID has been fetched and the last batch is used up, following the
        // java.util.Iterator contract for an exhausted iterator.
        throw new NoSuchElementException("This iterator has no more elements in it.");
    }

    /**
     * Returns the size of a batch.
     *
     * @return The batch size
     */
    public int getBatchSize() {
        // Returns the value fixed at construction; it does not change as batches are loaded.
        return batchSize;
    }

    /**
     * Returns the size of the whole list.
     *
     * @return The size of the list
     */
    public int getSize() {
        // This is the number of IDs, not of loaded objects; when fetch drops unresolved IDs, fewer
        // elements than this are returned.
        return ids.size();
    }

    /**
     * Returns the current position within the whole list,
     * i.e. the number of elements returned so far.
     *
     * @return The current position
     */
    public int getPosition() {
        // Equals the number of successful next calls; since batches are loaded ahead, more IDs
        // than this may already have been fetched.
        return currentPosition;
    }

    /**
     * Disposes this iterator. Does nothing.
     */
    public void dispose() {
    }

    /**
     * Unsupported.
     */
    public void remove() {
        // Removal is refused because elements come from a loaded batch and are not backed by the
        // ID list.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Returns this same object so the iterator can be used in a for-each loop. State is shared, so
     * a second loop resumes where the first one stopped instead of starting over.
     */
    public Iterator<T> iterator() {
        return this;
    }

    /**
     * Fetches the objects for a batch of IDs.
     *
     * @param idList The IDs of the batch
     * @return The fetched objects
     * @throws MTAccessException if the objects could not be loaded
     */
    protected abstract List<T> fetch(List<I> idList) throws MTAccessException;

    /**
     * Loads the next batch: takes up to batchSize IDs from the cursor, passes them to fetch and
     * makes the result the current batch. For 2500 IDs and batch size 1000, successive calls fetch
     * IDs 0 to 999, 1000 to 1999, then 2000 to 2499.
     */
    private void fetchNewBatch() {
        try {
            List<I> idList = new ArrayList<>();
            // Stops at batchSize IDs or when the cursor runs out, whichever comes first, so only
            // the final batch can be smaller.
            for (int i = 0; i < batchSize && iterator.hasNext(); i++) {
                idList.add(iterator.next());
            }

            // A fresh ID list is built for every batch, so a fetch that returns or keeps its
            // argument does not see later batches.
            List<T> batch = fetch(idList);
            batchIterator = batch.iterator();
        } catch (MTAccessException ex) {
            // hasNext and next cannot declare the checked MTAccessException, so it is wrapped in
            // an unchecked RuntimeException and reaches the caller of hasNext or next.
            throw new RuntimeException("Uncaught MTAccessException:", ex);
        } catch (ServiceConnectException ex) {
            // Also covers fetch implementations such as CompleteModels and CompleteSymbols that
            // call services without their own handler; the connection failure is converted to
            // MTConnectException.
            throw new MTConnectException(ex);
        }
    }

    //
    // Implementations for all types of iterators
    //

    /**
     * Iterator which just iterates over a list of predefined IDs.
     * This iterator is required when the caller needs IDs only.
     * This iterator does no loading, as every entity already is
     * represented by its ID only.
     */
    public static class IDIterator extends MTBatchIterator<Long, Long> {

        /**
         * Creates a new ID iterator.
         *
         * @param store The store
         * @param idList The IDs to iterate over
         */
        public IDIterator(MTStoreImpl store, List<Long> idList) {
            // Uses the header batch size, but fetch does no loading, so the size only decides how
            // many IDs move from the cursor into each batch.
            super(store, idList, DEFAULT_HEADER_BATCH_SIZE);
        }

        /**
         * Returns the IDs of the batch unchanged.
         *
         * @param idList The IDs of the batch
         * @return The same IDs
         */
        @Override
        protected List<Long> fetch(List<Long> idList) throws MTAccessException {
            // Returns the very list built by fetchNewBatch; that is possible because a new list is
            // created for every batch.
            return idList;
        }
    }

    /**
     * Iterator which iterates over a list of predefined document IDs
     * from all document sources.
     */
    public static class DocumentSources extends MTBatchIterator<Document, Document.DocumentID> {

        /**
         * Applied to each source's metadata types, so only the types it accepts are requested with
         * the documents.
         */
        private final Predicate<MetaDataType<?>> filter;

        /**
         * Uses the full-object batch size, so up to 500 document IDs are resolved per fetch,
         * spread over all sources.
         */
        public DocumentSources(MTStoreImpl store, List<Document.DocumentID> idList, Predicate<MetaDataType<?>> metaDataTypeFilter) {
            super(store, idList, DEFAULT_FULL_BATCH_SIZE);
            this.filter = metaDataTypeFilter;
        }

        @Override
        protected List<Document> fetch(List<Document.DocumentID> idList) throws MTAccessException {
            // Get all document sources and process each one only once
            final Collection<DocumentSource> documentSources = getStore().getDocumentSources();

            // Queries every known document source once per batch and collects the results into a
            // map keyed by each document's global ID. Collectors.toMap throws
            // IllegalStateException if two returned documents share a global ID.
            final Map<Document.DocumentID, Document> map = documentSources.stream()
                    // Find all document IDs for each source
                    .flatMap(source -> {
                        // Picks the IDs of this batch that belong to the current source and
                        // reduces them to their string part. A source with no IDs in the batch is
                        // still asked, with an empty list.
                        final List<String> stringIds = idList.stream()
                                .filter(id -> id.getSource().equals(source.getID()))
                                .map(id -> id.getId())
                                .collect(Collectors.toList());

                        // User's filter applies to each source
                        final List<MetaDataType<?>> types = source.getMetaDataTypes().stream()
                                .filter(filter)
                                .collect(Collectors.toList());

                        // Each source returns its documents in its own order; flattening merges
                        // them across sources before they are re-ordered below.
                        return source.getDocuments(stringIds, types).stream();
                    })
                    // We map by global ID
                    .collect(Collectors.toMap(doc -> doc.getGlobalID(), Function.identity()));

            // Restores the order of the requested IDs and drops IDs no source returned. Example:
            // requested a, b, c, where the sources return only c and a, gives a then c, so the
            // batch is shorter than the ID list; a repeated ID yields the same document twice.
            return idList.stream().map(map::get).filter(doc -> doc != null).collect(Collectors.toList());
        }

    }

    /**
     * Iterator which iterates over a list of predefined document IDs.
     */
    public static class Documents extends MTBatchIterator<MTDocument, Long> {

        /**
         * Uses the full-object batch size; loading is delegated entirely to the document store.
         */
        public Documents(MTStoreImpl store, List<Long> idList) {
            super(store, idList, DEFAULT_FULL_BATCH_SIZE);
        }

        @Override
        protected List<MTDocument> fetch(List<Long> idList) throws MTAccessException {
            // One call per batch; the order of the result and how unknown IDs are handled are
            // decided by the document store.
            return getStore().getDocumentStore().findDocuments(idList);
        }
    }

    /**
     * Iterator which iterates over a list of predefined document IDs
     * and returns a header object. 
     */
    public static class DocumentHeaders extends MTBatchIterator<MTDocumentHeader, Long> {

        /**
         * Header objects use the larger batch size, so up to 1000 IDs are resolved per call.
         */
        public DocumentHeaders(MTStoreImpl store, List<Long> idList) {
            super(store, idList, DEFAULT_HEADER_BATCH_SIZE);
        }

        @Override
        protected List<MTDocumentHeader> fetch(List<Long> idList) throws MTAccessException {
            // Header lookup in the same document store as the full Documents iterator.
            return getStore().getDocumentStore().findDocumentHeaders(idList);
        }
    }

    /**
     * Iterator which iterates over a list of predefined document UUIDs.
     */
    public static class DocumentsByUUID extends MTBatchIterator<MTDocument, String> {

        /**
         * Fixes the repository in which the UUIDs are looked up for every batch of this iterator.
         */
        private final long repositoryID;

        /**
         * UUID strings serve as the ID type, so getID returns a UUID string here.
         */
        public DocumentsByUUID(MTStoreImpl store, long repositoryID, List<String> uuidList) {
            super(store, uuidList, DEFAULT_FULL_BATCH_SIZE);
            this.repositoryID = repositoryID;
        }

        @Override
        protected List<MTDocument> fetch(List<String> uuidList) throws MTAccessException {
            try {
                List<MTDocument> result = new ArrayList<>();

                // One service call for the whole batch of UUIDs within the stored repository.
                List<ValueMap> vmList = service(DocumentService.class).getDocumentsByUUID(repositoryID, uuidList);

                for (ValueMap vm : vmList) {
                    // Each returned value map becomes one document object, in the order the
                    // service returns them.
                    result.add(new MTDocumentImpl(getStore(), vm));
                }
                return result;
            } catch (AccessDeniedException e) {
                // Access denial becomes MTAccessException, which fetchNewBatch in turn wraps in a
                // RuntimeException.
                throw new MTAccessException("Error loading model headers:", e);
            } catch (ServiceConnectException ex) {
                // Converted here as well, so a connection failure leaves fetch as
                // MTConnectException.
                throw new MTConnectException(ex);
            }
        }
    }

    /**
     * Iterator which iterates over a list of predefined document type IDs.
     */
    public static class DocumentTypes extends MTBatchIterator<MTDocumentType, Long> {

        /**
         * Uses the full-object batch size with loading delegated to the document store.
         */
        public DocumentTypes(MTStoreImpl store, List<Long> idList) {
            super(store, idList, DEFAULT_FULL_BATCH_SIZE);
        }

        @Override
        protected List<MTDocumentType> fetch(List<Long> idList) throws MTAccessException {
            // Resolves the whole batch of type IDs in one document store call.
            return getStore().getDocumentStore().findDocumentTypes(idList);
        }
    }

    /**
     * Iterator which iterates over a list of predefined document type IDs
     * and returns a header object. 
     */
    public static class DocumentTypeHeaders extends MTBatchIterator<MTDocumentTypeHeader, Long> {

        /**
         * Uses the header batch size for document type headers.
         */
        public DocumentTypeHeaders(MTStoreImpl store, List<Long> idList) {
            super(store, idList, DEFAULT_HEADER_BATCH_SIZE);
        }

        @Override
        protected List<MTDocumentTypeHeader> fetch(List<Long> idList) throws MTAccessException {
            // Header lookup for document types in the document store.
            return getStore().getDocumentStore().findDocumentTypeHeaders(idList);
        }
    }

    /**
     * Iterator which iterates over a list of predefined attribute IDs.
     * This iterator will load a full attribute.
     */
    public static class Attributes extends MTBatchIterator<MTAttribute, Long> {

        /**
         * Full attributes are loaded up to 500 IDs per service call.
         */
        public Attributes(MTStoreImpl store, List<Long> idList) {
            super(store, idList, DEFAULT_FULL_BATCH_SIZE);
        }

        @Override
        protected List<MTAttribute> fetch(List<Long> idList) throws MTAccessException {
            try {
                List<MTAttribute> result = new ArrayList<>();

                // Fetches the descriptions for the whole batch in a single service call.
                List<ValueMap> vmList = service(DescriptionService.class).getDescriptions(idList);

                for (ValueMap vm : vmList) {
                    // Each value map is wrapped with null as the third constructor argument.
                    result.add(new MTSymbolAttributeImpl(getStore(), vm, null));
                }
                return result;
            } catch (AccessDeniedException e) {
                throw new MTAccessException("Error loading attributes:", e);
            } catch (ServiceConnectException ex) {
                throw new MTConnectException(ex);
            }
        }
    }

    /**
     * Iterator which iterates over a list of predefined attribute IDs.
     * This iterator will load a header for an attribute.
     */
    public static class AttributeHeaders extends MTBatchIterator<MTAttributeHeader, Long> {

        /**
         * Uses the header batch size for attribute headers.
         */
        public AttributeHeaders(MTStoreImpl store, List<Long> idList) {
            super(store, idList, DEFAULT_HEADER_BATCH_SIZE);
        }

        @Override
        protected List<MTAttributeHeader> fetch(List<Long> idList) throws MTAccessException {
            try {
                List<MTAttributeHeader> result = new ArrayList<>();

                // Uses the header variant of the description call; results are wrapped in the same
                // implementation class as full attributes.
                List<ValueMap> vmList = service(DescriptionService.class).getDescriptionHeaders(idList);

                // Each header value map becomes one attribute object, added through a raw list
                // view to the header-typed result.
                for (ValueMap vm : vmList) {
                    ((List) result).add(new MTSymbolAttributeImpl(getStore(), vm, null));
                }
                return result;
            } catch (AccessDeniedException e) {
                throw new MTAccessException("Error loading attributes:", e);
            } catch (ServiceConnectException ex) {
                throw new MTConnectException(ex);
            }
        }
    }

    /**
     * Iterator which iterates over a list of predefined model IDs.
     */
    public static class Models extends MTBatchIterator<MTModel, Long> {

        /**
         * Full models are loaded up to 500 per call to the model store.
         */
        public Models(MTStoreImpl store, List<Long> idList) {
            super(store, idList, DEFAULT_FULL_BATCH_SIZE);
        }

        @Override
        protected List<MTModel> fetch(List<Long> idList) throws MTAccessException {
            // Resolves the batch of model IDs in one model store call.
            return getStore().getModelStore().findModels(idList);
        }
    }

    /**
     * Iterator which iterates over a list of predefined model IDs
     * and returns a header object.
     */
    public static class ModelHeaders extends MTBatchIterator<MTModelHeader, Long> {

        /**
         * Model headers use the header batch size.
         */
        public ModelHeaders(MTStoreImpl store, List<Long> idList) {
            super(store, idList, DEFAULT_HEADER_BATCH_SIZE);
        }

        @Override
        protected List<MTModelHeader> fetch(List<Long> idList) throws MTAccessException {
            // Header lookup in the model store for the whole batch.
            return getStore().getModelStore().findModelHeaders(idList);
        }
    }

    /**
     * Iterator which iterates over a list of predefined model IDs
     * and loads complete models. A complete model contains the model
     * itself, including all symbols.
     */
    public static class CompleteModels extends MTBatchIterator<MTCompleteModel, Long> {

        public CompleteModels(MTStoreImpl store, List<Long> idList) {
            // Complete models carry their symbols and plugin data, so the smallest batch size is
            // used: 10 models per server call.
            super(store, idList, DEFAULT_COMPLETE_BATCH_SIZE);
        }

        @Override
        protected List<MTCompleteModel> fetch(List<Long> idList) throws MTAccessException {

            // Builds one complete model per server result, attaching plugin data for the model and
            // each of its symbols.
            List<MTCompleteModel> list = new ArrayList<>();
            // Provider UUID strings of all registered data providers; the set form collapses
            // duplicates. They are sent with the request, together with the workspace, so the
            // server can return plugin data per provider.
            Collection<String> dataProviders = new HashSet<>();
            for (MTDataProvider provider : getStore().getDataProviders()) {
                dataProviders.add(provider.getProviderUUID().toString());
            }
            // Requires a current workspace; the models are loaded in the context of its ID.
            long workspaceID = getStore().getCurrentWorkspace().getID();
            // The ID batch is copied into a new ArrayList before it is passed to the service.
            for (CompleteModelResult result : service(ModelService.class).loadCompleteModels(new ArrayList<>(idList), workspaceID, dataProviders)) {
                MTCompleteModel model;

                // The model type string chooses the implementation class.
                String type = result.getModel().getString("modelType");
                // Only the exact value SWIMLANE_MODEL selects the swimlane implementation; every
                // other type gets the generic one.
                if (type.equals("SWIMLANE_MODEL")) {
                    model = new MTCompleteSwimlaneModelImpl(getStore(), result);
                } else {
                    model = new MTCompleteModelImpl(getStore(), result);
                }

                // Plugins for model
                for (MTDataProvider provider : getStore().getDataProviders()) {
                    if (provider.hasData(model)) {
                        String providerID = provider.getProviderUUID().toString();
                        // Looks up the plugin data the server returned for this provider; when it
                        // is null, createPluginDataFromValueMaps passes null on to
                        // createOrLoadData.
                        List<ValueMap> valueMaps = result.getModelPluginData(providerID);
                        Object data = provider.createOrLoadData(getStore(), model, createPluginDataFromValueMaps(getStore(), providerID, valueMaps));
                        model.setPluginData(provider, data);
                    }
                }

                // Walks the model's symbols so each one also receives plugin data from the
                // providers.
                for (MTCompleteSymbol symbol : model.getSymbols()) {
                    // Plugins for symbol
                    if (symbol.getID() == 0) {
                        // This is the root symbol - skip it
                    } else {
                        // Same provider pass as for the model, but the server data is looked up by
                        // symbol ID and provider UUID.
                        for (MTDataProvider provider : getStore().getDataProviders()) {
                            if (provider.hasData(symbol)) {
                                String providerID = provider.getProviderUUID().toString();
                                List<ValueMap> valueMaps = result.getSymbolPluginData(symbol.getID(), providerID);
                                Object data = provider.createOrLoadData(getStore(), symbol, createPluginDataFromValueMaps(getStore(), providerID, valueMaps));
                                symbol.setPluginData(provider, data);
                            }
                        }
                    }
                }

                // Models are added in the order the service returns the results.
                list.add(model);
            }

            return list;
        }
    }

    /**
     * Iterator which iterates over a list of predefined model UUIDs.
     * This iterator will load data ("full object").
     */
    public static class ModelsByUUID extends MTBatchIterator<MTModel, String> {

        /**
         * Workspace in which every batch of model UUIDs is resolved.
         */
        private final long workspaceID;

        public ModelsByUUID(MTStoreImpl store, long workspaceID, List<String> uuidList) {
            // Full models by UUID load up to 500 per service call.
            super(store, uuidList, DEFAULT_FULL_BATCH_SIZE);
            this.workspaceID = workspaceID;
        }

        @Override
        protected List<MTModel> fetch(List<String> uuidList) throws MTAccessException {
            try {
                List<MTModel> result = new ArrayList<>();

                // One service call per batch of UUIDs within the stored workspace.
                List<ValueMap> vmList = service(ModelService.class).getModelsByUUID(workspaceID, uuidList);

                for (ValueMap vm : vmList) {
                    // Each value map becomes one model object.
                    result.add(new MTModelImpl(getStore(), vm));
                }
                return result;
            } catch (AccessDeniedException e) {
                // Access denial becomes MTAccessException, which fetchNewBatch wraps in a
                // RuntimeException.
                throw new MTAccessException("Error loading models:", e);
            } catch (ServiceConnectException ex) {
                throw new MTConnectException(ex);
            }
        }
    }

    /**
     * Iterator which iterates over a list of predefined model UUIDs.
     * This iterator will load data ("header object").
     */
    public static class ModelHeadersByUUID extends MTBatchIterator<MTModelHeader, String> {

        /**
         * Workspace in which every batch of header UUIDs is resolved.
         */
        private final long workspaceID;

        public ModelHeadersByUUID(MTStoreImpl store, long workspaceID, List<String> uuidList) {
            // Header lookups by UUID use the larger batch size.
            super(store, uuidList, DEFAULT_HEADER_BATCH_SIZE);
            this.workspaceID = workspaceID;
        }

        @Override
        protected List<MTModelHeader> fetch(List<String> uuidList) throws MTAccessException {
            try {
                List<MTModelHeader> result = new ArrayList<>();

                // Uses the header variant of the UUID lookup, but wraps each value map in
                // MTModelImpl as the full variant does.
                List<ValueMap> vmList = service(ModelService.class).getModelHeadersByUUID(workspaceID, uuidList);

                for (ValueMap vm : vmList) {
                    result.add(new MTModelImpl(getStore(), vm));
                }
                return result;
            } catch (AccessDeniedException e) {
                throw new MTAccessException("Error loading model headers:", e);
            } catch (ServiceConnectException ex) {
                throw new MTConnectException(ex);
            }
        }
    }

    /**
     * Iterator over a list of subscribers
     */
    public static class Subscribers extends MTBatchIterator<MTSubscriber, Long> {

        public Subscribers(MTStoreImpl store, List<Long> idList) {
            // Subscribers are loaded up to 500 per call to the notification store.
            super(store, idList, DEFAULT_FULL_BATCH_SIZE);
        }

        @Override
        protected List<MTSubscriber> fetch(List<Long> idList) throws MTAccessException {
            // Resolves the batch in one notification store call.
            return getStore().getNotificationStore().findSubscribers(idList);
        }
    }

    /**
     * Iterator over a list of symbols
     */
    public static class Symbols extends MTBatchIterator<MTSymbol, Long> {

        public Symbols(MTStoreImpl store, List<Long> idList) {
            // Full symbols are loaded up to 500 per call to the symbol store.
            super(store, idList, DEFAULT_FULL_BATCH_SIZE);
        }

        @Override
        protected List<MTSymbol> fetch(List<Long> idList) throws MTAccessException {
            // Resolves the batch of symbol IDs in one symbol store call.
            return getStore().getSymbolStore().findSymbols(idList);
        }
    }

    /**
     * Iterator over a list of symbol headers
     */
    public static class SymbolHeaders extends MTBatchIterator<MTSymbolHeader, Long> {

        public SymbolHeaders(MTStoreImpl store, List<Long> idList) {
            // Symbol headers use the header batch size.
            super(store, idList, DEFAULT_HEADER_BATCH_SIZE);
        }

        @Override
        protected List<MTSymbolHeader> fetch(List<Long> idList) throws MTAccessException {
            // Header lookup in the symbol store.
            return getStore().getSymbolStore().findSymbolHeaders(idList);
        }
    }

    /**
     * Iterator over a list of IDs for entity properties
     */
    public static class EntityProperties extends MTBatchIterator<MTEntityProperty, Long> {

        public EntityProperties(MTStoreImpl store, List<Long> idList) {
            // Entity properties use the header batch size of 1000 IDs per call.
            super(store, idList, DEFAULT_HEADER_BATCH_SIZE);
        }

        @Override
        protected List<MTEntityProperty> fetch(List<Long> idList) throws MTAccessException {
            // Entity properties are resolved through the symbol store.
            return getStore().getSymbolStore().findEntityProperties(idList);
        }
    }

    /**
     * Iterator over a list of complete symbols, including their plugin data
     */
    public static class CompleteSymbols extends MTBatchIterator<MTCompleteSymbol, Long> {

        public CompleteSymbols(MTStoreImpl store, List<Long> idList) {
            // Complete symbols use the full-object size of 500 per call, not the smaller size used
            // for complete models.
            super(store, idList, DEFAULT_FULL_BATCH_SIZE);
        }

        @Override
        protected List<MTCompleteSymbol> fetch(List<Long> idList) throws MTAccessException {
            // Same pattern as CompleteModels, but on a single level: the server returns each
            // symbol with its plugin data, and providers then build their data objects from it.
            List<MTCompleteSymbol> list = new ArrayList<>();
            // Provider UUID strings sent with the request; the set form collapses duplicates.
            Collection<String> dataProviders = new HashSet<>();
            for (MTDataProvider provider : getStore().getDataProviders()) {
                dataProviders.add(provider.getProviderUUID().toString());
            }

            // Requires a current workspace, whose ID scopes the load.
            long workspaceID = getStore().getCurrentWorkspace().getID();
            // The batch is copied into a new ArrayList and loaded in one service call.
            for (CompleteSymbolResult result : service(SymbolService.class).loadCompleteSymbols(new ArrayList<>(idList), workspaceID, dataProviders)) {
                MTCompleteSymbol symbol = new MTCompleteSymbolImpl(getStore(), result);

                for (MTDataProvider provider : getStore().getDataProviders()) {
                    // Only providers that report data for the symbol are asked to create or load
                    // it.
                    if (provider.hasData(symbol)) {
                        String providerID = provider.getProviderUUID().toString();
                        // A null here reaches createOrLoadData as null, because
                        // createPluginDataFromValueMaps maps null to null.
                        List<ValueMap> valueMaps = result.getPluginData(providerID);
                        Object data = provider.createOrLoadData(getStore(), symbol, createPluginDataFromValueMaps(getStore(), providerID, valueMaps));
                        symbol.setPluginData(provider, data);
                    }
                }

                // Symbols are added in the order the service returns them.
                list.add(symbol);
            }

            return list;
        }
    }

    /**
     * Iterator over a list of vertices
     */
    public static class Vertices extends MTBatchIterator<MTVertex, Long> {

        public Vertices(MTStoreImpl store, List<Long> idList) {
            // Vertices are loaded up to 500 per call to the model store.
            super(store, idList, DEFAULT_FULL_BATCH_SIZE);
        }

        @Override
        protected List<MTVertex> fetch(List<Long> idList) throws MTAccessException {
            // Resolves the batch of vertex IDs in the model store.
            return getStore().getModelStore().findVertices(idList);
        }
    }

    /**
     * Iterator over a list of vertex headers
     */
    public static class VertexHeaders extends MTBatchIterator<MTVertexHeader, Long> {

        public VertexHeaders(MTStoreImpl store, List<Long> idList) {
            // Vertex headers use the header batch size.
            super(store, idList, DEFAULT_HEADER_BATCH_SIZE);
        }

        @Override
        protected List<MTVertexHeader> fetch(List<Long> idList) throws MTAccessException {
            // Header lookup for vertices in the model store.
            return getStore().getModelStore().findVertexHeaders(idList);
        }
    }

    /**
     * Iterator over a list of users.
     */
    public static class Users extends MTBatchIterator<MTUser, String> {

        /**
         * Users are identified by string IDs, so getID returns a string.
         */
        public Users(MTStoreImpl store, List<String> idList) {
            super(store, idList, DEFAULT_FULL_BATCH_SIZE);
        }

        @Override
        protected List<MTUser> fetch(List<String> idList) throws MTAccessException {
            // Resolves the batch in one user store call.
            return getStore().getUserStore().findUsers(idList);
        }
    }

    /**
     * Iterator over a list of user header.
     */
    public static class UserHeaders extends MTBatchIterator<MTUserHeader, String> {

        public UserHeaders(MTStoreImpl store, List<String> idList) {
            // User headers use the header batch size.
            super(store, idList, DEFAULT_HEADER_BATCH_SIZE);
        }

        @Override
        protected List<MTUserHeader> fetch(List<String> idList) throws MTAccessException {
            // Header lookup in the user store.
            return getStore().getUserStore().findUserHeaders(idList);
        }
    }

    /**
     * Iterator over a list of color schemes.
     */
    public static class ColorSchemes extends MTBatchIterator<MTColorScheme, Long> {

        public ColorSchemes(MTStoreImpl store, List<Long> idList) {
            // Color schemes are loaded up to 500 per service call.
            super(store, idList, DEFAULT_FULL_BATCH_SIZE);
        }

        @Override
        protected List<MTColorScheme> fetch(List<Long> idList) throws MTAccessException {
            try {
                List<MTColorScheme> result = new ArrayList<>();

                // Fetches the color schemes for the whole batch in one call.
                List<ValueMap> vmList = service(RepositoryService.class).getColorSchemes(idList);

                for (ValueMap vm : vmList) {
                    result.add(new MTColorSchemeImpl(getStore(), vm));
                }
                return result;
            } catch (AccessDeniedException e) {
                throw new MTAccessException("Error loading color schemes:", e);
            } catch (ServiceConnectException ex) {
                throw new MTConnectException(ex);
            }
        }
    }

    /**
     * Iterator over a list of color scheme header.
     */
    public static class ColorSchemeHeaders extends MTBatchIterator<MTColorSchemeHeader, Long> {

        public ColorSchemeHeaders(MTStoreImpl store, List<Long> idList) {
            // Uses the full-object batch size.
            super(store, idList, DEFAULT_FULL_BATCH_SIZE);
        }

        @Override
        protected List<MTColorSchemeHeader> fetch(List<Long> idList) throws MTAccessException {
            try {
                List<MTColorSchemeHeader> result = new ArrayList<>();

                // Uses the same service call and implementation class as ColorSchemes; results are
                // exposed through the header type by a raw list view.
                List<ValueMap> vmList = service(RepositoryService.class).getColorSchemes(idList);

                for (ValueMap vm : vmList) {
                    ((List) result).add(new MTColorSchemeImpl(getStore(), vm));
                }
                return result;
            } catch (AccessDeniedException e) {
                throw new MTAccessException("Error loading color schemes:", e);
            } catch (ServiceConnectException ex) {
                throw new MTConnectException(ex);
            }
        }
    }

    /**
     * Iterator over a list of mutable publish profiles.
     */
    public static class PublishProfiles extends MTBatchIterator<MutablePublishProfile, Long> {

        public PublishProfiles(MTStoreImpl store, List<Long> idList) {
            // Publish profiles are loaded up to 500 per service call.
            super(store, idList, DEFAULT_FULL_BATCH_SIZE);
        }

        @Override
        protected List<MutablePublishProfile> fetch(List<Long> idList) throws MTAccessException {
            try {
                List<MutablePublishProfile> result = new ArrayList<>();

                // One service call per batch; each value map becomes a mutable profile object.
                List<ValueMap> vmList = service(RepositoryService.class).getPublishProfiles(idList);

                for (ValueMap vm : vmList) {
                    result.add(new MTMutablePublishProfileImpl(getStore(), vm));
                }
                return result;
            } catch (AccessDeniedException e) {
                throw new MTAccessException("Error loading publish profiles:", e);
            } catch (ServiceConnectException ex) {
                throw new MTConnectException(ex);
            }
        }
    }

    /**
     * Iterator over a list of attribute types
     */
    public static class AttributeTypes extends MTBatchIterator<MTAttributeType, Long> {

        public AttributeTypes(MTStoreImpl store, List<Long> idList) {
            // Attribute types are loaded up to 500 per service call.
            super(store, idList, DEFAULT_FULL_BATCH_SIZE);
        }

        @Override
        protected List<MTAttributeType> fetch(List<Long> idList) throws MTAccessException {
            try {
                List<MTAttributeType> result = new ArrayList<>();

                // Fetches the description types for the whole batch.
                List<ValueMap> vmList = service(DescriptionService.class).getDescriptionTypes(idList);

                for (ValueMap vm : vmList) {
                    result.add(new MTAttributeTypeImpl(getStore(), vm));
                }
                return result;
            } catch (AccessDeniedException e) {
                throw new MTAccessException("Error loading attribute types:", e);
            } catch (ServiceConnectException ex) {
                throw new MTConnectException(ex);
            }
        }
    }

    /**
     * Iterator over a list of attribute type headers
     */
    public static class AttributeTypeHeaders extends MTBatchIterator<MTAttributeTypeHeader, Long> {

        public AttributeTypeHeaders(MTStoreImpl store, List<Long> idList) {
            // Uses the full-object batch size.
            super(store, idList, DEFAULT_FULL_BATCH_SIZE);
        }

        @Override
        protected List<MTAttributeTypeHeader> fetch(List<Long> idList) throws MTAccessException {
            try {
                List<MTAttributeTypeHeader> result = new ArrayList<>();

                // Same service call and implementation class as AttributeTypes, returned as
                // headers.
                List<ValueMap> vmList = service(DescriptionService.class).getDescriptionTypes(idList);

                for (ValueMap vm : vmList) {
                    result.add(new MTAttributeTypeImpl(getStore(), vm));
                }

                return result;
            } catch (AccessDeniedException e) {
                throw new MTAccessException("Error loading attribute types:", e);
            } catch (ServiceConnectException ex) {
                throw new MTConnectException(ex);
            }
        }
    }

    /**
     * Iterator over a list of layer types
     */
    public static class LayerTypes extends MTBatchIterator<MTLayerType, Long> {

        public LayerTypes(MTStoreImpl store, List<Long> idList) {
            // Layer types are loaded up to 500 per service call.
            super(store, idList, DEFAULT_FULL_BATCH_SIZE);
        }

        @Override
        protected List<MTLayerType> fetch(List<Long> idList) throws MTAccessException {
            try {
                List<MTLayerType> result = new ArrayList<>();
        
                // Fetches the layer types for the whole batch.
                List<ValueMap> vmList = service(LayerService.class).getLayerTypes(idList);
        
                for (ValueMap vm : vmList) {
                    result.add(new MTLayerTypeImpl(getStore(), vm));
                }
                return result;
            } catch (AccessDeniedException e) {
                throw new MTAccessException("Error loading layer types:", e);
            } catch (ServiceConnectException ex) {
                throw new MTConnectException(ex);
            }
        }
    }

    /**
     * Iterator over a list of layer type headers
     */
    public static class LayerTypeHeaders extends MTBatchIterator<MTLayerTypeHeader, Long> {

        public LayerTypeHeaders(MTStoreImpl store, List<Long> idList) {
            // Uses the full-object batch size.
            super(store, idList, DEFAULT_FULL_BATCH_SIZE);
        }

        @Override
        protected List<MTLayerTypeHeader> fetch(List<Long> idList) throws MTAccessException {
            try {
                List<MTLayerTypeHeader> result = new ArrayList<>();
        
                // Same service call and implementation class as LayerTypes, returned as headers.
                List<ValueMap> vmList = service(LayerService.class).getLayerTypes(idList);
        
                for (ValueMap vm : vmList) {
                    result.add(new MTLayerTypeImpl(getStore(), vm));
                }
                return result;
            } catch (AccessDeniedException e) {
                throw new MTAccessException("Error loading layer types:", e);
            } catch (ServiceConnectException ex) {
                throw new MTConnectException(ex);
            }
        }
    }

    /**
     * Iterator over a list of lists
     */
    public static class Lists extends MTBatchIterator<MTList, Long> {

        public Lists(MTStoreImpl store, List<Long> idList) {
            // Lists are loaded up to 500 per service call.
            super(store, idList, DEFAULT_FULL_BATCH_SIZE);
        }

        @Override
        protected List<MTList> fetch(List<Long> idList) throws MTAccessException {
            try {
                List<MTList> result = new ArrayList<>();

                // Fetches the lists for the whole batch in one call.
                List<ValueMap> vmList = service(ListService.class).getListsByIDs(idList);

                for (ValueMap vm : vmList) {
                    result.add(new MTListImpl(getStore(), vm));
                }
                return result;
            } catch (AccessDeniedException e) {
                throw new MTAccessException("Error loading lists:", e);
            } catch (ServiceConnectException ex) {
                throw new MTConnectException(ex);
            }
        }
    }

    /**
     * Iterator over a list of variables
     */
    public static class Variables extends MTBatchIterator<MTVariable, Long> {

        public Variables(MTStoreImpl store, List<Long> idList) {
            // Variables are loaded up to 500 per service call.
            super(store, idList, DEFAULT_FULL_BATCH_SIZE);
        }

        @Override
        protected List<MTVariable> fetch(List<Long> idList) throws MTAccessException {
            try {
                List<MTVariable> result = new ArrayList<>();

                // Fetches the variables for the whole batch in one call.
                List<ValueMap> vmList = service(VariableService.class).getVariablesByIDs(idList);

                for (ValueMap vm : vmList) {
                    result.add(new MTVariableImpl(getStore(), vm));
                }
                return result;
            } catch (AccessDeniedException e) {
                throw new MTAccessException("Error loading variables:", e);
            } catch (ServiceConnectException ex) {
                throw new MTConnectException(ex);
            }
        }
    }
    
    /**
     * Iterator over a list of images
     */
    public static class Images extends MTBatchIterator<MTImage, Long> {

        public Images(MTStoreImpl store, List<Long> idList) {
            // Images are loaded up to 500 per service call.
            super(store, idList, DEFAULT_FULL_BATCH_SIZE);
        }

        @Override
        protected List<MTImage> fetch(List<Long> idList) throws MTAccessException {
            try {
                List<MTImage> result = new ArrayList<>();

                // Fetches the images for the whole batch in one call.
                List<ValueMap> vmList = service(ImageService.class).getImagesByIDs(idList);

                for (ValueMap vm : vmList) {
                    result.add(new MTImageImpl(getStore(), vm));
                }
                return result;
            } catch (AccessDeniedException e) {
                throw new MTAccessException("Error loading variables:", e);
            } catch (ServiceConnectException ex) {
                throw new MTConnectException(ex);
            }
        }
    }

    /**
     * Iterator over a list of timestamps
     */
    public static class Timestamps extends MTBatchIterator<MTTimestamp, Long> {

        public Timestamps(MTStoreImpl store, List<Long> idList) {
            // Timestamps are loaded up to 500 per service call.
            super(store, idList, DEFAULT_FULL_BATCH_SIZE);
        }

        @Override
        protected List<MTTimestamp> fetch(List<Long> idList) throws MTAccessException {
            try {
                List<MTTimestamp> result = new ArrayList<>();

                // Fetches the timestamps for the whole batch in one call.
                List<ValueMap> vmList = service(TimestampService.class).getTimestampsByIDs(idList);
                for (ValueMap vm : vmList) {
                    result.add(new MTTimestampImpl(getStore(), vm));
                }
                return result;
            } catch (AccessDeniedException e) {
                throw new MTAccessException("Error loading timestamps:", e);
            } catch (ServiceConnectException ex) {
                throw new MTConnectException(ex);
            }
        }
    }

    /**
     * Iterator over a list of IDs of plugin data
     */
    public static class PluginData extends MTBatchIterator<MTPluginData, Long> {

        public PluginData(MTStoreImpl store, List<Long> idList) {
            // Plugin data entries are loaded up to 500 per service call.
            super(store, idList, DEFAULT_FULL_BATCH_SIZE);
        }

        @Override
        protected List<MTPluginData> fetch(List<Long> idList) throws MTAccessException {
            try {
                List<MTPluginData> result = new ArrayList<>();
                // Entries may belong to different providers, so the provider cannot be known in
                // advance as it is in the complete iterators.
                List<ValueMap> vmList = service(PluginDataService.class).getPluginDataByIDs(idList);
                for (ValueMap vm : vmList) {
                    // The provider UUID is read from each entry's own pluginUUID value instead.
                    String providerUUID = vm.getString("pluginUUID");
                    result.add(new MTPluginDataImpl(getStore(), providerUUID, vm));
                }
                return result;
            } catch (AccessDeniedException e) {
                throw new MTAccessException("Error loading plugin data:", e);
            } catch (ServiceConnectException ex) {
                throw new MTConnectException(ex);
            }
        }
    }

    /**
     * Converts a list of ValueMaps to a list of MTPluginData objects
     * @param store The store
     * @param provider The provider UUID
     * @param valueMaps The ValueMaps
     * @return A list of MTPluginData objects, or null if valueMaps is null
     */
    private static List<MTPluginData> createPluginDataFromValueMaps(MTStoreImpl store, String provider, List<ValueMap> valueMaps) {
        // Keeps null distinct from empty: a null input returns null, while an empty list returns a
        // new empty list; each value map becomes one plugin data object tied to the given provider
        // UUID.
        if (valueMaps != null) {
            List<MTPluginData> result = new ArrayList<>();
            for (ValueMap vm : valueMaps) {
                result.add(new MTPluginDataImpl(store, provider, vm));
            }
            return result;
        }
        return null;
    }

    /**
     * Iterator with no elements that keeps no state, for callers that need an MTIterator over
     * nothing.
     */
    public static final class EmptyIterator<T> implements MTIterator<T> {

        public void dispose() {
        }

        public int getPosition() {
            // Always 0, and size is 0 too, so position and size match from the start.
            return 0;
        }

        public int getSize() {
            return 0;
        }

        public boolean hasNext() {
            // Always false, so callers stop before calling next.
            return false;
        }

        public T next() {
            // Returns null instead of throwing, unlike the batch iterator, which throws
            // NoSuchElementException.
            return null;
        }

        public void remove() {
        }

        public Iterator<T> iterator() {
            // Returns a new empty list iterator on every call rather than this object.
            return new ArrayList<T>().iterator();
        }
    }

}
