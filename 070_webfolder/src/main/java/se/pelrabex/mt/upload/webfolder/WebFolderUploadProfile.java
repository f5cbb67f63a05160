/*
 * Publishes a local folder to a web folder by zipping its files into a temporary archive, deleting
 * remote files that the caller's filter selects, then posting the archive with a request that asks
 * the server to unzip it. The public upload drives this order: zipContent, then getExistingFiles
 * with deleteFile for each accepted name, then the private upload, reporting progress at 10, 20, a
 * scaled 20–90 band and 100. Every HTTP call builds its address from getBaseUrl and sends a bearer
 * ticket fetched fresh from the WebFolder. The path given to setBrowsablePath is kept in this
 * object and appended by getURL to the published root.
 */
package se.pelrabex.mt.upload.webfolder;

import jakarta.json.Json;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.BiFunction;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.output.CountingOutputStream;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

import se.pelrabex.extensions.auth.WebFolder;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.extensions.uploadservice.UploadException;
import se.pelrabex.extensions.uploadservice.UploadProfile;
import se.pelrabex.extensions.uploadservice.UploadService;
import se.pelrabex.mt.tools.URLS;

/**
 * Profile for uploading content to a web server published by 2c8 Apps.
 */
public class WebFolderUploadProfile implements UploadProfile {
    
    /**
     * Loaded once at class load with the JVM default locale, so later locale changes made through
     * Babel do not affect the error texts read from it.
     */
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("resources.WebFolderUpload");
    /**
     * Starts empty, so getURL returns the published root until setBrowsablePath is called; it is
     * appended as given after the root's trailing slash.
     */
    private String relativePath = "";
    private WebFolder webFolder;

    public WebFolderUploadProfile(WebFolder webFolder) {
        this.webFolder = webFolder;
    }
    
