/*
 * Sends JSON requests to one REST root and turns the replies into JsonData, JSONArray, raw bytes
 * or null. Each call builds the URL from a RestBuilder and opens a new HttpURLConnection with
 * bearer authorization and gzip accepted. It writes any body and then decodes the reply in
 * createResult, so no connection state is kept between calls. The connection from mtBackend()
 * differs only in its builder root and shares the Server. Failures come out wrapped in
 * RuntimeException, except that delete lets RestException through.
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
import java.util.function.Supplier;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import se.pelrabex.extensions.auth.Server;
import se.pelrabex.mt.rest.JsonData;
import se.pelrabex.mt.server.ServerVersion;

public class RestConnection {
    private static final Logger LOG = Logger.getLogger(RestConnection.class.getName());

    /**
     * Connecting may take up to 20 seconds and waiting for data up to 5 minutes; a timeout ends
     * the call with a wrapped exception.
     */
    private static final int CONNECTION_TIMEOUT = 20000; // ms
    private static final int READ_TIMEOUT = 300000; // ms

    private final RestBuilder builder;
    private final Server server;
    private final Supplier<ServerVersion> serverVersion;

    public RestConnection(Server server, Supplier<ServerVersion> serverVersion) {
        this(RestBuilder.mtServer(server), server, serverVersion);
    }

    private RestConnection(RestBuilder builder, Server server, Supplier<ServerVersion> serverVersion) {
        this.builder = builder;
        this.serverVersion = serverVersion;
        this.server = server;
    }

    /**
     * A new connection is built on each call; that creates only two objects and does no network
     * work.
     */
    public RestConnection mtBackend() {
        return new RestConnection(RestBuilder.mtBackend(server), server, serverVersion);
    }

    public RestBuilder getBuilder() {
        return builder;
    }

    /**
     * The supplier is evaluated on every call, so a version learned after construction is picked
     * up.
     */
    public ServerVersion getServerVersion() {
        return serverVersion.get();
    }

    /**
     * A 204 gives null. A non-success status or a reply that is not a JSON object ends in a
     * RuntimeException.
     */
    public JsonData get(RestBuilder request) {
        try {
            HttpURLConnection connection = openConnection(request.build(), "GET", false);
            return (JsonData) createResult(connection);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public JSONArray getArray(RestBuilder request) {
        try {
            HttpURLConnection connection = openConnection(request.build(), "GET", false);
            return (JSONArray) createResult(connection);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public byte[] getData(RestBuilder request) {
        try {
            HttpURLConnection connection = openConnection(request.build(), "GET",false);
            return (byte[]) createResult(connection);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public JsonData post(RestBuilder request, JsonData data) {
        try {
            // The body must be written before createResult, because asking for the response code
            // sends the request, after which no more output can be written.
            HttpURLConnection connection = openConnection(request.build(), "POST",true);
            if (data != null) {
                try (Writer writer = new BufferedWriter(
                        new OutputStreamWriter(connection.getOutputStream(), "UTF-8"))) {
                    data.writeJSONString(writer);
                    writer.flush();
                    writer.close();
                }
            }
            return (JsonData) createResult(connection);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }


    public JsonData put(RestBuilder request, JsonData data) {
        try {
            HttpURLConnection connection = openConnection(request.build(), "PUT",true);
            if (data != null) {
                try (Writer writer = new BufferedWriter(
                        new OutputStreamWriter(connection.getOutputStream(), "UTF-8"))) {
                    // The body is the text of data.toString(), encoded as UTF-8.
                    writer.write(data.toString());
                    writer.flush();
                }
            }
            return (JsonData) createResult(connection);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Sends a new, empty JsonData as the body.
     */
    public JsonData put(RestBuilder request) {
        return put(request, new JsonData());
    }

    /**
     * Only this method lets RestException out unchanged, so a caller can read its status code.
     */
    public JsonData delete(RestBuilder request) {
        try {
            HttpURLConnection connection = openConnection(request.build(), "DELETE",false);
            return (JsonData) createResult(connection);
        } catch (RestException ex) {
            // Callers inspect the HTTP status code
            throw ex;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    @SuppressWarnings("deprecation")
    private HttpURLConnection openConnection(URL url, String requestMethod, boolean doOutput) throws IOException {

        // Opening does not contact the server yet; the request goes out when the body stream or
        // the response is first asked for.
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        conn.setUseCaches(false);
        // setDefaultUseCaches changes the default for later URLConnections in the JVM, not just
        // this one.
        conn.setDefaultUseCaches(false);
        conn.setRequestMethod(requestMethod);
        // The token is fetched from Server for every request, so a new token is used without
        // rebuilding the connection.
        conn.setRequestProperty("Authorization", "Bearer " + server.getBearerToken());
        conn.setRequestProperty("Content-Type", "application/json");
        // Accepting gzip means the reply may come compressed; createResult checks Content-Encoding
        // and unwraps it.
        conn.setRequestProperty("Accept-Encoding", "gzip");
        conn.setReadTimeout(READ_TIMEOUT);
        conn.setConnectTimeout(CONNECTION_TIMEOUT);
        // Output is enabled only by POST and PUT, the methods here that write a body.
        conn.setDoOutput(doOutput);

        return conn;
    }

    /**
     * 200 or 201 with application/json gives JsonData for an object or a JSONArray for an array.
     * 200 or 201 with application/octet-stream gives raw bytes, and 204, or 200 or 201 without a
     * content type, gives null. Any other status, or any other content type, ends in a
     * RestException carrying the status code.
     */
    private Object createResult(HttpURLConnection connection) throws IOException, ParseException {
        // getResponseCode sends the request if it has not gone out yet and waits for the status
        // line.
        switch (connection.getResponseCode()) {
            case 200:
            case 201: {
                // try-with-resources closes the stream on every path, including the early null
                // return and parse errors.
                try (InputStream input = "gzip".equals(connection.getContentEncoding()) ?
                        new GZIPInputStream(connection.getInputStream()) : connection.getInputStream()) {
                // The media type is matched without parameters such as "; charset=UTF-8". A
                // response without a content type has no body and gives null, as 204 does.
                String contentType = connection.getContentType();
                if (contentType == null) {
                    return null;
                }
                // For example "application/json; charset=UTF-8" is matched as "application/json".
                switch (contentType.split(";")[0].trim()) {
                    case "application/json":
                        // The body is always decoded as UTF-8, whatever charset the header names.
                        Object result = new JSONParser().parse(new BufferedReader(new InputStreamReader(input, "UTF-8")));
                        if (result instanceof JSONObject) {
                            JSONObject objectResult = (JSONObject) result;
                            return objectResult == null ? null : new JsonData(objectResult);
                        } else if (result instanceof JSONArray) {
                            return (JSONArray) result;
                        } else {
                            // Reached when the top-level JSON value is a bare string, number or
                            // other scalar.
                            throw new RuntimeException("Unknown type received " + result.getClass());
                        }
                    case "application/octet-stream":
                        return input.readAllBytes();
                }
                }
                break;
            }
            case 204:
                return null;
        }

        // The response message is the reason phrase of the status line, e.g. 404 with "Not Found".
        throw new RestException(connection.getResponseCode(), connection.getResponseMessage());
    }
}
