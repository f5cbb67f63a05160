/*
 * Opens three kinds of connection: to a local repository folder (given a shell), to a server, or
 * to a repository on a server.
 */
package se.pelrabex.extensions.store.connection;

import java.io.File;

import se.pelrabex.extensions.auth.Server;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.ui.Shell;

/**
 * Opens connections to servers and repositories.
 */
public interface MTConnectionFactory {

    MTLocalRepositoryConnection connectToLocalRepository(Shell shell, File directory);

    MTServerConnection connectToServer(Server server);

    MTServerRepositoryConnection connectToServerRepository(MTRepository repository);
}
