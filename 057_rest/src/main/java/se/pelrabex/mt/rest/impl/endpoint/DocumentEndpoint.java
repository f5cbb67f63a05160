package se.pelrabex.mt.rest.impl.endpoint;

/**
 * Declares document reads; the boxed revision, date and paging parameters let callers pass null.
 */
public interface DocumentEndpoint {
    JsonData getDocument(long documentId, String locale, String format, Long revision);

    JsonData getDocumentUsages(long documentId, Long revision);

    JsonData getDocuments(long repositoryId, String revision, Long parseDate, Integer skipCount, Integer maxItems);
}