    @Override
    public String getID() {
        return webFolder.getID();
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public boolean isBrowsable() {
        return false;
    }

    @Override
    public boolean isWebbable() {
        return true;
    }

    @Override
    public String getTitle() {
        return webFolder.getName();
    }

    @Override
    public String getDescription() {
        return webFolder.getDescription();
    }

    @Override
    public URL getURL() {
        return URLS.createURL(getRootWebUrl()+relativePath);
    }

    @Override
    public URL getBrowsableURL() throws MalformedURLException {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public void setBrowsablePath(String relativePath) {
        this.relativePath = relativePath;
    }

    @Override
    public boolean isNotifySubscribers() {
        return webFolder.isNotifySubscribers();
    }

    /**
     * A null server id becomes an empty Optional, which WebFolderUploadService treats as a folder
     * not tied to any server.
     */
    @Override
    public Optional<String> getSourceServerId() {
        return Optional.ofNullable(webFolder.getSourceServer());
    }

    @Override    public Optional<String> getSourceRepositoryId() {
        return Optional.ofNullable(webFolder.getSourceRepository());
    }

    
    /**
     * removeFilter gets the source root and each remote name, and a true result deletes that name.
     * The archive is built before the try because zipContent removes its own file on failure.
     */
    @Override
    public void upload(File source, BiFunction<Path, String, Boolean> removeFilter, ProgressCallback progress) throws UploadException, IOException {
        Path zipped = zipContent(source.toPath());
        try {
        progress.stepProgress(10);
        
        // Delete existing content first
        getExistingFiles()
            .stream()
            .filter(file -> removeFilter.apply(source.toPath(), file))
            .forEach(file -> deleteFile(file));
        progress.stepProgress(20);
        
        // Maps the inner 0–100 upload progress onto 20–90: an inner 50 gives 20 + 0.5 × 70 = 55.
        float progressStart = 20;
        float progressEnd = 90;
        
        upload(zipped, new ProgressCallback() {
            @Override
            public void stepProgress(int percent) {
                float stepProgress = (float)percent / 100f;
                progress.stepProgress((int)(progressStart+(stepProgress*(progressEnd-progressStart))));
            }

            @Override
            public void exception(Exception ex) {
                progress.exception(ex);
            }
        });
        
        Files.delete(zipped);
        progress.stepProgress(100);
        } finally {
            // Also runs when listing, deleting or posting throws, so the temporary archive is
            // removed on those paths too.
            Files.deleteIfExists(zipped);
        }
    }
    
    @Override
    public Class<? extends UploadService> getUploadService() {
        return WebFolderUploadService.class;
    }

    @Override
    public void save() throws IOException {
    }

    @Override
    public void remove() throws IOException {
    }
    
    @Override
    public String toString() {
        return String.format("<b>%s</b> <br><i>(%s)</i>", getTitle(), getURL().toExternalForm());
    }
    
    private String getBaseUrl() {
        URL assetUrl = webFolder.getURL();
        String protocol = assetUrl.getProtocol();
        String host = assetUrl.getHost();
        int port = assetUrl.getPort();
        
        String url = assetUrl.getProtocol()+"://"+assetUrl.getHost();
        if ("http".equals(protocol) && port > 0 && port != 80) {
            // Append port if not the default port for the protocol
            url += ":"+port;
        }
        if ("https".equals(protocol) && port > 0 && port != 443) {
            // Append port if not the default port for the protocol
            url += ":"+port;
        }

        return url;
    }
    
    private String getUploadUrl() {
        return getBaseUrl()+"/publish/api/v1/content";
    }
    
    private String getRootWebUrl() {
        String url = getBaseUrl()+"/published"+webFolder.getURL().getPath();
        if (!url.endsWith("/")) {
            url += "/";
        }
        return url;
    }
    
    /**
     * Entries are named relative to sourcePath, and only regular files become entries, so empty
     * directories are not carried over. If walking or copying fails, the temporary file is deleted
     * and the IOException is rethrown.
     */
    private Path zipContent(Path sourcePath) throws IOException {
        Path zipPath = Files.createTempFile("webfolder-upload", ".zip");
        try (ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(zipPath), StandardCharsets.UTF_8)) {
            // Symbolic links are followed and depth is unlimited, so linked content is zipped as
            // ordinary files.
            Files.walkFileTree(sourcePath, EnumSet.of(FileVisitOption.FOLLOW_LINKS), Integer.MAX_VALUE, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    // Zip entry names need forward slashes: on Windows, sub\a.txt becomes
                    // sub/a.txt.
                    String name = sourcePath.relativize(file).toString().replace(File.separator, "/");
                    zos.putNextEntry(new ZipEntry(name));
                    Files.copy(file, zos);                    
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException ex) {
            Files.deleteIfExists(zipPath);
            throw ex;
        }
             
        return zipPath;
    }
    
    /**
     * Expects a JSON object whose "files" array holds strings; the maxLevels=1 query is sent as
     * is. A non-200 status or an I/O error is rethrown as a RuntimeException, which aborts the
     * whole upload.
     */
    private List<String> getExistingFiles() {
        String ticket = webFolder.ticket().get();
        
        try (CloseableHttpClient client = HttpClientBuilder.create().build();) {
            HttpGet request = new HttpGet(getUploadUrl()+"?maxLevels=1");
            request.addHeader("Authorization", "Bearer "+ticket);
            CloseableHttpResponse response = client.execute(request);
            int status = response.getStatusLine().getStatusCode();
            if (status != HttpStatus.SC_OK) {
                throw new RuntimeException("Failed to fetch existing files: "+status);
            }
            // Transform JSON document to string list
            JsonReader jsonReader = Json.createReader(new StringReader(EntityUtils.toString(response.getEntity())));
            return jsonReader.readObject()
                    .getJsonArray("files")
                    .stream()
                        .map(val -> ((JsonString)val).getString())
                        .collect(Collectors.toList());
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }
    
    private void deleteFile(String fileName) {
        String ticket = webFolder.ticket().get();
        
        try (CloseableHttpClient client = HttpClientBuilder.create().build();) {
            // The name is appended percent-encoded, with slashes kept.
            HttpDelete request = new HttpDelete(getUploadUrl()+"/"+URLEncoder.encode(fileName, StandardCharsets.UTF_8.name()).replace("+", "%20").replace("%2F", "/"));
            request.addHeader("Authorization", "Bearer "+ticket);
            CloseableHttpResponse response = client.execute(request);
            int status = response.getStatusLine().getStatusCode();
            if (status != HttpStatus.SC_OK) {
                throw new RuntimeException("Failed to delete existing file: "+status);
            }
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }        
    }
    
    /**
     * Sends a multipart POST with the archive as "file" and its temporary name as "fileName", with
     * unzip=true in the query. A 5xx or 413 status is reported through progress.exception with a
     * localized message and does not throw. Any other non-200 status throws a RuntimeException.
     */
    private void upload(Path zipped, ProgressCallback progress) {
        String ticket = webFolder.ticket().get();
   
        try (CloseableHttpClient client = HttpClientBuilder.create().build();) {
            // Held as a double so the division below is fractional rather than integer.
            double fileSize = Files.size(zipped);
            // A one-element array lets the listener lambda update a counter captured from this
            // scope.
            final long[] bytesWritten = new long[]{0};
            
            HttpPost request = new HttpPost(getUploadUrl()+"?unzip=true");
            request.addHeader("Authorization", "Bearer "+ticket);
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            builder.addPart("file", new TrackingFileBody(zipped.toFile(), (n) -> {
                bytesWritten[0] += n;
                // The listener receives per-write byte counts, so the running total is divided by
                // the size: 2,500 of 10,000 bytes gives 25.
                int uploadProgress = (int)((((double)bytesWritten[0] / fileSize)) * 100);
                progress.stepProgress(uploadProgress);
                System.out.println(uploadProgress);
            }));
            builder.addPart("fileName", new StringBody(zipped.getFileName().toString()));
            HttpEntity multipart = builder.build();

            request.setEntity(multipart);
            CloseableHttpResponse response = client.execute(request);
            int status = response.getStatusLine().getStatusCode();
            if (status >= 500 && status <= 599) {
                progress.exception(new UploadException(BUNDLE.getString("serverError")));
            } else if (status == HttpStatus.SC_REQUEST_TOO_LONG) {
                progress.exception(new UploadException(BUNDLE.getString("fileTooLargeError")));
            } else if (status != HttpStatus.SC_OK) {
                throw new RuntimeException("Failed to upload file: "+status);
            }
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }        
    }
    
    /**
     * Interface for tracking stream progress.
     */
    @FunctionalInterface
    private interface StreamListener {
        /**
         * count is the number of bytes about to be written in a single write call, not a running
         * total.
         */
        void counterChanged(int count);
    }
    
    /**
     * FileBody for multi part form file upload that tracks progress.
     */
    private class TrackingFileBody extends FileBody {
        
        private StreamListener listener;

        public TrackingFileBody(File file, StreamListener listener) {
            super(file);
            this.listener = listener;
        }

        /**
         * Wraps the request stream so that every non-empty write reports its byte count before it
         * happens. Calling super.beforeWrite keeps the counting stream's own total updated.
         */
        @Override
        public void writeTo(OutputStream out) throws IOException {
            CountingOutputStream output = new CountingOutputStream(out) {
                @Override
                protected void beforeWrite(int n) {
                    if (listener != null && n != 0) {
                        listener.counterChanged(n);
                    }                    
                    super.beforeWrite(n);
                }
            };
            super.writeTo(output);
        }
        
    }
    
}
