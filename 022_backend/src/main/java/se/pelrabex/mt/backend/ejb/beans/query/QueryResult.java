/*
 * Collects the matches from one query run and answers lookups about them by result type. Flat ID
 * lists are stored per entity class through setIDs. Document matches are stored per source ID
 * through setDocumentIDs and are turned into DocumentID values only for the sources registered
 * with setDocumentSources. Context data is nested by query type and then by context type, and
 * records which results fall in which context in both directions: getContextIDs lists the results
 * in one context, and getResultContexts lists the contexts of one result. Call setDocumentSources
 * before size or getIDs with DOCUMENT, because both read that collection.
 */
package se.pelrabex.mt.backend.ejb.beans.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import se.pelrabex.extensions.documents.Document.DocumentID;
import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.mt.backend.dto.query.MtbQueryContextType;
import se.pelrabex.mt.backend.dto.query.MtbQueryType;
import se.pelrabex.mt.backend.web.db.entities.ChartModelEntity;
import se.pelrabex.mt.backend.web.db.entities.ColorSchemeEntity;
import se.pelrabex.mt.backend.web.db.entities.DescriptionTypeEntity;
import se.pelrabex.mt.backend.web.db.entities.DocumentTypeEntity;
import se.pelrabex.mt.backend.web.db.entities.EntityPropertyEntity;
import se.pelrabex.mt.backend.web.db.entities.LayerTypeEntity;
import se.pelrabex.mt.backend.web.db.entities.ListEntity;
import se.pelrabex.mt.backend.web.db.entities.PluginDataEntity;
import se.pelrabex.mt.backend.web.db.entities.PublishProfileEntity;
import se.pelrabex.mt.backend.web.db.entities.SubscriberEntity;
import se.pelrabex.mt.backend.web.db.entities.SymbolEntity;
import se.pelrabex.mt.backend.web.db.entities.TimestampEntity;
import se.pelrabex.mt.backend.web.db.entities.UserImageEntity;
import se.pelrabex.mt.backend.web.db.entities.VariableEntity;

public class QueryResult {
    /**
     * The outer key is the query type and the inner key is the context type. The ContextData
     * values are raw: their results are Long, except under DOCUMENT when they are filled by
     * setDocumentSourceContextData, where they are DocumentID.
     */
    private final Map<MtbQueryType,Map<MtbQueryContextType,ContextData>> contextData = new HashMap<>();
    
    /**
     * Stays null until setDocumentSources is called. Both size(DOCUMENT) and getIDs(DOCUMENT)
     * stream over it, so calling either one earlier throws NullPointerException.
     */
    private Collection<DocumentSource> documentSources;
    
    // Each document source ID denotes a specific document source instance,
    // and is mapped to a list of corresponding document IDs.
    private final Map<String,List<String>> sourceDocuments = new HashMap<>();
    
    /**
     * Each list starts empty, so a type whose IDs were never set reports size 0 and an empty list.
     */
    private List<Long> models = new ArrayList<>();
    private List<Long> symbols = new ArrayList<>();
    
    private List<Long> colorSchemes = new ArrayList<>();
    private List<Long> attributeTypes = new ArrayList<>();
    private List<Long> documentTypes = new ArrayList<>();
    private List<Long> layerTypes = new ArrayList<>();
    private List<Long> lists = new ArrayList<>();
    private List<Long> variables = new ArrayList<>();
    private List<Long> timestamps = new ArrayList<>();
    private List<Long> images = new ArrayList<>();
    private List<Long> publishProfiles = new ArrayList<>();
    private List<Long> pluginData = new ArrayList<>();
    private List<String> users = new ArrayList<>();
    private List<Long> subscribers = new ArrayList<>();
    private List<Long> entityProperties = new ArrayList<>();
    
    /**
     * The class is matched by identity (==), so a subclass or any class not listed changes nothing
     * and raises no error. A matching call replaces the stored list rather than appending to it.
     */
    public void setIDs(Class type, List<Long> idList) {
        // A copy is stored, so later changes to the caller's list do not alter the result.
        idList = new ArrayList<>(idList);

        if (type == ChartModelEntity.class) {
            models = idList;
        }
        else if (type == SymbolEntity.class) {
            symbols = idList;
        }
        else if (type == ColorSchemeEntity.class) {
            colorSchemes = idList;
        }
        else if (type == DescriptionTypeEntity.class) {
            attributeTypes = idList;
        }
        else if (type == DocumentTypeEntity.class) {
            documentTypes = idList;
        }
        else if (type == LayerTypeEntity.class) {
            layerTypes = idList;
        }
        else if (type == ListEntity.class) {
            lists = idList;
        }
        else if (type == VariableEntity.class) {
            variables = idList;
        }
        else if (type == UserImageEntity.class) {
            images = idList;
        }
        else if (type == TimestampEntity.class) {
            timestamps = idList;
        }
        else if (type == PublishProfileEntity.class) {
            publishProfiles = idList;
        }
        else if (type == PluginDataEntity.class) {
            pluginData = idList;
        }
        else if (type == SubscriberEntity.class) {
            subscribers = idList;
        }
        else if (type == EntityPropertyEntity.class) {
            entityProperties = idList;
        }
    }

