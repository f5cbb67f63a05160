package se.pelrabex.extensions.configuration;

/**
 * Settings stored as values under keys.
 */
public interface Configuration {

    /**
     * @return the value under the key, or null
     */
    Object get(String key);

    void put(String key, Object value);
}
