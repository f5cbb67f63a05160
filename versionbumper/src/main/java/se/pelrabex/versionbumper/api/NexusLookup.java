/*
 * Downloads a pom or another artifact file from a Maven repository whose base URL comes from the
 * nexus.url system property. artifactUri builds the repository path from groupId, artifactId,
 * version and extension, and for a -SNAPSHOT version first reads the folder's maven-metadata.xml
 * to find the file's versioned name. Every request goes through get, which sends a GET with the
 * one shared client and turns an interrupt or any status other than 200 into an IOException.
 * Downloaded poms are wrapped in a PomFile with a logger that drops its messages.
 */
package se.pelrabex.versionbumper.api;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import se.pelrabex.versionbumper.api.file.PomFile;

/**
 * Fetches released artifacts from a Nexus Maven repository. The repository's base URL, for example
 * https://nexus.example.com/repository/maven-public, is read from the system property
 * {@value #URL_PROPERTY}. Snapshot versions are resolved through the repository's
 * maven-metadata.xml.
 */
public final class NexusLookup {

    /** The system property holding the repository's base URL. */
    public static final String URL_PROPERTY = "nexus.url";

    /**
     * One client is shared by all calls; redirects are followed, except from https to http, as
     * Redirect.NORMAL does.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    private NexusLookup() {
    }

    /**
     * Downloads the pom of an artifact.
     *
     * @return the pom, for reading only.
     * @throws UncheckedIOException if the pom cannot be downloaded.
     */
    public static PomFile getPomFromNexus(String groupId, String artifactId, String version) {
        try {
            byte[] pom = get(artifactUri(groupId, artifactId, version, "pom"), HttpResponse.BodyHandlers.ofByteArray());
            // No path is passed, because the pom exists only as the downloaded bytes.
            return new PomFile(null, pom, new SilentLogger());
        } catch (IOException ex) {
            // An IOException from the URL setup, the metadata read or the download is rethrown
            // unchecked.
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Downloads an artifact file, replacing the target file.
     *
     * @param extension the file extension of the artifact, for example "jar".
     */
    public static void downloadArtifactFromNexus(String groupId, String artifactId, String version, String extension,
            Path target) throws IOException {
        // The body goes to a temporary file first, so the target is replaced only after a complete
        // 200 download; after a failure the finally block removes the partial temp file, and after
        // a successful move deleteIfExists finds nothing.
        Path tmp = Files.createTempFile("nexus", "." + extension);
        try {
            get(artifactUri(groupId, artifactId, version, extension), HttpResponse.BodyHandlers.ofFile(tmp));
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(tmp);
        }
    }

    private static URI artifactUri(String groupId, String artifactId, String version, String extension)
            throws IOException {
        // Dots in the groupId become folders: groupId a.b, artifactId lib, version 1.0 and
        // extension pom give base/a/b/lib/1.0/lib-1.0.pom.
        String folder = baseUrl() + groupId.replace('.', '/') + "/" + artifactId + "/" + version + "/";
        String fileVersion = version;
        // Snapshot files are stored under a versioned name rather than the -SNAPSHOT one, so the
        // name in the file is read from the metadata.
        if (version.endsWith("-SNAPSHOT")) {
            fileVersion = snapshotVersion(folder, extension);
        }
        return URI.create(folder + artifactId + "-" + fileVersion + "." + extension);
    }

    /**
     * Reads the timestamped version of a snapshot's file with the extension.
     */
    private static String snapshotVersion(String folder, String extension) throws IOException {
        byte[] metadata = get(URI.create(folder + "maven-metadata.xml"), HttpResponse.BodyHandlers.ofByteArray());
        Element root;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Namespace awareness is needed for getLocalName in child to return element names;
            // without it every lookup would miss.
            dbf.setNamespaceAware(true);
            // A metadata document with a DOCTYPE fails to parse and surfaces as an IOException.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            root = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(metadata)).getDocumentElement();
        } catch (Exception ex) {
            throw new IOException("Failed to read " + folder + "maven-metadata.xml", ex);
        }
        // child passes null through, so a missing versioning or snapshotVersions element ends in
        // the no-snapshot IOException rather than a NullPointerException.
        Element versions = child(child(root, "versioning"), "snapshotVersions");
        for (Node n = versions == null ? null : versions.getFirstChild(); n != null; n = n.getNextSibling()) {
            // Only an entry without a classifier matches, so for extension jar a sources or
            // javadoc jar entry is passed over; the first match wins.
            if (n instanceof Element sv && extension.equals(text(sv, "extension")) && text(sv, "classifier") == null) {
                return text(sv, "value");
            }
        }
        throw new IOException("No " + extension + " snapshot in " + folder + "maven-metadata.xml");
    }

    /**
     * Returns the first direct child element with the local name, or null when there is none or
     * the parent is null.
     */
    private static Element child(Element parent, String name) {
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e && name.equals(e.getLocalName())) {
                return e;
            }
        }
        return null;
    }

    private static String text(Element parent, String name) {
        Element e = child(parent, name);
        return e == null ? null : e.getTextContent().trim();
    }

    private static String baseUrl() throws IOException {
        String url = System.getProperty(URL_PROPERTY);
        if (url == null || url.isBlank()) {
            throw new IOException("The Nexus repository URL is not set; pass -D" + URL_PROPERTY + "=<url>");
        }
        // Ensures exactly one slash between the base URL and the group path.
        return url.endsWith("/") ? url : url + "/";
    }

    private static <T> T get(URI uri, HttpResponse.BodyHandler<T> handler) throws IOException {
        HttpRequest request = HttpRequest.newBuilder(uri).GET().build();
        HttpResponse<T> response;
        try {
            // The body handler runs before the status is checked, so with ofFile an error body is
            // written to the temp file before the exception; downloadArtifactFromNexus then
            // deletes it.
            response = CLIENT.send(request, handler);
        } catch (InterruptedException ex) {
            // The interrupt flag is restored before the IOException is thrown, so callers can
            // still see it.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while downloading " + uri, ex);
        }
        if (response.statusCode() != 200) {
            throw new IOException("Failed to download " + uri + ": HTTP " + response.statusCode());
        }
        return response.body();
    }

    /**
     * Downloaded files are only read, so their edits are not logged.
     */
    private static class SilentLogger implements VersionUpdaterLogger {

        @Override
        public void info(String message) {
        }

        @Override
        public void debug(String message) {
        }
    }
}
