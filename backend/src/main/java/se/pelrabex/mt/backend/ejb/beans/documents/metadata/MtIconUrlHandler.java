/*
 * Serves "icon:" URLs by delegating connection creation to an icon connection factory.
 */
package se.pelrabex.mt.backend.ejb.beans.documents.metadata;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import se.pelrabex.common.resources.IconURLConnectionFactory;

/**
 * Opens "icon:" URLs, such as icon:t16/document_empty.png, from the icon resources.
 */
public class MtIconUrlHandler extends URLStreamHandler {

    /**
     * Each handler owns its own factory.
     */
    private final IconURLConnectionFactory iconURLConnectionFactory = new IconURLConnectionFactory();

    @Override
    protected URLConnection openConnection(URL u) throws IOException {
        // The handler passes itself along with the URL to the factory.
        return iconURLConnectionFactory.createConnection(u, this);
    }
}
