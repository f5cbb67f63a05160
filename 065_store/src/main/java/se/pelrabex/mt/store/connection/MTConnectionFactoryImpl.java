/*
 * Creates the three kinds of store connection (local repository, server, server repository) from
 * dependencies injected through the bind methods. Each connect call reads the current store and
 * data source factory and passes them into a new connection object. Repository connections on a
 * server reuse whatever server connection the store already holds rather than opening a fresh one.
 */
package se.pelrabex.mt.store.connection;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import se.pelrabex.extensions.auth.Server;
import se.pelrabex.extensions.auth.UserIdentity;
import se.pelrabex.extensions.datasources.DataSourceFactory;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.connection.MTConnectionFactory;
import se.pelrabex.extensions.store.connection.MTLocalRepositoryConnection;
import se.pelrabex.extensions.store.connection.MTServerConnection;
import se.pelrabex.extensions.store.connection.MTServerRepositoryConnection;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.store.MTStoreImpl;

public class MTConnectionFactoryImpl implements MTConnectionFactory {

	/**
	 * AtomicReference makes a value set by a bind call on one thread visible to connect calls on
	 * another; before binding, get() returns null and that null is passed on unchecked.
	 */
	private final AtomicReference<UserIdentity> user = new AtomicReference<UserIdentity>();

	private final AtomicReference<MTStore> store =
			new AtomicReference<MTStore>();

	private final AtomicReference<DataSourceFactory> dataSourceFactory = 
			new AtomicReference<DataSourceFactory>();

	protected void bindUser(UserIdentity user) {
		this.user.set(user);
	}

	protected void bindStore(MTStore store) {
		this.store.set(store);
	}

	protected void bindDataSourceFactory(
			DataSourceFactory dataSourceFactory) {
		this.dataSourceFactory.set(dataSourceFactory);
	}

	@Override
	public MTLocalRepositoryConnection connectToLocalRepository(Shell shell, File directory) {
		return new LocalRepositoryConnection(shell,
				getStore(), dataSourceFactory.get(), directory);
	}

	@Override
	public MTServerConnection connectToServer(Server server) {
		return new ServerDataSourceConnection(user.get(), getStore(),
				dataSourceFactory.get(), server);
	}

	@Override
	public MTServerRepositoryConnection connectToServerRepository(MTRepository repository) {

		// A server repository connection needs an existing server connection from the store, so
		// the store must already be remote and connected.
		if (getStore().isRemote() && getStore().isConnected()) {

			MTServerConnection mtServerConnection =
					getStore().getServerConnection();

			// A plain server connection is wrapped in a new repository connection.
			if (mtServerConnection instanceof ServerDataSourceConnection) {
				return new ServerRepositoryConnection(getStore(),
						dataSourceFactory.get(),
						(ServerDataSourceConnection) mtServerConnection,
						repository);
			} else if (mtServerConnection instanceof ServerRepositoryConnection) {
					
				ServerRepositoryConnection repositoryConnection =
						(ServerRepositoryConnection) mtServerConnection;
					
				// Avoid reconnect if connection to the same repository already
				// exists.
				if (repositoryConnection.getRepositoryID() == repository.getID()) {
					return repositoryConnection;
				} else {
					// A different repository reuses the server connection beneath the current
					// repository connection.
					return new ServerRepositoryConnection(getStore(),
							dataSourceFactory.get(), 
							repositoryConnection.getServerConnection(),
							repository);
				}
				
			} else {
				// Only the two connection classes above are handled; any other kind is rejected.
				throw new IllegalStateException("Unknown server connection. " + 
						mtServerConnection);
			}
		} else {
			throw new IllegalStateException("Not connected to server.");
		}
	}

	/**
	 * Every connect method goes through this cast, so a bound MTStore that is not an MTStoreImpl
	 * makes each of them throw ClassCastException.
	 */
	private MTStoreImpl getStore() {
		return (MTStoreImpl) store.get();
	}
}
