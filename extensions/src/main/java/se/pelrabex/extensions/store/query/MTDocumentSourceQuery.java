/*
 * Narrows a query to documents held in document sources, which are identified by
 * Document.DocumentID rather than by numeric IDs or UUIDs. Documents can be selected by ID, from a
 * list, as unused, or through the models and symbols that refer to them. The result can then be
 * limited to given sources and a DocumentFilter and matched by pattern. It is sorted by a
 * MetaDataType rather than a SortColumn. Every method returns MTDocumentSourceQuery.
 */
package se.pelrabex.extensions.store.query;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.DocumentFilter;
import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.documents.MetaDataType;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTSymbolHeader;

/**
 * A query on the documents of the document sources of a workspace.
 */
public interface MTDocumentSourceQuery extends MTQuery, MTPatternQuery, MTContextQuery {

    MTDocumentSourceQuery selectAll();

    MTDocumentSourceQuery selectUnused();

    MTDocumentSourceQuery select(List<Document.DocumentID> documentIDs);

    /**
     * Each of the three selections by models or symbols comes as a varargs overload and as a
     * Collection overload, both taking the same headers.
     */
    MTDocumentSourceQuery selectByModelsAndSymbols(MTModelHeader... models);

    MTDocumentSourceQuery selectByModelsAndSymbols(Collection<MTModelHeader> models);

    MTDocumentSourceQuery selectByModels(MTModelHeader... models);

    MTDocumentSourceQuery selectByModels(Collection<MTModelHeader> models);

    MTDocumentSourceQuery selectBySymbols(MTSymbolHeader... symbols);

    MTDocumentSourceQuery selectBySymbols(Collection<MTSymbolHeader> symbols);

    MTDocumentSourceQuery select(MTList list);

    MTDocumentSourceQuery withSources(Collection<DocumentSource> sources);

    MTDocumentSourceQuery withFilter(DocumentFilter filter);

    /**
     * Sorting goes by a document metadata type, because this interface does not extend
     * MTSortableQuery.
     */
    MTDocumentSourceQuery sort(MetaDataType type, boolean ascending, MTLanguage language, Locale locale);

    MTDocumentSourceQuery withPattern(String pattern, MTLanguage language, boolean exactMatch, boolean ignoreCase);

    MTDocumentSourceQuery storeContexts(ResultContext... contexts);

    MTDocumentSourceQuery storeContextsLockedRevisions(boolean includeInitialModelRevisions, ResultContext... contexts);
}
