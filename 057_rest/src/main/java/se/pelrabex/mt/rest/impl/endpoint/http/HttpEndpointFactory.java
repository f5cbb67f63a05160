/*
 * Produces the HTTP-backed endpoints from one server URL and a bearer-token supplier. The private
 * constructor builds a single RestConnection. Each create method hands that same connection to a
 * new endpoint, so every endpoint from one factory shares the base URL and token source. Instances
 * are obtained only through the static create method.
 */
package se.pelrabex.mt.rest.impl.endpoint.http;

import java.util.function.Supplier;

import se.pelrabex.mt.rest.impl.endpoint.AttributeEndpoint;
import se.pelrabex.mt.rest.impl.endpoint.ContextEndpoint;
import se.pelrabex.mt.rest.impl.endpoint.DocumentEndpoint;
import se.pelrabex.mt.rest.impl.endpoint.EndpointFactory;
import se.pelrabex.mt.rest.impl.endpoint.ImageEndpoint;
import se.pelrabex.mt.rest.impl.endpoint.LayerEndpoint;
import se.pelrabex.mt.rest.impl.endpoint.ModelEndpoint;
import se.pelrabex.mt.rest.impl.endpoint.ObjectEndpoint;
import se.pelrabex.mt.rest.impl.endpoint.RepositoryEndpoint;

public class HttpEndpointFactory implements EndpointFactory {

    /**
     * There is one connection per factory, and it is shared by every endpoint this factory
     * returns.
     */
    private final RestConnection connection;

    /**
     * The supplier is only stored here. It is called when each request opens its connection, so a
     * token that changes over time is used on the next request.
     */
    public static EndpointFactory create(String serverUrl, Supplier<String> bearerToken) {
        return new HttpEndpointFactory(serverUrl, bearerToken);
    }

    private HttpEndpointFactory(String serverUrl, Supplier<String> bearerToken) {
        connection = new RestConnection(serverUrl, bearerToken);
    }

    @Override
    public AttributeEndpoint createAttributeEndpoint() {
        return new HttpAttributeEndpoint(connection);
    }

    @Override
    public ContextEndpoint createContextEndpoint() {
        return new HttpContextEndpoint(connection);
    }

    @Override
    public DocumentEndpoint createDocumentEndpoint() {
        return new HttpDocumentEndpoint(connection);
    }

    @Override
    public LayerEndpoint createLayerEndpoint() {
        return new HttpLayerEndpoint(connection);
    }

    @Override
    public ModelEndpoint createModelEndpoint() {
        return new HttpModelEndpoint(connection);
    }

    @Override
    public ObjectEndpoint createObjectEndpoint() {
        return new HttpObjectEndpoint(connection);
    }

    @Override
    public RepositoryEndpoint createRepositoryEndpoint() {
        return new HttpRespositoryEndpoint(connection);
    }

    @Override
    public ImageEndpoint createImageEndpoint() {
        // Each call returns a fresh endpoint object; only the connection behind it is shared.
        return new HttpImageEndpoint(connection);
    }

}
