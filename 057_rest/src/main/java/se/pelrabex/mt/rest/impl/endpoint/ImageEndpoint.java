package se.pelrabex.mt.rest.impl.endpoint;

/**
 * Declares fetching a repository image by href, returned as JsonData rather than raw bytes.
 */
public interface ImageEndpoint {
    JsonData getImage(long repositoryId, String href);
}
