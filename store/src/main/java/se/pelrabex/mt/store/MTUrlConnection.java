package se.pelrabex.mt.store;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import se.pelrabex.extensions.store.MTImage;
import se.pelrabex.extensions.store.MTRepository;

/**
 * Reads "mt:" URLs from the store. "mt:image/UUID" is the data of the image with that UUID in
 * the current repository.
 */
public class MTUrlConnection extends URLConnection {

    private static final String IMAGE_PREFIX = "image/";

    private final MTStoreImpl store;
    private byte[] data;

    public MTUrlConnection(MTStoreImpl store, URL url) {
        super(url);
        this.store = store;
    }

    /**
     * Loads the data. A path of any other form, a missing repository or a missing image fail.
     */
    @Override
    public synchronized void connect() throws IOException {
        if (connected) {
            return;
        }
        String path = url.getPath();
        if (path == null || !path.startsWith(IMAGE_PREFIX)) {
            throw new FileNotFoundException("Unknown store resource: " + url);
        }
        String uuid = path.substring(IMAGE_PREFIX.length());
        MTRepository repository = store.getCurrentRepository();
        if (repository == null) {
            throw new IOException("No repository open for " + url);
        }
        MTImage image;
        try {
            image = repository.findImage(uuid);
        } catch (RuntimeException ex) {
            throw new IOException("Failed to load " + url, ex);
        }
        if (image == null || image.getImageDataAsBytes() == null) {
            throw new FileNotFoundException("No image " + uuid + " in the repository");
        }
        data = image.getImageDataAsBytes();
        connected = true;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        connect();
        return new ByteArrayInputStream(data);
    }

    /**
     * @return the type that the image data says, "image/png" when it says none
     */
    @Override
    public String getContentType() {
        try {
            connect();
            String type = guessContentTypeFromStream(new ByteArrayInputStream(data));
            return type != null ? type : "image/png";
        } catch (IOException ex) {
            return null;
        }
    }

    @Override
    public int getContentLength() {
        try {
            connect();
            return data.length;
        } catch (IOException ex) {
            return -1;
        }
    }
}
