package se.pelrabex.mt.ui;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import se.pelrabex.common.resources.IconURLConnectionFactory;

/**
 * What the tests of the screens share.
 */
public final class UITests {

    private UITests() {
    }

    /**
     * Opens the screens' "icon:" addresses with the project's icon factory, as the framework's URL
     * handlers service does in the client. Each test class runs in a JVM of its own.
     */
    public static void openIcons() {
        URL.setURLStreamHandlerFactory(protocol -> "icon".equals(protocol) ? new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                return new IconURLConnectionFactory().createConnection(url, this);
            }
        } : null);
    }
}
