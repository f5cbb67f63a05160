/*
 * Collects summaries of models, symbols, relations and documents for a publishing run, indexed by
 * UUID and by entity ID, and then links them to each other. Callers set the languages first,
 * because each summary copies its titles per language when it is built. Callers then add each
 * complete model with its symbols, and call storeRelationsFromLastModel before adding the next
 * model. Documents are added directly or through preloadDocuments. A final update() wires
 * relations to their end symbols, breakdowns to the models they describe, model contents to
 * symbols, and documents to their responsible symbols. The inner DocumentCache shares the outer
 * languages, context and symbol index.
 */
package se.pelrabex.mt.publish.custom.engine;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.publish.custom.settings.ConfigSettings;
import se.pelrabex.extensions.store.DocumentBridge;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTEdge;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.MTVertex;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * Keeps summaries of the models, symbols, relations and documents that are prepared for publication.
 * Models and symbols can be looked up both by their entity ID and by their UUID.
 */
public class SummaryCache {

    /**
     * Used by the document cache for the default language, the content headers, the store query
     * and environment-variable substitution in document content.
     */
    private final Context context;

    private final ConfigSettings settings;

    //relations only exists in latest MTCompleteModel so to be able to update all model breakdowns some memorization
    //is required and therefore only one model at a time can be processed
    private MTCompleteModel lastModel;

    /**
     * Keyed by model UUID, and holds the same ModelSummary instance as modelsByID. A later add of
     * a model with the same UUID replaces the entry here.
     */
    private final Map<String, ModelSummary> models = new HashMap<>();
    private final Map<Long, ModelSummary> modelsByID = new HashMap<>();

    /**
     * One UUID can map to several summaries, one per entity ID, because add(MTSymbol) skips
     * duplicates by ID, not by UUID. This is how several revisions of one symbol end up together.
     */
    private final Map<String, Set<SymbolSummary>> symbolsByUUID = new HashMap<>();
    private final Map<Long, SymbolSummary> symbolsByID = new HashMap<>();

    /**
     * Keyed by edge UUID and filled only by storeRelationsFromLastModel. update() reads it to give
     * symbols their inputs and outputs.
     */
    private final Map<String, EdgeSummary> relations = new HashMap<>();
    private final DocumentCache documentCache = new DocumentCache();

    /**
     * Read when a summary is constructed, so replacing it later does not retitle summaries that
     * already exist.
     */
    private Collection<MTLanguage> languages = new HashSet<>();
    private List<MTAttributeType> descriptionTypes = new ArrayList<>();

    public SummaryCache(Context context, ConfigSettings settings) {
        this.context = context;
        this.settings = settings;
    }

    public boolean isShowModelPrefix() {
        return settings.isShowModelPrefix();
    }

    public boolean isShowObjectPrefix() {
        return settings.isShowObjectPrefix();
    }

    public boolean isShowDocumentPrefix()
    {
        return settings.isShowDocumentPrefix();
    }

    public ModelSummary getModelSummaryByUUID(String modelUUID) {
        return models.get(modelUUID);
    }

    /**
     * Unknown UUIDs yield a fresh empty set, so callers can iterate without a null check. For a
     * known UUID the live set from the map is returned.
     */
    public Set<SymbolSummary> getSymbolSummariesByUUID(String symbolUUID) {
        return Optional.ofNullable(symbolsByUUID.get(symbolUUID)).orElse(new HashSet<>());
    }

    /**
     * Sorts by revision in descending order and takes the first. For revisions 1, 3 and 2 it
     * returns the revision 3 summary, and it returns null when the UUID is unknown.
     */
    public SymbolSummary getLatestRevisionByUUID(String symbolUUID) {
        return getSymbolSummariesByUUID(symbolUUID).stream()
                .sorted((s1, s2) -> -Integer.compare(s1.getRevision(), s2.getRevision()))
                .findFirst().orElse(null);
    }

    public EdgeSummary getRelationSummaryByUUID(String relUUID) {
        return relations.get(relUUID);
    }

    public ModelSummary getModelSummaryByID(Long modelID) {
        return modelsByID.get(modelID);
    }

    public SymbolSummary getSymbolSummaryByID(Long symbolID) {
        return symbolsByID.get(symbolID);
    }

    public DocumentSummary getDocumentSummaryByID(Document.DocumentID docID) {
        return documentCache.getDocumentSummaryByID(docID);
    }

