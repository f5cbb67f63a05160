package se.pelrabex.extensions.datasources;

import java.io.File;

import se.pelrabex.extensions.auth.Server;

/**
 * Makes the data sources of repositories: local ones in a folder, remote ones on a server.
 */
public interface DataSourceFactory {

    /**
     * @return the database version that local data sources are updated to
     */
    int getVersion();

    /**
     * @param repositoryDirectory the folder of the repository
     */
    LocalDataSource createLocalDataSource(File repositoryDirectory);

    RemoteDataSource createRemoteDataSource(Server server);
}
