package se.pelrabex.mt.rest;

public interface RestData {

    /**
     * @return associated context
     */
    RestContext context();

    /**
     * Stores custom data under a key.
     */
    void setCustomData(String key, Object value);

    /**
     * @return custom data
     */
    Object getCustomData(String key);

    /**
     * Does nothing by default; implementations can override it to react once the context has
     * loaded.
     */
    default void onContextLoaded() {

    }
}
