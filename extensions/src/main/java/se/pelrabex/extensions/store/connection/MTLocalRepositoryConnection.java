package se.pelrabex.extensions.store.connection;

import se.pelrabex.extensions.datasources.LocalDataSource;

/**
 * A connection to a repository kept in a local folder.
 */
public interface MTLocalRepositoryConnection extends MTRepositoryConnection {

    @Override
    LocalDataSource getDataSource();
}
