package se.pelrabex.mt.rest.impl.endpoint;

/**
 * Declares object reads; the boxed listing parameters may be passed as null.
 */
public interface ObjectEndpoint {
    JsonData getObject(long repositoryId, long objectId, String locale, Long revision);

    JsonData getObjects(long repositoryId, String revision, Long parseDate, Integer skipCount, Integer maxItems);
}
