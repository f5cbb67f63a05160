/*
 * Sends JSON HTTP requests to the server through HttpURLConnection. Each verb method builds the
 * URL from a RestBuilder, opens a connection with the shared headers and timeouts, and writes an
 * optional JSON body. It then passes the connection to createResult, which parses 200 and 201
 * bodies into JsonData, returns null on 204 and throws RestException for any other status. Any
 * exception raised inside a verb method, RestException included, leaves it wrapped in a
 * RuntimeException. The base builder and token supplier are shared by every endpoint using this
 * connection.
 */
package se.pelrabex.mt.rest.impl.endpoint.http;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;
import java.util.logging.Logger;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import se.pelrabex.mt.rest.impl.endpoint.JsonData;

class RestConnection {

    private static final Logger LOG = Logger.getLogger(RestConnection.class.getName());

    /**
     * Both timeouts are in milliseconds: 20 seconds to connect and five minutes to read.
     */
    private static final int CONNECTION_TIMEOUT = 20000;
    private static final int READ_TIMEOUT = 300000;

    private final RestBuilder builder;
    private final Supplier<String> bearerToken;

    public RestConnection(String serverUrl, Supplier<String> bearerToken) {
        this.builder = new RestBuilder(serverUrl);
        this.bearerToken = bearerToken;
    }

    /**
     * This returns the shared base builder itself, which is safe to hand out because derived
     * builders never change it.
     */
    public RestBuilder getBuilder() {
        return builder;
    }

    public JsonData get(RestBuilder request) {
        try {
            URL url = request.build();
            // GET sends no body, so output stays disabled.
            HttpURLConnection connection = openConnection(url, "GET", false);
            return createResult(connection, url, "GET");
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public JsonData post(RestBuilder request, JsonData data) {
        try {
            URL url = request.build();
            HttpURLConnection connection = openConnection(url, "POST", true);
            // With a null body the POST goes out with nothing written.
            if (data != null) {
                try (Writer writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), "UTF-8"))) {
                    // POST streams the JSON through writeJSONString, while put writes
                    // data.toString(). Both are encoded as UTF-8.
                    data.writeJSONString(writer);
                    writer.flush();
                }
            }
            return createResult(connection, url, "POST");
        }
        catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public JsonData put(RestBuilder request, JsonData data) {
        try {
            URL url = request.build();
            HttpURLConnection connection = openConnection(url, "PUT", true);
            if (data != null) {
                try (Writer writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), "UTF-8"))) {
                    writer.write(data.toString());
                    writer.flush();
                }
            }
            return createResult(connection, url, "PUT");
        }
        catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public JsonData put(RestBuilder request) {
        // Sends a new, empty JsonData as the body rather than no body.
        return put(request, new JsonData());
    }

    public JsonData delete(RestBuilder request) {
        try {
            HttpURLConnection connection = openConnection(request.build(), "DELETE", false);
            // build is called again for the URL used in errors; it gives the same string because
            // the builder does not change.
            return createResult(connection, request.build(), "DELETE");
        }
        catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    private HttpURLConnection openConnection(URL url, String requestMethod, boolean doOutput) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        // Caching is turned off for this connection and as the default for URLConnections created
        // later.
        conn.setUseCaches(false);
        conn.setDefaultUseCaches(false);
        conn.setRequestMethod(requestMethod);
        // The supplier is queried on every request, so a renewed token takes effect on the next
        // call.
        conn.setRequestProperty("Authorization", "Bearer " + bearerToken.get());
        // The JSON content type is set on every method, including GET and DELETE.
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setReadTimeout(READ_TIMEOUT);
        conn.setConnectTimeout(CONNECTION_TIMEOUT);
        // Only POST and PUT enable output, which they need in order to write a body.
        conn.setDoOutput(doOutput);

        return conn;
    }

    private JsonData createResult(HttpURLConnection connection, URL url, String method) throws IOException, ParseException {
        // Reading the status code sends the request if it has not been sent yet.
        switch(connection.getResponseCode()) {
            case HttpURLConnection.HTTP_OK:
            case HttpURLConnection.HTTP_CREATED:
                JSONObject result;
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                    // The body must parse to a JSON object. An array fails this cast, and the verb
                    // method wraps that failure in a RuntimeException.
                    result = (JSONObject) new JSONParser().parse(reader);
                }

                // A body that is the JSON literal null parses to null and is returned as null.
                return result == null ? null : new JsonData(result);
                
            // A 204 response has no body, so nothing is read.
            case HttpURLConnection.HTTP_NO_CONTENT: 
                return null;
                
            default:
                // The status and reason phrase are read again from the connection to build the
                // error message.
                throw new RestException(connection.getResponseCode(), connection.getResponseMessage(), url.toString(), method);
        }
    }
}
