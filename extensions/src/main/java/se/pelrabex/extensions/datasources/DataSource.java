package se.pelrabex.extensions.datasources;

/**
 * The data source of a repository, local or on a server: it runs the store's service calls.
 */
public interface DataSource {

    void open();

    /**
     * @return the service, run on the data source
     */
    <T> T getService(Class<T> serviceInterface);

    /**
     * @return a client of the data source's REST API of the given class
     */
    <T> T getRestService(Class<T> apiClass);
}
