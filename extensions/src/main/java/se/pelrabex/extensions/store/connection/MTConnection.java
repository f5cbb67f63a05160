package se.pelrabex.extensions.store.connection;

import se.pelrabex.extensions.datasources.DataSource;
import se.pelrabex.extensions.messaging.MessageService;

/**
 * An open connection of the store to a data source, either a server or a
 * local repository.
 */
public interface MTConnection {

    /**
     * @return the data source that runs the store's service calls
     */
    DataSource getDataSource();

    MessageService getMessageService();

    boolean isServerConnection();
}
