package se.pelrabex.mt.backend.ejb.beans;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonStructure;
import jakarta.json.JsonWriter;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Provides generic functionality to call other APIs using the POST and GET HTTP methods.
 */
public abstract class ApiConsumer {

    protected final Logger logger = Logger.getLogger(ApiConsumer.class.getName());

    /**
     * Calls the {@code url} with the POST HTTP verb.
     * Sends the {@code audience} as a Bearer token or skips sending a token if 
     * {@code audience} is {@code null}. Sends the content of the {@code input} 
     * as the request json data.
     * @return The returned data if response code is 200. Null if response code is otherwise.
     * @throws Exception if response code is 200 but data can not be parsed as json.
     */
    protected JsonObject post(String url, String audience, JsonObject input) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) URI.create(url).toURL().openConnection();
        conn.setUseCaches(false);
        conn.setDefaultUseCaches(false);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        if (audience != null) {
            conn.setRequestProperty("Authorization", "Bearer " + audience);
        }
        // Closing the writer sends the body; it must finish before getResponseCode, which
        // completes the request.
        try (JsonWriter writer = Json.createWriter(conn.getOutputStream())) {
            writer.writeObject(input);
        }
        // Only exactly 200 counts as success here; 201 or 204 return null, unlike get, which
        // accepts any 2xx.
        if (conn.getResponseCode() == 200) {
            try (JsonReader reader = Json.createReader(conn.getInputStream())) {
                return reader.readObject();
            }
        }
        logger.log(Level.WARNING, "Call to " + url + " failed with response code = " + conn.getResponseCode());
        return null;
    }

    /**
     * Fetches data from the {@code url}.
     * Sends the {@code audience} as a Bearer token or skips sending a token if 
     * {@code audience} is {@code null}. 
     * @return Parsed json data of class JsonObject if response code is 2xx. Null if response code is otherwise.
     * @throws Exception if response code is 2xx but data can not be parsed as json.
     */
    protected JsonObject getObject(String url, String audience) throws Exception {
        return getObject(url, audience, true);
    }

    protected JsonObject getObject(String url, String audience, boolean log404) throws Exception {
        // Null from a failed call passes through, but a JSON array body makes this cast throw
        // ClassCastException.
        return (JsonObject) getJson(url, audience, log404);
    }

    protected JsonArray getArray(String url, String audience) throws Exception {
        return (JsonArray) getJson(url, audience);
    }

    protected List<JsonObject> getList(String url, String audience) throws Exception {
        return getArray(url, audience).getValuesAs(JsonObject.class);
    }

    protected JsonStructure getJson(String url, String audience) throws Exception {
        return getJson(url, audience, true);
    }

    protected JsonStructure getJson(String url, String audience, boolean log404) throws Exception {
        // The reader returns either a JsonObject or a JsonArray, depending on the body.
        return get(url, audience, (stream) -> Json.createReader(stream).read(), log404);
    }

    protected byte[] getBytes(String url, String audience) throws Exception {
        // The whole body is read into memory.
        return get(url, audience, (stream) -> stream.readAllBytes());
    }

    protected <T> T get(String url, String audience, OutputMapper<T> outputMapper) throws Exception {
        return get(url, audience, outputMapper, true);
    }

    protected <T> T get(String url, String audience, OutputMapper<T> outputMapper, boolean log404) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setUseCaches(false);
        conn.setDefaultUseCaches(false);
        conn.setRequestMethod("GET");
        if (audience != null) {
            conn.setRequestProperty("Authorization", "Bearer " + audience);
        }
        // Any status from 200 to 299 is passed to the mapper. Exceptions from the mapper propagate
        // to the caller.
        if (conn.getResponseCode() >= 200 && conn.getResponseCode() < 300) {
            try (InputStream stream = conn.getInputStream()) {
                return outputMapper.output(stream);
            }
        }
        // A 404 goes unlogged only when log404 is false; every other failure is logged. Null is
        // returned either way.
        if (log404 || !(conn.getResponseCode() == 404)) {
            logger.log(Level.WARNING, "Call to " + url + " failed with response code = " + conn.getResponseCode());
        }
        return null;
    }

    /**
     * The mapper reads the open response stream and may throw; this method does not catch the
     * exception.
     */
    @FunctionalInterface
    protected interface OutputMapper<T> {
        T output(InputStream input) throws Exception;
    }

}
