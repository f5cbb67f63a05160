package se.pelrabex.mt.rest.impl.endpoint;

/**
 * Declares reading a repository and its languages, each returned as JsonData.
 */
public interface RepositoryEndpoint {
    JsonData getLanguages(long repositoryId);

    JsonData getRepository(long repositoryId);
}