    public boolean hasSymbol(String uuid) {
        return symbolsByUUID.containsKey(uuid);
    }

    public boolean hasModel(String uuid) {
        return models.containsKey(uuid);
    }

    public boolean hasSymbol(long symbolID) {
        return symbolsByID.containsKey(symbolID);
    }

    public boolean hasModel(long modelID) {
        return modelsByID.containsKey(modelID);
    }

    public boolean hasDocument(Document.DocumentID documentID) {
        return documentCache.hasDocument(documentID);
    }

    /**
     * Returns the live key view of the map rather than a copy.
     */
    public Set<String> getModelUUIDs() {
        return models.keySet();
    }

    public Set<String> getSymbolUUIDs() {
        return symbolsByUUID.keySet();
    }

    public Set<Document.DocumentID> getDocumentIDs()
    {
        return documentCache.getDocumentIDs();
    }

    /**
     * IDs with no cached summary are skipped. The rest are sorted by title in sortLanguage,
     * ignoring case. Each found summary needs a title in that language, which holds only if
     * sortLanguage was among the languages when the summary was built.
     */
    public List<SymbolSummary> getSymbols(Collection<Long> idList, MTLanguage sortLanguage) {
        List<SymbolSummary> result = new ArrayList<>();
        for (Long id : idList) {
            SymbolSummary s = getSymbolSummaryByID(id);
            if (s!=null) {
                result.add(s);
            }
        }
        Collections.sort(result, new Comparator<SymbolSummary>() {
            @Override
            public int compare(SymbolSummary o1, SymbolSummary o2) {
                return o1.getTitle(sortLanguage).compareToIgnoreCase(o2.getTitle(sortLanguage));
            }
        });

        return result;
    }

    /**
     * Each UUID contributes at most one summary, its highest revision. The result is then
     * title-sorted like getSymbols, and unknown UUIDs add nothing.
     */
    public List<SymbolSummary> getLatestRevisionsByUUID(Collection<String> uuidList, MTLanguage sortLanguage) {
        List<SymbolSummary> result = new ArrayList<>();
        for (String uuid : uuidList) {
            getSymbolSummariesByUUID(uuid).stream()
                    .sorted((s1, s2) -> -Integer.compare(s1.getRevision(), s2.getRevision()))
                    .findFirst().ifPresent(result::add);
        }
        Collections.sort(result, new Comparator<SymbolSummary>() {
            @Override
            public int compare(SymbolSummary o1, SymbolSummary o2) {
                return o1.getTitle(sortLanguage).compareToIgnoreCase(o2.getTitle(sortLanguage));
            }
        });

        return result;
    }

    /**
     * Same lookup-and-sort as getSymbols, but over models by entity ID. The same requirement on
     * titles in sortLanguage applies.
     */
    public List<ModelSummary> getModels(Collection<Long> idList, MTLanguage sortLanguage) {
        List<ModelSummary> result = new ArrayList<>();
        for (Long id : idList) {
            ModelSummary s = getModelSummaryByID(id);
            if (s!=null) {
                result.add(s);
            }
        }
        Collections.sort(result, new Comparator<ModelSummary>() {
            @Override
            public int compare(ModelSummary o1, ModelSummary o2) {
                return o1.getTitle(sortLanguage).compareToIgnoreCase(o2.getTitle(sortLanguage));
            }
        });

        return result;
    }

    /**
     * IDs without a summary are filtered out before the case-insensitive title sort.
     */
    public List<DocumentSummary> getDocumentSummaries(Collection<Document.DocumentID> idList,
                                                      MTLanguage sortLanguage)
    {
        return idList.stream()
                .map(this::getDocumentSummaryByID)
                .filter(doc -> doc != null)
                .sorted((a, b) -> a.getTitle(sortLanguage).compareToIgnoreCase(b.getTitle(sortLanguage)))
                .collect(Collectors.toList());
    }

    public List<Document> getDocuments(List<Document.DocumentID> ids)
    {
        return documentCache.getDocuments(ids);
    }

    /**
     * Appends the documents explicitly connected to the symbol first, then the documents whose
     * responsible metadata names this symbol's entity ID.
     */
    public List<Document> getDocuments(MTCompleteSymbol symbol)
    {
        List<Document> documents = new ArrayList<>();

        documents.addAll(documentCache.getDocuments(symbol.getConnectedDocumentIDs()));
        documents.addAll(documentCache.getResponsibleDocuments(symbol.getID()));

        return documents;
    }

