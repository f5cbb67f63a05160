/*
 * Sends JSON requests over HttpURLConnection to the URL a RestBuilder produces, and parses the
 * JSON reply into JsonData. Each verb method opens a fresh connection via openConnection, writes a
 * body for POST and PUT when data is given, then hands the connection to createResult.
 * createResult maps 200 and 201 to parsed JsonData, 204 to null and any other status to
 * RestException. The verb methods catch every exception, RestException included, and rethrow it
 * wrapped in RuntimeException. The builder is made once from the same server and handed out
 * through getBuilder.
 */
package se.pelrabex.mt.datasources.rest;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import se.pelrabex.extensions.auth.Server;
import se.pelrabex.mt.rest.JsonData;

public class RestConnection {

    private static final Logger LOG = Logger.getLogger(RestConnection.class.getName());
    /**
     * Both timeouts are in milliseconds: 20 seconds to connect and 5 minutes to read, to allow
     * slow responses.
     */
    private static final int CONNECTION_TIMEOUT = 20_000;
    private static final int READ_TIMEOUT = 300_000;

    private final RestBuilder builder;
    private final Server server;

    public RestConnection(Server server) {
        this.builder = new RestBuilder(server);
        this.server = server;
    }

    public RestBuilder getBuilder() {
        return builder;
    }

    public JsonData get(RestBuilder request) {
        try {
            var connection = openConnection(request.build(), "GET", false);
            var result = createResult(connection);
            return result;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public JsonData post(RestBuilder request, JsonData data) {
        try {
            var connection = openConnection(request.build(), "POST", true);
            // With null data the POST is sent with no body, though the JSON content type header is
            // still set.
            if (data != null) {
                try (var writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), "UTF-8"))) {
                    data.writeJSONString(writer);
                    writer.flush();
                    writer.close();
                }
            }
            JsonData result = createResult(connection);
            return result;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public JsonData put(RestBuilder request, JsonData data) {
        try {
            var connection = openConnection(request.build(), "PUT", true);
            if (data != null) {
                try (var writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), "UTF-8"))) {
                    writer.write(data.toString());
                    writer.flush();
                    writer.close();
                }
            }
            JsonData result = createResult(connection);
            return result;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Passes a new empty JsonData, so this overload always writes a body, unlike put(request,
     * null), which writes none.
     */
    public JsonData put(RestBuilder request) {
        return put(request, new JsonData());
    }

    public JsonData delete(RestBuilder request) {
        try {
            var connection = openConnection(request.build(), "DELETE", false);
            var result = createResult(connection);
            return result;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    private HttpURLConnection openConnection(URL url, String requestMethod, boolean doOutput) throws IOException {
        var conn = (HttpURLConnection) url.openConnection();
        conn.setUseCaches(false);
        conn.setDefaultUseCaches(false);
        conn.setRequestMethod(requestMethod);
        // The token is read from server on every request, so a refreshed token takes effect on the
        // next call without rebuilding this object.
        conn.setRequestProperty("Authorization", "Bearer " + server.getBearerToken());
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Accept-Encoding", "gzip");
        conn.setReadTimeout(READ_TIMEOUT);
        conn.setConnectTimeout(CONNECTION_TIMEOUT);
        conn.setDoOutput(doOutput);
        return conn;
    }

    private JsonData createResult(HttpURLConnection connection) throws IOException, ParseException {
        switch (connection.getResponseCode()) {
            case HttpURLConnection.HTTP_OK:
            case HttpURLConnection.HTTP_CREATED:
                // Only an exact "gzip" Content-Encoding is decompressed; any other value, or none,
                // reads the raw stream.
                var input = "gzip".equals(connection.getContentEncoding())
                        ? new GZIPInputStream(connection.getInputStream())
                        : connection.getInputStream();
                try (var reader = new BufferedReader(new InputStreamReader(input, "UTF-8"))) {
                    // The reply must be a JSON object at top level. A literal null parses to null
                    // and yields a null result, while a top-level array fails the cast.
                    var result = (JSONObject)new JSONParser().parse(reader);
                    return result == null ? null : new JsonData(result);
                }
            case HttpURLConnection.HTTP_NO_CONTENT:
                return null;
            default:
                // For example, a 404 becomes RestException(404, message), which the calling verb
                // method then wraps in RuntimeException.
                throw new RestException(connection.getResponseCode(), connection.getResponseMessage());
        }
    }

}
