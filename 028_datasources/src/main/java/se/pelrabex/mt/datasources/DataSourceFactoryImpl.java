/*
 * Creates local and remote data sources and reports a version number taken from the H2 update
 * driver's latest version. Local sources receive whatever store was injected through bindStore;
 * before binding or after unbinding, that store is null.
 */
package se.pelrabex.mt.datasources;

import java.io.File;

import org.osgi.service.component.ComponentContext;

import se.pelrabex.extensions.datasources.DataSourceFactory;
import se.pelrabex.extensions.datasources.LocalDataSource;
import se.pelrabex.extensions.datasources.RemoteDataSource;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.datasources.update.H2UpdateDriver;

public class DataSourceFactoryImpl implements DataSourceFactory {

	private ComponentContext context;
	private MTStore store;
	
	@Override
	public int getVersion() {
		return H2UpdateDriver.getLatestVersion();
	}
	
	@Override
	public LocalDataSource createLocalDataSource(File repositoryDirectory) {
		return new LocalDataSourceImpl(store, repositoryDirectory);
	}

	@Override
	public RemoteDataSource createRemoteDataSource(String host, int port, boolean ssl, String username, String password) {
		// Remote sources take only connection settings and do not use the store.
		return new RemoteDataSourceImpl(host, port, ssl, username, password);
	}
	
	protected void activate(ComponentContext ctx) {
		this.context = ctx;
	}
	
	protected void deactivate(ComponentContext ctx) {
	}
	
	protected void bindStore(MTStore store) {
		this.store = store;
	}
	
	protected void unbindStore(MTStore store) {
		// Clears the field whichever store instance is passed in.
		this.store = null;
	}
}