    /**
     * Copied into a new set. It must be called before any add, since titles are built only in the
     * summary constructors.
     */
    public void setLanguages(Collection<MTLanguage> languages) {
        this.languages = new HashSet<>(languages);
    }

    /**
     * Stored by reference, not copied.
     */
    public void setDescriptionTypes(List<MTAttributeType> types) {
        descriptionTypes = types;
    }

    /**
     * Linear search by UUID that returns null when nothing matches.
     */
    public MTAttributeType findDescriptionTypeByUUID(String uuid) {
        for (MTAttributeType type : descriptionTypes) {
            if (type.getUUID().equals(uuid)) {
                return type;
            }
        }
        return null;
    }

    /**
     * Linear search over the language set that returns null for an unknown UUID.
     */
    public MTLanguage getLanguage(String uuid) {
        for (MTLanguage lang : languages) {
            if (lang.getUUID().equals(uuid)) {
                return lang;
            }
        }
        return null;
    }

    /**
     * The model is remembered so storeRelationsFromLastModel can read its edges. Adding another
     * model first means the earlier model's edges are never stored.
     */
    public void add(MTCompleteModel model) {
        lastModel = model;
        ModelSummary summary = new ModelSummary(model, languages, isShowModelPrefix());
        models.put(model.getUUID(), summary);
        modelsByID.put(model.getID(), summary);
    }

    /**
     * Only the first symbol with a given entity ID is kept. A different ID with the same UUID is
     * added to that UUID's set.
     */
    public void add(MTSymbol symbol) {
        if (!symbolsByID.containsKey(symbol.getID())) {
            SymbolSummary summary = new SymbolSummary(symbol, languages, isShowObjectPrefix());
            symbolsByID.put(symbol.getID(), summary);
            symbolsByUUID.computeIfAbsent(symbol.getUUID(), key -> new HashSet<>()).add(summary);
        }
    }

    public void add(Document document)
    {
        documentCache.add(document);
    }

    /**
     * Each edge becomes an EdgeSummary tagged with the model's UUID, and an edge UUID seen in an
     * earlier model is overwritten. lastModel is cleared afterwards, so a second call without a
     * new add does nothing.
     */
    public void storeRelationsFromLastModel() {
        if (lastModel != null) {
            for (MTCompleteEdge edge : lastModel.getEdges()) {
                relations.put(edge.getUUID(), new EdgeSummary(edge, lastModel.getUUID()));
            }
            lastModel = null;
        }
    }

    /**
     * Link steps run in a fixed order: relations to symbols, symbol and edge breakdowns to models,
     * model contents to symbols, and finally documents to responsible symbols. Each target is a
     * set or checks for an existing entry, so calling update again adds no duplicates.
     */
    public void update() {
        for (EdgeSummary relation : relations.values()) {
            // Every cached revision of an end symbol gets the relation. An end whose UUID is not
            // cached is skipped, because the lookup returns an empty set.
            getSymbolSummariesByUUID(relation.getFromSymbolUUID())
                    .forEach(s -> s.addOutput(relation.getID()));
            getSymbolSummariesByUUID(relation.getToSymbolUUID())
                    .forEach(s -> s.addInput(relation.getID()));

        }

        for (SymbolSummary symbol : symbolsByID.values()) {
            symbol.update(models);
        }
        for (EdgeSummary relation : relations.values()) {
            relation.update(models);
        }
        // Model contents are matched by symbol UUID, and symbols never added to the cache are
        // pruned from each model here.
        for (ModelSummary model : models.values()) {
            model.update(symbolsByUUID);
        }

        documentCache.update();
    }

    public void preloadDocuments()
    {
        documentCache.preloadDocuments();
    }

    /**
     * A non-static inner class, so it reads the outer languages, context and symbol index
     * directly. Both maps are keyed by the document's global ID and are filled together in add.
     */
    private class DocumentCache
    {
        private final Map<Document.DocumentID, DocumentSummary> documentSummaries = new HashMap<>();
        private final Map<Document.DocumentID, Document> documents = new HashMap<>();

        public DocumentSummary getDocumentSummaryByID(Document.DocumentID docID)
        {
            return documentSummaries.get(docID);
        }

        /**
         * Checks the documents map, which always has the same keys as documentSummaries because
         * add fills both.
         */
        public boolean hasDocument(Document.DocumentID documentID)
        {
            return documents.containsKey(documentID);
        }

