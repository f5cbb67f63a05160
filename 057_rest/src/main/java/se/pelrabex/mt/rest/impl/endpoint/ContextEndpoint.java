package se.pelrabex.mt.rest.impl.endpoint;

import java.util.Set;

/**
 * Declares how model contexts are read, listed, created from object ids and deleted, with deletion
 * reporting a boolean.
 */
public interface ContextEndpoint {
    JsonData getModelContext(long modelId);

    JsonData getModelContexts();

    JsonData createModelContext(long modelId, Set<Long> objectIds);

    boolean deleteModelContext(long modelContextId);
}
