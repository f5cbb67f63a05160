package se.pelrabex.extensions.content;

import java.util.Collection;

import se.pelrabex.extensions.documents.Document;

/**
 * Makes RestContexts over the content of the open repository.
 */
public interface ContentService {

    /**
     * @param models the IDs of the models of the context
     * @param content what the context loads
     */
    RestContext createContext(Collection<Long> models, Collection<RestContext.DataType> content,
            Collection<RestModel.ModelExpansions> modelExpansions,
            Collection<RestDocument.DocumentExpansions> documentExpansions,
            Collection<RestObject.ObjectExpansions> objectExpansions);

    /**
     * @return the documents with the given IDs, as content of the context
     */
    Collection<RestDocument> documents(Collection<Document.DocumentID> ids,
            Collection<RestDocument.DocumentExpansions> documentExpansions, RestContext context);
}
