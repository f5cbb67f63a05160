package se.pelrabex.web.java.json;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonValue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Builds a changed copy of a JSON array.
 */
public final class JsonArrayPatchBuilder {

    private final List<JsonValue> values;

    JsonArrayPatchBuilder(JsonArray source) {
        this.values = new ArrayList<>(source);
    }

    /**
     * Replaces every object element by the object built from what the mapper returns for it.
     * Elements that are not objects stay as they are.
     */
    public JsonArrayPatchBuilder mapObjects(Function<JsonObject, JsonObjectBuilder> mapper) {
        for (int i = 0; i < values.size(); i++) {
            JsonValue value = values.get(i);
            if (value.getValueType() == JsonValue.ValueType.OBJECT) {
                values.set(i, mapper.apply(value.asJsonObject()).build());
            }
        }
        return this;
    }

    public JsonArray build() {
        JsonArrayBuilder builder = Json.createArrayBuilder();
        values.forEach(builder::add);
        return builder.build();
    }
}
