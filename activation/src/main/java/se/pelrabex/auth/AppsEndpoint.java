package se.pelrabex.auth;

import jakarta.json.Json;
import jakarta.json.JsonException;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;
import jakarta.json.JsonWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;

/**
 * A JSON web service of the vendor account, the identity provider or the account service, at a
 * base URL. Calls carry the given token as an HTTP bearer.
 */
public class AppsEndpoint {

    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    private final String baseURL;

    /**
     * @param baseURL the URL the paths of the calls are relative to; a missing final slash is
     *        added
     */
    AppsEndpoint(String baseURL) {
        this.baseURL = baseURL.endsWith("/") ? baseURL : baseURL + "/";
    }

    /**
     * Fetches a JSON value.
     *
     * @param type what the answer must be, for example {@code JsonObject.class}
     * @param path relative to the base URL, for example "users/me"
     * @param bearer the token to send, or null to send none
     * @throws StatusException when the service answers with another status than 2xx
     * @throws IOException when the service cannot be reached or does not answer with a value of
     *         the type
     */
    public <T extends JsonValue> T get(Class<T> type, String path, String bearer) throws IOException {
        HttpURLConnection conn = open(path, bearer);
        conn.setRequestMethod("GET");
        return read(conn, type);
    }

    /**
     * Posts a JSON object and reads the answer, as {@link #get} does.
     */
    <T extends JsonValue> T post(Class<T> type, String path, String bearer, JsonObject body) throws IOException {
        HttpURLConnection conn = open(path, bearer);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream out = conn.getOutputStream(); JsonWriter writer = Json.createWriter(out)) {
            writer.writeObject(body);
        }
        return read(conn, type);
    }

    private HttpURLConnection open(String path, String bearer) throws IOException {
        // Paths may come with a leading slash, as the identity provider gives them.
        String relative = path.startsWith("/") ? path.substring(1) : path;
        HttpURLConnection conn = (HttpURLConnection) URI.create(baseURL + relative).toURL().openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        conn.setUseCaches(false);
        conn.setRequestProperty("Accept", "application/json");
        if (bearer != null) {
            conn.setRequestProperty("Authorization", "Bearer " + bearer);
        }
        return conn;
    }

    private <T extends JsonValue> T read(HttpURLConnection conn, Class<T> type) throws IOException {
        try {
            int status = conn.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new StatusException(status, conn.getURL() + " answered " + status + " " + conn.getResponseMessage());
            }
            JsonValue value;
            try (InputStream in = conn.getInputStream(); JsonReader reader = Json.createReader(in)) {
                value = reader.readValue();
            } catch (JsonException ex) {
                throw new IOException(conn.getURL() + " did not answer with JSON", ex);
            }
            if (!type.isInstance(value)) {
                throw new IOException(conn.getURL() + " answered with " + value.getValueType()
                        + " instead of " + type.getSimpleName());
            }
            return type.cast(value);
        } finally {
            conn.disconnect();
        }
    }

    /**
     * The service was reached but refused or failed the call.
     */
    static class StatusException extends IOException {

        private final int status;

        StatusException(int status, String message) {
            super(message);
            this.status = status;
        }

        /**
         * @return the HTTP status of the answer, for example 404
         */
        int getStatus() {
            return status;
        }
    }
}
