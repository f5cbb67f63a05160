/*
 * Exposes the REST API over HTTP as a `RestService`. The constructor builds one endpoint factory
 * from the server URL and a bearer-token supplier, and every later call draws its endpoints from
 * that factory. `createContext` makes a context that has no server context yet; its `load` creates
 * one. `reuseContext` wraps an existing server context id and is limited to a single model. The
 * endpoint getters pass straight through to the shared factory.
 */
package se.pelrabex.mt.rest;

import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

import se.pelrabex.mt.rest.impl.RestContextImpl;
import se.pelrabex.mt.rest.impl.endpoint.DocumentEndpoint;
import se.pelrabex.mt.rest.impl.endpoint.EndpointFactory;
import se.pelrabex.mt.rest.impl.endpoint.ImageEndpoint;
import se.pelrabex.mt.rest.impl.endpoint.RepositoryEndpoint;
import se.pelrabex.mt.rest.impl.endpoint.http.HttpEndpointFactory;

public class HttpRestService implements RestService {

    /**
     * Built once in the constructor and shared by every context and endpoint this service hands
     * out.
     */
    private final EndpointFactory endpoints;

    public HttpRestService(String serverUrl, Supplier<String> bearerToken) {
        // The token is passed as a supplier rather than a string, so the factory receives the
        // supplier itself instead of one fixed token value.
        endpoints = HttpEndpointFactory.create(
                serverUrl, bearerToken);
    }

    @Override
    public RestContext createContext(
            long repositoryId,
            Collection<Long> models,
            Collection<RestContext.DataType> content,
            Collection<RestModel.ModelExpansions> modelExpansions,
            Collection<RestDocument.DocumentExpansions> documentExpansions,
            Collection<RestObject.ObjectExpansions> objectExpansions
    ) {
        // A null context id marks a new context, so `load` will ask the server to create the model
        // context before fetching data.
        return new RestContextImpl(
                null, repositoryId, models, content,
                modelExpansions, documentExpansions,
                objectExpansions, endpoints
        );
    }

    @Override
    public RestContext reuseContext(
            long contextId,
            long repositoryId,
            long modelId,
            Collection<RestContext.DataType> content,
            Collection<RestModel.ModelExpansions> modelExpansions,
            Collection<RestDocument.DocumentExpansions> documentExpansions,
            Collection<RestObject.ObjectExpansions> objectExpansions
    ) {
        // The single model id is wrapped in a one-element list because `RestContextImpl` throws
        // unless a reused context has exactly one model.
        return new RestContextImpl(
                contextId,
                repositoryId,
                List.of(modelId),
                content, modelExpansions,
                documentExpansions, objectExpansions,
                endpoints
        );
    }

    @Override
    public ImageEndpoint getImageEndpoint() {
        // Each call asks the factory again rather than caching the endpoint here; the same holds
        // for the two getters below.
        return endpoints.createImageEndpoint();
    }

    @Override
    public DocumentEndpoint getDocumentEndpoint() {
        return endpoints.createDocumentEndpoint();
    }

    @Override
    public RepositoryEndpoint getRepositoryEndpoint() {
        return endpoints.createRepositoryEndpoint();
    }
}