        public Set<Document.DocumentID> getDocumentIDs()
        {
            return documents.keySet();
        }

        public Document getDocument(Document.DocumentID id)
        {
            return documents.get(id);
        }

        public List<Document> getDocuments(List<Document.DocumentID> ids)
        {
            return ids.stream()
                    .map(documents::get)
                    .filter(doc -> doc != null)
                    .collect(Collectors.toList());
        }

        /**
         * Scans every cached document for each call. The responsible metadata is read as an
         * MTSymbol and matched by entity ID, so other revisions of the same UUID do not match.
         */
        public List<Document> getResponsibleDocuments(long symbolId)
        {
            List<Document> responsibleDocuments = new ArrayList<>();

            for (Document doc : documents.values())
            {
                doc.getMetaData("mt.responsible")
                        .map(map -> (MTSymbol)map.getData())
                        .filter(symbol -> symbol.getID() == symbolId)
                        .ifPresent(v -> responsibleDocuments.add(doc));
            }

            return responsibleDocuments;
        }

        /**
         * Null documents and IDs already present are ignored, so the first document added for an
         * ID wins.
         */
        public void add(Document document)
        {
            if (document != null && !documents.containsKey(document.getGlobalID()))
            {
                documents.put(document.getGlobalID(), document);

                DocumentSummary summary = new DocumentSummary(
                        context,
                        document,
                        languages,
                        isShowDocumentPrefix());

                documentSummaries.put(document.getGlobalID(), summary);
            }
        }

        public void update()
        {
            // visit documents in title order so responsible symbols receive them sorted
            List<DocumentSummary> sortedDocuments =
                    new ArrayList<>(documentSummaries.values());

            // Each summary needs a title in the context's default language for this comparison.
            // The sorted order matters because responsible symbols keep documents in a
            // LinkedHashSet.
            Collections.sort(sortedDocuments, (a, b) -> a
                    .getTitle(context.getDefaultLanguage())
                    .compareToIgnoreCase(b.getTitle(context.getDefaultLanguage())));

            // Each document finds its responsible symbols by UUID in the outer symbol index.
            for (DocumentSummary document : sortedDocuments)
                document.update(symbolsByUUID);
        }

        /**
         * Documents linked to the models of the current content, or to their symbols, are fetched
         * through a workspace query.
         */
        public void preloadDocuments()
        {
            List<MTModelHeader> models =
                    context.getContent().findModelHeaders()
                    .stream()
                    .collect(Collectors.toList());
            // An always-included model with no revision to publish comes as null.
            models.removeIf(Objects::isNull);

            // Each result goes through add, so null and already-cached documents are skipped.
            context.getStore()
                .getCurrentWorkspace()
                .createQuery()
                .documentSources()
                .selectByModelsAndSymbols(models)
                .execute()
                .getIterator(Document.class)
                .forEach(this::add);
        }
    }

    /**
     * Base for all summaries: it holds the titles keyed by language UUID and an untyped ID that
     * each subclass narrows in its own getID.
     */
    public static class AbstractSummary {

        private final Map<String, String> titles = new HashMap<>();
        private final Object id;

        protected AbstractSummary(Object id) {
            this.id = id;
        }

        public void addTitle(MTLanguage lang, String title) {
            titles.put(lang.getUUID(), title);
        }

        /**
         * Returns null for a language that was not passed when the summary was built.
         */
        public String getTitle(MTLanguage lang) {
            return titles.get(lang.getUUID());
        }

        public Object getID() {
            return id;
        }
    }

    /**
     * Snapshot of one complete model: its titles, type, icon and revision, the symbols and edges
     * it contains, and the symbols and edges whose breakdown points to it.
     */
    public static class ModelSummary extends AbstractSummary {

        private final String ref;
        private final String type;
        private final String icon;
        private final Date lastModified;
        private final Collection<String> describesSymbolsUUID = new HashSet<>();
        private final Collection<String> describesEdgesUUID = new HashSet<>();

        //value is true if any vertex of the symbol in this model is an owning vertex
        private final Map<String, Boolean> containedSymbols = new HashMap<>();

        private final Set<String> containedEdges = new HashSet<>();
        private final long entityID;

        private final int revision;

