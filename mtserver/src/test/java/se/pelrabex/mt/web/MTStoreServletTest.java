/*
 * Checks that handling a store call sets the system property base.url from the scheme, local name
 * and local port that the server reports for itself, not from the host in the URL the client used.
 * The request and response are JDK proxies that answer only the methods named, so the servlet runs
 * without a container.
 */
package se.pelrabex.mt.web;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The store servlet's calls.
 */
class MTStoreServletTest {

    @AfterEach
    void clearBaseUrl() {
        // Clears the property after each test, so a value set here does not reach other tests that
        // read it.
        System.clearProperty("base.url");
    }

    @Test
    void theBaseUrlIsTheServersOwnAddress() throws Exception {
        // Clears it first as well, so that a value left over from elsewhere cannot make the
        // assertion pass unless the servlet itself set it.
        System.clearProperty("base.url");
        // A client that reached the server through another name for it; the call itself is empty
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> switch (method.getName()) {
                    case "getContentType" -> "application/x-java-serialized-object";
                    // The URL names store.example, while getLocalName gives localhost, so the
                    // expected value shows which of the two the servlet uses.
                    case "getRequestURL" -> new StringBuffer("http://store.example:8080/MTServer-WEB/ws/MTStore");
                    case "getScheme" -> "http";
                    case "getLocalName" -> "localhost";
                    case "getLocalPort" -> 8080;
                    default -> null;
                });
        // Discards every byte, so whatever the servlet writes back is dropped.
        ServletOutputStream out = new ServletOutputStream() {
            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setWriteListener(WriteListener listener) {
            }

            @Override
            public void write(int b) {
            }
        };
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpServletResponse.class},
                (proxy, method, args) -> method.getName().equals("getOutputStream") ? out : null);

        new MTStoreServlet().processRequest(request, response);

        // Built from getScheme, getLocalName and getLocalPort: "http" + "://" + "localhost" + ":"
        // + 8080.
        assertEquals("http://localhost:8080", System.getProperty("base.url"));
    }
}
