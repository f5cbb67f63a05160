package se.pelrabex.mt.store.connection;

import java.io.IOException;

import se.pelrabex.extensions.datasources.DataSourceFactory;
import se.pelrabex.extensions.messaging.MessageService;
import se.pelrabex.extensions.store.connection.DisabledUserException;
import se.pelrabex.extensions.store.connection.MTConnection;
import se.pelrabex.extensions.store.connection.MessageServiceException;
import se.pelrabex.extensions.store.connection.VersionException;
import se.pelrabex.mt.store.MTStoreImpl;

/**
 * Base of the store's connections: the store it serves, the factory that makes its data source,
 * and whether it is open. Subclasses do their work in open and close and call these last.
 */
public abstract class DataSourceConnection implements MTConnection {

    private final MTStoreImpl store;
    private final DataSourceFactory factory;
    private volatile boolean open;

    /**
     * @param store the store that facilitates the connection
     * @param factory creates data sources for this connection
     */
    protected DataSourceConnection(MTStoreImpl store, DataSourceFactory factory) {
        this.store = store;
        this.factory = factory;
    }

    public MTStoreImpl getStore() {
        return store;
    }

    public DataSourceFactory getFactory() {
        return factory;
    }

    /**
     * Marks the connection open.
     */
    public void open() throws IOException, VersionException, DisabledUserException, MessageServiceException {
        open = true;
    }

    /**
     * Marks the connection closed.
     */
    public void close() {
        open = false;
    }

    public boolean isOpen() {
        return open;
    }

    /**
     * @return the message service of the connection; a local connection has none
     */
    @Override
    public MessageService getMessageService() {
        return null;
    }
}
