/*
 * Serves URLs of the "tinymce" scheme from the tinymce.zip resource, both as a
 * URLStreamHandlerFactory and as an OSGi URL handler service. The handler returned for that
 * protocol delegates to openConnection. On connect, each connection scans the zip for the entry
 * matching the normalized URL path, then reads that entry from the same stream.
 */
package se.pelrabex.jseditor.impl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.osgi.service.url.AbstractURLStreamHandlerService;

/**
 * URL handler for the "tinymce" scheme. Resources are served from the
 * tinymce.zip bundled as a Java resource.
 */
public class TinyMCEURLScheme extends AbstractURLStreamHandlerService implements
        URLStreamHandlerFactory {

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        // Other protocols get null, which leaves them to other factories or the default handlers.
        if (!protocol.equals("tinymce")) {
            return null;
        }
        return new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                return TinyMCEURLScheme.this.openConnection(u);
            }
        };
    }

    /**
     * Each connection opens the zip anew and reads it from the start, so the cost of connect grows
     * with the entry's position in the archive.
     */
    public URLConnection openConnection(final URL u) throws IOException {
        URLConnection result = new URLConnection(u) {
            private ZipInputStream is = null;

            @Override
            public void connect() throws IOException {
                // If the resource is absent, zip is null, and the exception from openStream is
                // logged and rethrown by the catch below.
                URL zip = getClass().getResource("/tinyMCE/tinymce.zip");
                try {
                    is = new ZipInputStream(zip.openStream());
                    ZipEntry entry;
                    // Stops at the first entry whose name equals the normalized path; the stream
                    // is then positioned at that entry's data, so reading it yields only that
                    // file.
                    while (!this.connected && (entry = is.getNextEntry()) != null) {
                        String path = u.getPath();
                        // Leading slashes and then a "localhost" prefix are stripped before
                        // comparing with entry names, e.g. path "/skins/ui.css" becomes
                        // "skins/ui.css".
                        while (path.startsWith("/")) {
                            path = path.substring(1);
                        }
                        if (path.startsWith("localhost")) {
                            path = path.replaceFirst("localhost", "");
                        }
                        if (path.equals(entry.getName())) {
                            this.connected = true;
                        }
                    }

                    // When nothing matches, the stream is dropped and getInputStream returns an
                    // empty stream instead of failing, without scanning again.
                    if (!connected) {
                        is.close();
                        is = null;
                        connected = true;
                        Logger.getLogger(getClass().getName()).log(Level.SEVERE,
                                "Could not find the resource from url: {0}",
                                u.toExternalForm());
                    }
                } catch (Throwable t) {
                    // Any failure is logged with the URL and rethrown unchanged, so callers still
                    // see it.
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE,
                            "Unknown error when opening stream to url: " + u.toExternalForm(),
                            t);
                    throw t;
                }
            }

            @Override
            public InputStream getInputStream() throws IOException {
                // getInputStream connects first if needed; when nothing matches it returns an
                // empty stream.
                if (!connected) {
                    connect();
                }
                if (is == null) {
                    return new ByteArrayInputStream(new byte[0]);
                } else {
                    // The zip stream itself is returned, so closing it also ends the archive read.
                    return is;
                }
            }

        };
        return result;
    }

}
