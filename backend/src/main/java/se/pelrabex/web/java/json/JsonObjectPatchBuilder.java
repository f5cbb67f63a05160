package se.pelrabex.web.java.json;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonValue;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Builds a changed copy of a JSON object. Members added here replace members of the same name, and
 * arrays patched through {@link #array(String)} replace the original arrays when the copy is built.
 */
public final class JsonObjectPatchBuilder {

    private final JsonObject source;
    private final Map<String, JsonValue> added = new LinkedHashMap<>();
    private final Map<String, JsonArrayPatchBuilder> arrays = new LinkedHashMap<>();

    JsonObjectPatchBuilder(JsonObject source) {
        this.source = source;
    }

    public JsonObjectPatchBuilder add(String name, JsonArrayBuilder value) {
        arrays.remove(name);
        added.put(name, value.build());
        return this;
    }

    /**
     * A patch builder for the array member of the given name, empty when the member is missing or
     * is not an array. Repeated calls for one name return the same builder.
     */
    public Optional<JsonArrayPatchBuilder> array(String name) {
        JsonArrayPatchBuilder existing = arrays.get(name);
        if (existing != null) {
            return Optional.of(existing);
        }
        JsonValue value = added.containsKey(name) ? added.get(name) : source.get(name);
        if (value == null || value.getValueType() != JsonValue.ValueType.ARRAY) {
            return Optional.empty();
        }
        JsonArrayPatchBuilder builder = new JsonArrayPatchBuilder(value.asJsonArray());
        arrays.put(name, builder);
        return Optional.of(builder);
    }

    public JsonObject build() {
        JsonObjectBuilder builder = Json.createObjectBuilder(source);
        added.forEach(builder::add);
        arrays.forEach((name, array) -> builder.add(name, array.build()));
        return builder.build();
    }
}
