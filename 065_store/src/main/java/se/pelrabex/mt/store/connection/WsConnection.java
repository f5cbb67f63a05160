/*
 * Opens a client web socket to the given URI with the Tyrus client and wires its open, message,
 * error and close events into a WsMessageService. Before connecting, it uses the first HTTP proxy
 * that the default ProxySelector picks for the URI, and adds Basic proxy credentials from the
 * http.proxyUser and http.proxyPassword system properties when both are set. Each handshake
 * request carries a bearer token taken from the supplier at the time of the request.
 */
package se.pelrabex.mt.store.connection;

import jakarta.websocket.ClientEndpointConfig;
import jakarta.websocket.CloseReason;
import jakarta.websocket.DeploymentException;
import jakarta.websocket.Endpoint;
import jakarta.websocket.EndpointConfig;
import jakarta.websocket.Session;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.glassfish.tyrus.client.ClientManager;

public class WsConnection {

public static Session connect(URI wsUri, final WsMessageService service, final Supplier<String> bearerToken) throws DeploymentException, IOException {
    ClientManager client = ClientManager.createClient();
    
    // Route the web socket through the system's HTTP proxy, if any.
    String proxyUri = getProxyUri(wsUri);
    if (proxyUri != null) {
        Logger.getLogger(WsConnection.class.getName()).log(Level.INFO, "Using proxy settings for web socket: {0}", proxyUri);
        client.getProperties().put("org.glassfish.tyrus.client.proxy", proxyUri);
    }
    
    // Basic credentials for the proxy, sent as a header of the request to the proxy.
    String proxyAuthHeader = proxyUri == null ? null : getProxyAuthHeader();
    if (proxyAuthHeader != null)
        client.getProperties().put("org.glassfish.tyrus.client.proxy.headers", Collections.singletonMap("Proxy-Authorization", proxyAuthHeader));
    
    // The token supplier is called in beforeRequest, so each handshake request carries the token
    // that is current at that moment.
    ClientEndpointConfig.Configurator configurator = new ClientEndpointConfig.Configurator() {
        public void beforeRequest(Map<String, List<String>> headers) {
            headers.put("Authorization", Collections.singletonList("Bearer " + bearerToken.get()));
        }
    };
    ClientEndpointConfig config = ClientEndpointConfig.Builder.create().configurator(configurator).build();
    return client.connectToServer(new Endpoint() {
        public void onOpen(Session session, EndpointConfig config) {
            try {
                // The string message handler is added only after service.onOpen returns. A failure
                // in onOpen is rethrown unchecked and skips adding the handler.
                service.onOpen(session);
                session.addMessageHandler(String.class, service::onMessage);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
        public void onError(Session session, Throwable thr) {
            service.onError(session, thr);
        }
        public void onClose(Session session, CloseReason closeReason) {
            service.onClose(session, closeReason);
        }
    }, config, wsUri);
}

private static String getProxyUri(URI wsUri) {
    try {
        ProxySelector selector = ProxySelector.getDefault();
        List<Proxy> proxies = selector.select(wsUri);
        for (Proxy proxy: proxies) {
            if (proxy.type() == Proxy.Type.HTTP && (proxy.address() instanceof InetSocketAddress))  {
                InetSocketAddress addr = (InetSocketAddress)proxy.address();
                // getHostString uses the host name or address as given, without a reverse lookup.
                return "http://" + addr.getHostString() + ":" + addr.getPort();
            }
        }
        return null;
    } catch (Exception ex) {
        Logger.getLogger(WsConnection.class.getName()).log(Level.SEVERE, "Failed to find proxy settings for web socket");
        return null;
    }
}

private static String getProxyAuthHeader() {
    String proxyUser = System.getProperty("http.proxyUser", null);
    String proxyPasswd = System.getProperty("http.proxyPassword", null);
    // Both properties must be set; if either one is missing, no credentials are sent.
    if (proxyUser == null || proxyPasswd == null) {
        Logger.getLogger(WsConnection.class.getName()).log(Level.INFO, "Web socket proxy is not using username and password.");
        return null;
    }
    Logger.getLogger(WsConnection.class.getName()).log(Level.INFO, "Found username and password for web socket proxy.");
    String auth = proxyUser + ":" + proxyPasswd;
    // Encodes user:password as UTF-8 and then Base64; for example, user a and password b give
    // "a:b", then "YTpi", and the header value "Basic YTpi".
    String encodedAuth = Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8));
    return "Basic " + encodedAuth;
}
}
