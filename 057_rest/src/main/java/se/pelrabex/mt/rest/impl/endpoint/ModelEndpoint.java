package se.pelrabex.mt.rest.impl.endpoint;

/**
 * Declares model reads; the boxed listing parameters may be passed as null.
 */
public interface ModelEndpoint {
    JsonData getModel(long repositoryId, long modelId, String locale, Long revision);

    JsonData getModels(long repositoryId, String revision, Long parseDate, Integer skipCount, Integer maxItems);
}
