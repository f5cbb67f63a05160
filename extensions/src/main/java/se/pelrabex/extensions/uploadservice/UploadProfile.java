package se.pelrabex.extensions.uploadservice;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.util.Optional;
import java.util.function.BiFunction;

import se.pelrabex.extensions.ui.ProgressCallback;

/**
 * A place that publications are uploaded to, such as a folder, an FTP server or a web folder of
 * the repository server.
 */
public interface UploadProfile {

    String getID();

    String getTitle();

    String getDescription();

    Class<? extends UploadService> getUploadService();

    boolean isEditable();

    /**
     * @return true if the uploaded content can be viewed in a web browser
     */
    boolean isWebbable();

    /**
     * @return true if {@link #getBrowsableURL()} gives a page to open
     */
    boolean isBrowsable();

    /**
     * @return true if the profile has not been saved yet
     */
    default boolean isNew() {
        return false;
    }

    void save() throws IOException;

    void remove() throws IOException;

    URL getURL();

    URL getBrowsableURL() throws MalformedURLException;

    /**
     * Sets the page, relative to the upload location, that {@link #getBrowsableURL()} points at.
     */
    default void setBrowsablePath(String relativePath) {
    }

    default void setPublishLocation(URL location) {
    }

    /**
     * @return true if the content is uploaded packed in one zip file
     */
    default boolean isZipped() {
        return false;
    }

    /**
     * @return true if only the zip file is kept, so there is no page to browse
     */
    default boolean isZipOnly() {
        return false;
    }

    default boolean isNotifySubscribers() {
        return false;
    }

    /**
     * @return the ID of the server the profile belongs to, or empty if it belongs to none
     */
    default Optional<String> getSourceServerId() {
        return Optional.empty();
    }

    /**
     * @return the UUID of the repository the profile belongs to, or empty if it belongs to none
     */
    default Optional<String> getSourceRepositoryId() {
        return Optional.empty();
    }

    /**
     * @return true if the upload location can be reached
     */
    default boolean testConnection() {
        return true;
    }

    /**
     * Uploads the content of the source directory.
     *
     * @param removeExistingFilter decides, by path and name, which files already at the target
     *        are removed first
     */
    void upload(File source, BiFunction<Path, String, Boolean> removeExistingFilter, ProgressCallback progress)
            throws UploadException, IOException;

    /**
     * Called after a publication has been uploaded in full.
     */
    default void finalizeUpload() {
    }
}