    /**
     * Sets the list of document IDs that were found for a
     * particular document source.
     *
     * @param sourceId The ID of a document source.
     * @param documentIDs The specific document IDs associated with
     *      the specified source.
     * @see #getDocumentIDs()
     */
    public void setDocumentIDs(String sourceId, List<String> documentIDs) {
        // A second call for the same source replaces the earlier list. The list is stored as
        // given, not copied.
        sourceDocuments.put(sourceId, documentIDs);
    }

    /**
     * Gets a map of document source IDs to document IDs
     * set using {@link #setDocumentIDs}.
     *
     * @return A map of document source IDs to document IDs.
     */
    public Map<String,List<String>> getDocumentIDs() {
        // This is the live map. It can hold entries for sources that were never passed to
        // setDocumentSources, which size and getIDs ignore.
        return sourceDocuments;
    }
    
    /**
     * Always builds a new ContextData, so it replaces any earlier data for the same type and
     * context. setDocumentSourceContextData merges instead.
     */
    public void setContextData(MtbQueryType type,
            MtbQueryContextType context,
            Map<Long,Set<Long>> data) {
        
        ContextData<Long,Long> cd = new ContextData<>(context, data);
        contextData.computeIfAbsent(type, t -> new HashMap<>())
                .put(context, cd);
    }

    public void setDocumentSourceContextData(DocumentSource source,
            MtbQueryContextType context,
            Map<Long,Set<String>> data)
    {
        // The data parameter maps each context ID to the corresponding
        // sets of document IDs.

        Map<Long,Set<DocumentID>> idMap = new HashMap<>();
        // Pairs each raw document ID with this source's ID and leaves the context keys unchanged.
        // For example, an entry 7 → {"a","b"} from source S becomes 7 → {DocumentID(S,"a"),
        // DocumentID(S,"b")}.
        data.entrySet().forEach(entry -> idMap.put(
                entry.getKey(), entry.getValue().stream()
                    .map(id -> new DocumentID(source.getID(), id))
                    .collect(Collectors.toSet())
        ));
        
        // Document contexts from every source are kept under MtbQueryType.DOCUMENT.
        Map<MtbQueryContextType,ContextData> map = contextData.computeIfAbsent(
                MtbQueryType.DOCUMENT, k -> new HashMap<>());
        ContextData<Long,DocumentID> cd = map.get(context);
        // The first source for a context creates the ContextData, and later sources are merged
        // through add. If source A gives 7 → {a} and source B gives 7 → {b}, the matches for
        // context 7 hold both IDs.
        if (cd == null) {
            map.put(context, new ContextData<>(context, idMap));
        }
        else {
            cd.add(idMap);
        }
    }

    public void setDocumentSources(Collection<DocumentSource> documentSources) {
        this.documentSources = documentSources;
    }

    /**
     * Determines the number of results of a particular type
     * that were added to this instance upon execution.
     *
     * @param type The result type.
     * @return The number of results.
     * @see #size(MtbQueryType) 
     */
    public int size(MtbQueryType type) {
        // Only registered sources are counted, and a source with no entry or an empty list adds
        // zero. For example, S1 with 3 IDs and S2 with no entry give 3.
        if (type == MtbQueryType.DOCUMENT) {
            return documentSources.stream()
                    .map(source -> sourceDocuments.get(source.getID()))
                    .filter(ids -> ids != null && !ids.isEmpty())
                    .mapToInt(List::size)
                    .sum();
        }
        if (type == MtbQueryType.USER) {
            return getUserIDs().size();
        }
        
        // Every other type is counted from the list that getIDs returns.
        return getIDs(type).size();
    }

