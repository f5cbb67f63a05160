package se.pelrabex.common.resources;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import se.pelrabex.mt.tools.URLS;

/**
 * Opens "icon:" URLs, such as icon:t16/document_empty.png or icon:o16/color1=ffffff/tag.png, from
 * the images under /icons on the class path, for URL stream handlers that serve that scheme. The
 * path rules (theme collections, styles, rendered type icons) are those of {@link URLS}.
 */
public class IconURLConnectionFactory {

    /**
     * @param url an "icon:" URL
     * @param handler the handler that asks for the connection
     * @return a connection to the icon image
     * @throws IOException when no image exists for the URL or the URL is not an icon URL
     */
    public URLConnection createConnection(URL url, URLStreamHandler handler) throws IOException {
        if (!"icon".equalsIgnoreCase(url.getProtocol())) {
            throw new MalformedURLException("Not an icon URL: " + url);
        }
        return URLS.createURL(url.toExternalForm()).openConnection();
    }
}
