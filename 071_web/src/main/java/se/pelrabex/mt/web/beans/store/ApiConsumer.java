/*
 * Sends JSON requests over HttpURLConnection and maps the replies for subclasses. post writes one
 * JSON object and parses a JSON object reply. Every GET helper goes through get, which opens the
 * connection and hands the body stream to an OutputMapper that reads it as a JSON structure or as
 * raw bytes. Both paths send a Bearer Authorization header only when a token is given, and both
 * log a warning and return null rather than throwing on a rejected status code.
 */
package se.pelrabex.mt.web.beans.store;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonStructure;
import jakarta.json.JsonWriter;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class ApiConsumer {

    @Inject
    Logger LOG;

    /**
     * Turns a response body stream into the caller's result; it may throw, and get passes the
     * exception on to its caller.
     */
    @FunctionalInterface
    private interface OutputMapper<T> {

        public T output(InputStream is) throws Exception;
    }

    JsonObject post(final String urlString, final String token, final JsonObject json) throws Exception {

        final HttpURLConnection conn = (HttpURLConnection) new URL(urlString).openConnection();
        conn.setUseCaches(false);
        conn.setDefaultUseCaches(false);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        if (token != null) {
            conn.setRequestProperty("Authorization", "Bearer " + token);
        }

        try (final JsonWriter writer = Json.createWriter(conn.getOutputStream())) {
            writer.writeObject(json);
        }

        // Only exactly 200 counts as success here, so a 201 or 204 reply falls through to the
        // warning and a null result.
        if (conn.getResponseCode() == 200) {
            try (JsonReader reader = Json.createReader(conn.getInputStream())) {
                return reader.readObject();
            }
        }

        LOG.log(Level.WARNING, "Call to " + urlString + " failed with response code = " + conn.getResponseCode());
        return null;
    }

    JsonObject getObject(final String urlString, final String token) throws Exception {
        // The cast throws ClassCastException if the body is a JSON array rather than an object.
        return (JsonObject) getJson(urlString, token);
    }

    JsonArray getArray(final String urlString, final String token) throws Exception {
        return (JsonArray) getJson(urlString, token);
    }

    List<JsonObject> getList(final String urlString, final String token) throws Exception {
        return getArray(urlString, token).getValuesAs(JsonObject.class);
    }

    JsonStructure getJson(final String urlString, final String token) throws Exception {
        return get(urlString, token, is -> {
            return Json.createReader(is).read();
        });
    }

    byte[] getBytes(final String urlString, final String token) throws Exception {
        return get(urlString, token, is -> {
            return is.readAllBytes();
        });
    }

    <T> T get(final String urlString, final String token, final OutputMapper<T> outputMapper) throws Exception {

        final HttpURLConnection conn = (HttpURLConnection) new URL(urlString).openConnection();
        conn.setUseCaches(false);
        conn.setDefaultUseCaches(false);
        conn.setRequestMethod("GET");
        if (token != null) {
            conn.setRequestProperty("Authorization", "Bearer " + token);
        }

        // Any 2xx status is accepted, and try-with-resources closes the stream once the mapper has
        // finished reading it.
        if (conn.getResponseCode() >= 200 && conn.getResponseCode() < 300) {
            try (InputStream stream = conn.getInputStream()) {
                return outputMapper.output(stream);
            }
        }

        LOG.log(Level.WARNING, "Call to " + urlString + " failed with response code = " + conn.getResponseCode());
        return null;
    }
}
