/*
 * Serves a fixed byte array as a PNG resource through the URLConnection API, with connect doing
 * nothing.
 */
package se.pelrabex.mt.drawable.icon;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class IconURLConnection extends URLConnection {

    private final byte[] imageData;

    public IconURLConnection(URL url, byte[] imageData) {
        super(url);
        this.imageData = imageData;
    }

    @Override
    public void connect() {
        //noop
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // Returns a new stream over the same array on each call, so the data can be read more than
        // once.
        return new ByteArrayInputStream(imageData);
    }

    @Override
    public String getContentType() {
        return "image/png";
    }

}