    /**
     * Gets the matches for a particular result type that were
     * added to this instance upon query execution.
     *
     * @param resultType The result type.
     * @param <T> For document types, this is {@link DocumentID}.
     *             For all other result types, this is {@link Long}.
     * @return The IDs.
     * @throws MatchException If any unknown query type is
     *             specified (internal error).
     * @see #getDocumentIDs() 
     * @see #size(MtbQueryType)
     */
    public <T> List getIDs(MtbQueryType resultType) {
        // The DOCUMENT case builds a fresh list of DocumentID values, while the other cases return
        // read-only views. A view fetched before a later setIDs still shows the old list, because
        // setIDs replaces the field instead of changing the list.
        return switch (resultType) {
            case ATTRIBUTE_TYPE ->  getAttributeTypeIDs();
            case COLOR_SCHEME   ->  getColorSchemeIDs();
            case DOCUMENT       ->  getDocumentSourceIDs();
            case DOCUMENT_TYPE  ->  getDocumentTypeIDs();
            case ENTITY_PROPERTY -> getEntityPropertyIDs();
            case IMAGE          ->  getImageIDs();
            case LAYER_TYPE     ->  getLayerTypeIDs();
            case LIST           ->  getListIDs();
            case MODEL          ->  getModelIDs();
            case PLUGIN_DATA    ->  getPluginDataIDs();
            case PUBLISH_PROFILE        ->  getPublishProfileIDs();
            case SUBSCRIBER     ->  getSubscriberIDs();
            case SYMBOL         ->  getSymbolIDs();
            case TIMESTAMP      ->  getTimestampIDs();
            case USER           ->  getUserIDs();
            case VARIABLE       ->  getVariableIDs();
        };
    }

    /**
     * Returns the context IDs that have any stored data. If nothing is stored for the type or the
     * context type, the result is an empty list.
     */
    public List<Long> getAvailableContexts(MtbQueryType type,
            MtbQueryContextType contextType)
    {
        return Optional.ofNullable(contextData.get(type))
                .map(m -> m.get(contextType))
                .map(data -> data.getAvailableContexts())
                .orElse(new ArrayList<>());
    }
    
    /**
     * Only SYMBOL or DOCUMENT results with MODEL contexts, and DOCUMENT results with SYMBOL
     * contexts, are supported. resultID is looked up by equals, so it must have the stored type:
     * DocumentID for documents, or Long for symbols (an Integer will not match).
     */
    public List<Long> getResultContexts(MtbQueryType type,
            MtbQueryContextType contextType,
            Object resultID)
    {
        // For example, get all model contexts of a given
        // document or symbol.
        switch (contextType) {
            case MODEL -> {
                if (type == MtbQueryType.SYMBOL) {
                    return getContexts(MtbQueryType.SYMBOL, contextType, resultID);
                }
                else if (type == MtbQueryType.DOCUMENT) {
                    return getContexts(MtbQueryType.DOCUMENT, contextType, resultID);
                }
            }
            case SYMBOL -> {
                if (type == MtbQueryType.DOCUMENT) {
                    return getContexts(MtbQueryType.DOCUMENT, contextType, resultID);
                }
            }
        }
        // Reached for any unsupported pair, including a supported context type whose inner type
        // check fails, because arrow cases do not fall through.
        throw new IllegalArgumentException("The context ["
                + contextType.name()
                + "] is not available for query type ["
                + type
                + "]");
    }
    
    /**
     * Returns the results that lie in one context, for SYMBOL or DOCUMENT results under MODEL or
     * SYMBOL contexts. Any other pair throws.
     */
    public List getContextIDs(MtbQueryType type,
            MtbQueryContextType contextType,
            long context)
    {
        // For example, get all symbols in a given model context.
        switch (contextType) {
            case MODEL -> {
                if (type == MtbQueryType.SYMBOL) {
                    return getIDs(MtbQueryType.SYMBOL, contextType, context);
                }
                else if (type == MtbQueryType.DOCUMENT) {
                    return getIDs(MtbQueryType.DOCUMENT, contextType, context);
                }

            }
            case SYMBOL -> {
                if (type == MtbQueryType.SYMBOL) {
                    return getIDs(MtbQueryType.SYMBOL, contextType, context);
                }
                else if (type == MtbQueryType.DOCUMENT) {
                    return getIDs(MtbQueryType.DOCUMENT, contextType, context);
                }
            }
        } 
        throw new IllegalArgumentException("The context ["
                + contextType.name()
                + "] is not available for query type ["
                + type
                + "]");
    }

    /**
     * A missing type, context type or context ID gives an empty list, never null. The list is a
     * copy.
     */
    private List getIDs(MtbQueryType type,
            MtbQueryContextType contextType,
            long context) {

        return Optional.ofNullable(contextData.get(type))
                .map(m -> m.get(contextType))
                .map(data -> data.getMatches(context))
                .orElse(new ArrayList<>());
    }

    /**
     * A missing type, context type or result gives an empty list. The list is a copy, so callers
     * may change it.
     */
    private List<Long> getContexts(MtbQueryType type,
            MtbQueryContextType contextType,
            Object resultID) {

        return Optional.ofNullable(contextData.get(type))
                .map(m -> m.get(contextType))
                .map(data -> data.getContexts(resultID))
                .orElse(new ArrayList<>());
    }

