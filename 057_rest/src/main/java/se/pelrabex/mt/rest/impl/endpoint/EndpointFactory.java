package se.pelrabex.mt.rest.impl.endpoint;

/**
 * Supplies one instance of each of the eight endpoint interfaces, so code that needs several
 * endpoints depends only on this factory.
 */
public interface EndpointFactory {
    AttributeEndpoint createAttributeEndpoint();
    ContextEndpoint createContextEndpoint();
    DocumentEndpoint createDocumentEndpoint();
    LayerEndpoint createLayerEndpoint();
    ObjectEndpoint createObjectEndpoint();
    ModelEndpoint createModelEndpoint();
    RepositoryEndpoint createRepositoryEndpoint();
    ImageEndpoint createImageEndpoint();
}
