/*
 * Starts an HTTP server on loopback at a free port that answers every request with status 200, a
 * given body and an optional Content-Type. A RestConnection is then pointed at it through a
 * proxied Server whose getURL gives the server's address. One test checks that JSON sent with a
 * charset parameter is parsed, the other that a PUT answered with an empty body and no
 * Content-Type returns null.
 */
package se.pelrabex.mt.datasources.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import se.pelrabex.extensions.auth.Server;
import se.pelrabex.mt.rest.JsonData;

/**
 * Answers of a server on this machine, read by the connection.
 */
class RestConnectionTest {

    /**
     * Created by answering, which each test must call because the method that stops it uses it.
     */
    private HttpServer http;

    private RestConnection answering(String contentType, String body) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            // The request body is read to its end before the answer is sent.
            exchange.getRequestBody().readAllBytes();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            if (contentType != null) {
                exchange.getResponseHeaders().set("Content-Type", contentType);
            }
            // In HttpServer, a length of -1 means no body, while 0 would mean a chunked body; an
            // empty body therefore gets -1.
            exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        http.start();
        String url = "http://127.0.0.1:" + http.getAddress().getPort();
        Server server = (Server) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Server.class},
                (proxy, method, args) -> "getURL".equals(method.getName()) ? url : "token");
        return new RestConnection(server, () -> null);
    }

    @AfterEach
    void stop() {
        http.stop(0);
    }

    @Test
    void jsonWithACharsetIsRead() throws IOException {
        RestConnection rest = answering("application/json; charset=UTF-8", "{\"name\":\"Ann\"}");

        // Builds the path /models/1 on the server's address.
        JsonData data = rest.get(rest.getBuilder().path("models", 1));

        assertEquals("Ann", data.getString("name"));
    }

    @Test
    void aPutAnsweredWithoutContentTypeSucceeds() throws IOException {
        RestConnection rest = answering(null, "");

        // A PUT whose answer has no content type and no body returns null instead of throwing.
        assertNull(rest.put(rest.getBuilder().path("models", 1).path("workflow"), new JsonData()));
    }
}
