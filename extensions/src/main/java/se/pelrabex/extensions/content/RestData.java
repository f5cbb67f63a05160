package se.pelrabex.extensions.content;

/**
 * Content of a RestContext. Plug-ins can keep data of their own with it.
 */
public interface RestData {

    RestContext context();

    void setCustomData(String key, Object value);

    /**
     * @return the data stored under the key, or null
     */
    Object getCustomData(String key);

    /**
     * Called once the context has loaded all its content.
     */
    default void onContextLoaded() {
    }
}
