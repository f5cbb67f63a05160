/*
 * Declares the factory for REST contexts and for endpoints that work outside any context. Callers
 * either create a new context or reuse one that already exists on the server, passing the data
 * types and the expansions to request for each kind of entity.
 */
package se.pelrabex.mt.rest;

import java.util.Collection;

import se.pelrabex.mt.rest.impl.endpoint.DocumentEndpoint;
import se.pelrabex.mt.rest.impl.endpoint.ImageEndpoint;
import se.pelrabex.mt.rest.impl.endpoint.RepositoryEndpoint;

public interface RestService {

    /**
     * `models` may hold several ids. No server context exists until the returned context is
     * loaded.
     */
    RestContext createContext(
            long repositoryId,
            Collection<Long> models,
            Collection<RestContext.DataType> content,
            Collection<RestModel.ModelExpansions> modelExpansions,
            Collection<RestDocument.DocumentExpansions> documentExpansions,
            Collection<RestObject.ObjectExpansions> objectExpansions
    );

    /**
     * Attaches to the server context `contextId` for one model, and only the objects that model
     * lists are fetched.
     */
    RestContext reuseContext(
            long contextId,
            long repositoryId,
            long modelId,
            Collection<RestContext.DataType> content,
            Collection<RestModel.ModelExpansions> modelExpansions,
            Collection<RestDocument.DocumentExpansions> documentExpansions,
            Collection<RestObject.ObjectExpansions> objectExpansions
    );

    ImageEndpoint getImageEndpoint();

    DocumentEndpoint getDocumentEndpoint();

    RepositoryEndpoint getRepositoryEndpoint();
}