        /**
         * With prefixes shown, a model prefix "P1" and title "Flow" give "P1 Flow". Without a
         * prefix, or with prefixes off, the title is used as is.
         */
        ModelSummary(MTCompleteModel model, Collection<MTLanguage> languages, boolean showPrefix) {
            super(model.getUUID());

            //build the title prefix
            String prefix = "";
            if (model.getPrefix() != null && showPrefix) {
                prefix = model.getPrefix() + " ";
            }
            for (MTLanguage lang : languages) {
                addTitle(lang, prefix + model.getTitle(lang));
            }

            type = model.getTypeID();
            // The icon is the lowercased type ID plus ".png", so type "PROCESS" gives
            // "process.png".
            icon = model.getTypeID().toLowerCase() + ".png";
            ref = model.getReferenceID();
            lastModified = model.getLastModified();

            entityID = model.getID();

            // A symbol can appear through several vertices, so its owner flag is ORed: vertices
            // with false, true and false give true.
            for (MTVertex vertex : model.getVertices()) {
                String uuid = vertex.getSymbol().getUUID();
                boolean owner = containedSymbols.containsKey(uuid) ? containedSymbols.get(uuid) : false;
                containedSymbols.put(uuid, owner || vertex.isOwningSymbol());
            }
            for (MTEdge edge : model.getEdges()) {
                containedEdges.add(edge.getUUID());
            }

            revision = model.getRevision().getRevision();
        }

        public String getReferenceID() {
            return ref;
        }

        public String getType() {
            return type;
        }

        public String getIcon() {
            return icon;
        }

        /**
         * A live view that shrinks when update() prunes symbols not in the cache.
         */
        public Collection<String> getContainsSymbolsUUID() {
            return containedSymbols.keySet();
        }

        public Collection<String> getContainsEdgesUUID() {
            return Collections.unmodifiableSet(containedEdges);
        }

        public Collection<String> getDescribesSymbolsUUID() {
            return describesSymbolsUUID;
        }

        public Collection<String> getDescribesEdgesUUID() {
            return describesEdgesUUID;
        }

        public long getEntityID() {
            return entityID;
        }

        public void addDescribesSymbol(String symbolUUID) {
            describesSymbolsUUID.add(symbolUUID);
        }

        public void addDescribesEdge(String edgeUUID) {
            describesEdgesUUID.add(edgeUUID);
        }

        /**
         * Iterates over a copy of the keys because entries are removed inside the loop. Removing
         * from the live key set while iterating over it would throw
         * ConcurrentModificationException.
         */
        public void update(Map<String, Set<SymbolSummary>> symbolMap) {
            Set<String> keys = new HashSet<>(containedSymbols.keySet());
            for (String key : keys) {
                Set<SymbolSummary> symbols = symbolMap.get(key);
                if (symbols == null) {
                    containedSymbols.remove(key);
                } else {
                    // Every cached revision of the symbol learns this model, with the owner flag
                    // worked out in the constructor.
                    symbols.forEach(s -> s.addModelSymbolParticipatesIn(getID(), containedSymbols.get(key)));
                }
            }
        }

        public Date getLastModified() {
            return lastModified;
        }

        public int getRevision() {
            return revision;
        }

        public String getID() {
            return (String) super.getID();
        }
    }

    /**
     * Snapshot of one symbol revision: titles, type, variant and icon, plus the links filled by
     * update(): the models it appears in, its relations, its breakdown targets and the documents
     * it is responsible for.
     */
    public static class SymbolSummary extends AbstractSummary {

        private final Collection<String> breakdownToModelUUIDs = new HashSet<>();
        //owning models are placed first in this list
        private final List<String> participatesIn = new ArrayList<>();
        private final Collection<String> inputEdgeUUIDs = new HashSet<>();
        private final Collection<String> outputEdgeUUIDs = new HashSet<>();
        private final Set<Document.DocumentID> responsibleForDocs = new LinkedHashSet<>();
        private final Date lastModified;
        private final String type;
        private final String variant;
        private final List<String> variants = new ArrayList<>();
        private String icon;
        private final String ref;
        private final long entityID;

        private final int revision;

