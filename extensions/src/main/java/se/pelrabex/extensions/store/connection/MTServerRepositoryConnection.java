package se.pelrabex.extensions.store.connection;

import se.pelrabex.extensions.datasources.RemoteDataSource;

/**
 * A connection to one repository on a server, through a server connection.
 */
public interface MTServerRepositoryConnection extends MTRepositoryConnection {

    MTServerConnection getServerConnection();

    @Override
    RemoteDataSource getDataSource();
}