    /**
     * Keeps the mapping in both directions so that a lookup either way is a single map get.
     * contextGroups maps context to results, and resultContexts maps result to contexts. Both must
     * change together, which add does.
     */
    private class ContextData<ContextIdType,SourceIdType> {
        private final MtbQueryContextType contextType;
        private final Map<ContextIdType,Set<SourceIdType>> contextGroups;
        private final Map<SourceIdType,Set<ContextIdType>> resultContexts;
                
        public ContextData(MtbQueryContextType context,
                Map<ContextIdType,Set<SourceIdType>> data) {
            this.contextType = context;
            // Holds the caller's map itself, so add writes into that map.
            // setDocumentSourceContextData passes a map it has just built.
            this.contextGroups = data;
            
            this.resultContexts = new HashMap<>();
            // Builds the reverse index. For example, {1 → {10,11}, 2 → {10}} gives {10 → {1,2}, 11
            // → {1}}.
            data.entrySet().forEach(e -> {
                final ContextIdType contextID = e.getKey();
                e.getValue().forEach(resultID -> {
                    resultContexts.computeIfAbsent(
                        resultID, k -> new HashSet<>()).add(contextID);
                });
            });
        }
        
        /**
         * Merges by taking the union with the set already stored for each context and updates the
         * reverse index in the same loop. Repeated IDs are absorbed by the sets.
         */
        public void add(Map<ContextIdType,Set<SourceIdType>> data) {
            for(var entry : data.entrySet()) {
                ContextIdType contextId = entry.getKey();
                Set<SourceIdType> resultIds = entry.getValue();
                contextGroups.computeIfAbsent(contextId, k -> new HashSet<>())
                    .addAll(resultIds);
                resultIds.forEach(resultId -> resultContexts
                        .computeIfAbsent(resultId, k -> new HashSet<>())
                        .add(contextId)
                );
            }
        }

        public MtbQueryContextType getContextType() {
            return contextType;
        }
        
        /**
         * The order follows HashMap iteration, so it is unspecified.
         */
        public List<ContextIdType> getAvailableContexts() {
            return new ArrayList<>(contextGroups.keySet());
        }
        
        public List<SourceIdType> getMatches(ContextIdType context) {
            // A context with no entry gives an empty list.
            return new ArrayList<>(contextGroups.getOrDefault(context, new HashSet<>()));
        }

        public List<ContextIdType> getContexts(SourceIdType resultId) {
            return new ArrayList<>(resultContexts.getOrDefault(resultId, new HashSet<>()));
        }
    }

    /**
     * Each getter returns a read-only view of the list the field holds at the time of the call.
     */
    private List<Long> getModelIDs() {
        return Collections.unmodifiableList(models);
    }
    
    private List<Long> getSymbolIDs() {
        return Collections.unmodifiableList(symbols);
    }

    /**
     * Results are ordered by the iteration of documentSources and then by each source's list.
     * Sources with no entry add nothing, and IDs stored for unregistered sources are left out.
     */
    private List<DocumentID> getDocumentSourceIDs() {
        return documentSources.stream()
                .flatMap(source -> sourceDocuments.getOrDefault(source.getID(), new ArrayList<>())
                        .stream()
                        .map(id -> new DocumentID(source.getID(), id)))
                .collect(Collectors.toList());
    }
    
    private List<Long> getColorSchemeIDs() {
        return Collections.unmodifiableList(colorSchemes);
    }

    private List<Long> getPublishProfileIDs() {
        return Collections.unmodifiableList(publishProfiles);
    }

    private List<Long> getAttributeTypeIDs() {
        return Collections.unmodifiableList(attributeTypes);
    }

    private List<Long> getDocumentTypeIDs() {
        return Collections.unmodifiableList(documentTypes);
    }
    
    private List<Long> getLayerTypeIDs() {
        return Collections.unmodifiableList(layerTypes);
    }

    private List<Long> getListIDs() {
        return Collections.unmodifiableList(lists);
    }

    private List<Long> getVariableIDs() {
        return Collections.unmodifiableList(variables);
    }

    private List<Long> getImageIDs() {
        return Collections.unmodifiableList(images);
    }

    private List<Long> getTimestampIDs() {
        return Collections.unmodifiableList(timestamps);
    }

    private List<Long> getPluginDataIDs() {
        return Collections.unmodifiableList(pluginData);
    }

    private List<Long> getSubscriberIDs() {
        return Collections.unmodifiableList(subscribers);
    }

    private List<Long> getEntityPropertyIDs() {
        return Collections.unmodifiableList(entityProperties);
    }

    private List<String> getUserIDs() {
        return Collections.unmodifiableList(users);
    }
}
