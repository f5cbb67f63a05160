package se.pelrabex.extensions.datasources;

/**
 * The data source of a repository on a server. The store reaches the server through the service
 * proxies it hands out.
 */
public interface RemoteDataSource extends DataSource {

    void open();

    void close();

    /**
     * @return the database version of the server, or null when it is not known
     */
    Integer getVersion();

    /**
     * @return a proxy calling the service on the server
     */
    <T> T getService(Class<T> serviceInterface);

    /**
     * @return a client of the server's REST API of the given class
     */
    <T> T getRestService(Class<T> apiClass);
}