        /**
         * Titles get the same optional prefix as model titles.
         */
        SymbolSummary(MTSymbol symbol, Collection<MTLanguage> languages, boolean showPrefix) {
            super(symbol.getUUID());

            //build the title prefix
            String prefix = "";
            if (symbol.getPrefix() != null && showPrefix) {
                prefix = symbol.getPrefix() + " ";
            }
            for (MTLanguage lang : languages) {
                addTitle(lang, prefix + symbol.getTitle(lang));
            }

            breakdownToModelUUIDs.addAll(symbol.getBreakdownUUIDs());
            type = symbol.getTypeID();
            variant = symbol.getVariant().getID();
            for (SymbolVariant v : symbol.getType().getVariants()) {
                variants.add(v.getID());
            }
            ref = symbol.getReferenceID();
            entityID = symbol.getID();
            lastModified = symbol.getLastModified();
            // The variant is added to the icon name only when the type has more than one variant.
            // Type "TASK" with variant "MANUAL" gives "task-manual.png" for a type with two
            // variants, and "task.png" for a type with one.
            icon = symbol.getTypeID().toLowerCase();
            if (symbol.getType().getVariants().size() > 1) {
                icon += "-" + symbol.getVariant().getID().toLowerCase();
            }
            icon += ".png";
            prefix = symbol.getPrefix();
            revision = symbol.getRevision().getRevision();
        }

        /**
         * A model already listed is ignored. Owning models are inserted at index 0, so with two
         * owning models the one added later comes first.
         */
        public void addModelSymbolParticipatesIn(String modelUUID, boolean owner) {
            if (!participatesIn.contains(modelUUID)) {
                if (owner) {
                    participatesIn.add(0, modelUUID);
                } else {
                    participatesIn.add(modelUUID);
                }
            }
        }

        /**
         * Returns the live set, in the title order used by DocumentCache.update.
         */
        public Set<Document.DocumentID> getResponsibleForDocumentIDs() {
            return responsibleForDocs;
        }

        public Collection<String> getInputEdgeUUIDs() {
            return inputEdgeUUIDs;
        }

        public Collection<String> getOutputEdgeUUIDs() {
            return outputEdgeUUIDs;
        }

        public String getReferenceID() {
            return ref;
        }

        public String getType() {
            return type;
        }

        public String getVariant() {
            return variant;
        }

        public List<String> getVariants() {
            return variants;
        }

        public long getEntityID() {
            return entityID;
        }

        public String getIcon() {
            return icon;
        }

        public Collection<String> getParticipatesInModelsUUID() {
            return participatesIn;
        }

        public Collection<String> getBreakdownsToModelsUUID() {
            return breakdownToModelUUIDs;
        }

        public void addInput(String edgeUUID) {
            inputEdgeUUIDs.add(edgeUUID);
        }

        public void addOutput(String edgeUUID) {
            outputEdgeUUIDs.add(edgeUUID);
        }

        public void addResponsibleForDoc(Document.DocumentID docID) {
            responsibleForDocs.add(docID);
        }

        public Date getLastModified() {
            return lastModified;
        }

        /**
         * Adds this symbol's UUID to the describes list of each breakdown target model that is
         * cached. Targets not cached are skipped.
         */
        public void update(Map<String, ModelSummary> models) {
            for (String modelUUID : breakdownToModelUUIDs) {
                ModelSummary model = models.get(modelUUID);
                if (model != null) {
                    model.addDescribesSymbol(getID());
                }
            }
        }

        public int getRevision() {
            return revision;
        }

        public String getID() {
            return (String) super.getID();
        }
    }

    /**
     * Snapshot of one relation in a model: its type, the UUIDs of its end symbols, the owning
     * model's UUID and any breakdown target models.
     */
    public static class EdgeSummary extends AbstractSummary {

        private final String modelUUID;
        private final EdgeType type;
        private final String fromSymbolUUID;
        private final String toSymbolUUID;
        private final Collection<String> breakdownToModelUUIDs = new HashSet<>();

        /**
         * The end symbol UUIDs come from the symbols of the edge's from and to vertices, and
         * update() uses them to find symbol summaries.
         */
        EdgeSummary(MTCompleteEdge edge, String modelUUID) {
            super(edge.getUUID());
            this.modelUUID = modelUUID;
            type = edge.getType();
            fromSymbolUUID = edge.getFrom().getSymbol().getUUID();
            toSymbolUUID = edge.getTo().getSymbol().getUUID();
            breakdownToModelUUIDs.addAll(edge.getBreakdownUUIDs());
        }

        public String getType() {
            return type.getID();
        }

        /**
         * Gives the type name as seen from one end of the edge: the output end uses the edge's own
         * type ID.
         */
        public String getType(boolean isOutput) {
            return getType(type, isOutput);
        }

        public Collection<String> getBreakdownsToModelsUUID() {
            return breakdownToModelUUIDs;
        }

