package se.pelrabex.extensions.store.connection;

import java.io.IOException;


import se.pelrabex.extensions.auth.Server;
import se.pelrabex.extensions.datasources.RemoteDataSource;

/**
 * A connection to a server, before any of its repositories is opened.
 */
public interface MTServerConnection extends MTConnection {

    Server getServer();

    @Override
    RemoteDataSource getDataSource();

    /**
     * Checks the server version, opens the message service and signs the user in.
     */
    void open() throws IOException, VersionException, DisabledUserException, MessageServiceException;

    boolean isOpen();

    void close();
}
