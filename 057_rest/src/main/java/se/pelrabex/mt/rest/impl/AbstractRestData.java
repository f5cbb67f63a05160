/*
 * Base for REST entities that read their fields from a JSON record and belong to one context. All
 * field reads go through synchronized helpers that reattach the record first. `detach` drops the
 * JSON record. The next read then installs a new, empty `JsonData`, so the values read before the
 * detach are not restored. The list helpers turn stored id lists into entities through
 * caller-supplied loaders and drop ids the loader cannot resolve. A per-entity custom data map
 * sits beside the JSON record; detach and attach leave it untouched.
 */
package se.pelrabex.mt.rest.impl;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import se.pelrabex.mt.rest.RestBasicDocument;
import se.pelrabex.mt.rest.RestData;
import se.pelrabex.mt.rest.RestDocumentID;
import se.pelrabex.mt.rest.impl.endpoint.JsonData;

public abstract class AbstractRestData implements RestData {

    private final RestContextImpl context;
    /**
     * A plain `HashMap` with no synchronization of its own, unlike the JSON accessors below. It is
     * kept apart from `data`, so detaching leaves it in place.
     */
    private final Map<String, Object> customData = new HashMap<>();
    private JsonData data;
    private boolean detached = false;

    public AbstractRestData(RestContextImpl context, JsonData data) {
        this.context = context;
        // A null record is replaced with an empty `JsonData`, so accessors never start from a null
        // `data`.
        this.data = Objects.requireNonNullElse(data, new JsonData());
    }

    @Override
    public Object getCustomData(String key) {
        return customData.get(key);
    }

    @Override
    public void setCustomData(String key, Object value) {
        customData.put(key, value);
    }

    /**
     * Only the first call has an effect. Repeated calls leave the state unchanged.
     */
    public synchronized void detach() {
        if (!detached) {
            data = null;
            detached = true;
        }
    }

    public synchronized void attach() {
        if (detached) {
            // A new empty record is installed. It is not a reload of the earlier values.
            data = new JsonData();
            detached = false;
        }
    }

    @Override
    public RestContextImpl context() {
        return context;
    }

    synchronized String stringValue(String key) {
        attach();
        return data.getString(key);
    }

    synchronized Long longValue(String key) {
        attach();
        return data.getLong(key);
    }

    synchronized Integer intValue(String key) {
        attach();
        return data.getInteger(key);
    }

    synchronized Boolean booleanValue(String key) {
        attach();
        return data.getBoolean(key);
    }

    synchronized Date dateValue(String key) {
        attach();
        return data.getDate(key);
    }

    synchronized JsonData objectValue(String key) {
        attach();
        return data.object(key);
    }

    synchronized List listValue(String key) {
        attach();
        return data.getList(key);
    }

    <T extends RestData> List<T> entityList(String key, Class<T> type, Function<Long, T> loader) {
        List<Long> ids;
        synchronized (this) {
            attach();
            ids = listValue(key);
        }

        return ids
                .stream()
                .map(loader)
                .filter(e -> e != null)
                .collect(Collectors.toList());
    }

    List<RestBasicDocument> documentList(String key, Function<RestDocumentID, RestBasicDocument> loader) {
        List<RestDocumentID> ids;
        synchronized (this) {
            attach();
            // Each list element must be a JSON object with `source` and `id` strings, which
            // together form the document id handed to the loader.
            ids = (List<RestDocumentID>) listValue(key)
                    .stream()
                    .map(d -> new RestDocumentIDImpl(((JsonData) d).getString("source"), ((JsonData) d).getString("id")))
                    .collect(Collectors.toList());
        }

        return ids
                .stream()
                .map(loader)
                .filter(e -> e != null)
                .collect(Collectors.toList());
    }
}
