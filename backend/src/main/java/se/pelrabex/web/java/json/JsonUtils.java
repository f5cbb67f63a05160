package se.pelrabex.web.java.json;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

/**
 * Entry points for patching immutable JSON-P values into changed copies.
 */
public final class JsonUtils {

    private JsonUtils() {
    }

    public static JsonObjectPatchBuilder createObjectPatchBuilder(JsonObject object) {
        return new JsonObjectPatchBuilder(object);
    }

    public static JsonArrayPatchBuilder createArrayPatchBuilder(JsonArray array) {
        return new JsonArrayPatchBuilder(array);
    }
}