        public String getFromSymbolUUID() {
            return fromSymbolUUID;
        }

        public String getToSymbolUUID() {
            return toSymbolUUID;
        }

        public String getModelUUID() {
            return modelUUID;
        }

        /**
         * Registers this edge in the describes list of each cached breakdown target model, like
         * SymbolSummary.update does for symbols.
         */
        public void update(Map<String, ModelSummary> models) {
            for (String uuid : breakdownToModelUUIDs) {
                ModelSummary model = models.get(uuid);
                if (model != null) {
                    model.addDescribesEdge(getID());
                }
            }
        }

        public String getID() {
            return (String) super.getID();
        }

        /**
         * The input end uses the reverse type's ID. When there is none, "_REV" is appended, so a
         * type "FLOW" with no reverse gives "FLOW_REV".
         */
        private static String getType(EdgeType relationType, boolean isOutput) {
            if (isOutput) {
                return relationType.getID();
            } else {
                EdgeType revType = relationType.getReverseType();
                return revType == null ? relationType.getID() + "_REV" : revType.getID();
            }
        }
    }

    /**
     * Snapshot of one document: titles, content per language, icon, reachability, publishing flags
     * and the UUID of its responsible symbol.
     */
    public static class DocumentSummary extends AbstractSummary
    {
        private final String contentSource;
        private final boolean copyOnPublish;
        private String responsible;
        private final boolean showInPanel;
        private final Map<String, String> content = new HashMap<>();
        private final URL icon;
        private final boolean isReachable;

        /**
         * The copy, panel and prefix values come from the MT document header. When the document is
         * not an MT document, the flags default to false and no prefix is added.
         */
        DocumentSummary(Context context,
                        Document document,
                        Collection<MTLanguage> languages,
                        boolean showPrefix)
        {
            super(document.getGlobalID());
            contentSource = DocumentBridge.getContentSource(document);
            copyOnPublish = DocumentBridge
                    .asMTDocument(document)
                    .map(MTDocumentHeader::isCopyOnPublish)
                    .orElse(false);
            showInPanel = DocumentBridge
                    .asMTDocument(document)
                    .map(MTDocumentHeader::isShowInPanel)
                    .orElse(false);
            // Reachability is checked once at construction and cached, not rechecked on each call.
            isReachable = document.getSource().isReachable(document);

            String docPrefix = DocumentBridge.asMTDocument(document)
                    .map(MTDocumentHeader::getPrefix)
                    .orElse(null);

            String prefixString = "";
            if ((docPrefix != null) && showPrefix) {
                prefixString = docPrefix + " ";
            }

            for (MTLanguage lang : languages) {
                addTitle(lang, prefixString + DocumentBridge.getTitle(document, lang));
            }
            // Environment variables in each language's content are substituted here, before the
            // result is stored under the language UUID.
            for (MTLanguage lang : languages) {
                String href = context.substituteEnviromentVariables(
                        DocumentBridge.getContent(document, lang));
                content.put(lang.getUUID(), href);
            }

            MTSymbolHeader resp = DocumentBridge.asMTDocument(document)
                    .map(MTDocument::getResponsible)
                    .orElse(null);

            // responsible stays null when the document has no responsible symbol, and update()
            // then links nothing.
            if (resp != null)
                responsible = resp.getUUID();
            icon = document.getIcon();
        }

        public boolean isReachable()
        {
            return isReachable;
        }

        public URL getIcon()
        {
            return icon;
        }

        public boolean isShowInPanel() {
            return showInPanel;
        }

        public String getContentSource() {
            return contentSource;
        }

        public boolean isCopyOnPublish() {
            return copyOnPublish;
        }

        /**
         * Returns an empty string rather than null for a language with no stored content.
         */
        public String getContent(MTLanguage lang) {
            String c = content.get(lang.getUUID());
            return c == null ? "" : c;
        }

        /**
         * Links the document to every cached revision that shares the responsible UUID, unlike
         * getResponsibleDocuments, which matches a single entity ID.
         */
        public void update(Map<String, Set<SymbolSummary>> symbolMap) {
            if (responsible != null) {
                Set<SymbolSummary> symbols = symbolMap.get(responsible);
                if (symbols != null) {
                    symbols.forEach(s -> s.addResponsibleForDoc(getID()));
                }
            }
        }

        public Document.DocumentID getID()
        {
            return (Document.DocumentID) super.getID();
        }
    }
}
