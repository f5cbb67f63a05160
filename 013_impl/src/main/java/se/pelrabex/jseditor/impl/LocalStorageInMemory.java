/*
 * Keeps string items in one synchronized static map, so every instance reads and writes the same
 * entries.
 */
package se.pelrabex.jseditor.impl;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class LocalStorageInMemory {

    private static final Map<String, String> localstorage
            = Collections.synchronizedMap(new HashMap<>());

    public String getItem(String item) {
        return localstorage.get(item);
    }

    /**
     * Returns the previous value for the key, or null if there was none.
     */
    public String setItem(String key, String value) {
        return localstorage.put(key, value);
    }

}
