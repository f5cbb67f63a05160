/*
 * Describes one application release as nested value objects. It holds product and version metadata
 * with per-locale release notes and icons, and run settings: VM options, arguments, a JRE archive
 * reached through URIs, and a proxy flag. It also holds the resource files and the file and
 * content hash algorithms. All state is set in constructors and read through getters, with nothing
 * recomputed or validated. Each class defines equals and hashCode over its own fields, so whole
 * manifests compare by value, including nested objects and list order.
 */
package se.pelrabex.launcher.common.manifest;

import java.net.URI;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import se.pelrabex.launcher.common.hash.ContentHash;
import se.pelrabex.launcher.common.hash.ContentHashAlgorithm;
import se.pelrabex.launcher.common.hash.FileHash;
import se.pelrabex.launcher.common.hash.FileHashAlgorithm;

/**
 * Application manifest.
 */
public class AppManifest {

    private final Release release;
    private final Run run;
    private final List<Resource> resources;
    /**
     * Both algorithms are stored as given; the constructor does not compare them with the
     * algorithms inside the resources' FileHash or ContentHash values.
     */
    private final FileHashAlgorithm fileHashAlgorithm;
    private final ContentHashAlgorithm contentHashAlgorithm;

    /**
     * Constructor.
     *
     * @param release release
     * @param run run
     * @param resources resource list
     * @param fileHashAlgorithm file hash algorithm
     * @param contentHashAlgorithm content hash algorithm
     */
    public AppManifest(Release release, Run run, List<Resource> resources, FileHashAlgorithm fileHashAlgorithm, ContentHashAlgorithm contentHashAlgorithm) {
        this.release = release;
        this.run = run;
        // Copies the list before wrapping it, so later changes to the caller's list do not show
        // and getResources returns a read-only view; a null list throws NullPointerException here.
        this.resources = Collections.unmodifiableList(new ArrayList<>(resources));
        this.fileHashAlgorithm = fileHashAlgorithm;
        this.contentHashAlgorithm = contentHashAlgorithm;
    }

    /**
     * Get release.
     *
     * @return release
     */
    public Release getRelease() {
        return release;
    }

    /**
     * Get run.
     *
     * @return run
     */
    public Run getRun() {
        return run;
    }

    /**
     * Get resources.
     *
     * @return resources
     */
    public List<Resource> getResources() {
        // Returns the read-only copy made in the constructor, so callers cannot add or remove
        // resources.
        return resources;
    }

    /**
     * Get file hash algorithm.
     *
     * @return algorithm
     */
    public FileHashAlgorithm getFileHashAlgorithm() {
        return fileHashAlgorithm;
    }

    /**
     * Get content hash algorithm.
     *
     * @return algorithm
     */
    public ContentHashAlgorithm getContentHashAlgorithm() {
        return contentHashAlgorithm;
    }


    @Override
    public String toString() {
        // Reads through getRelease(), so a manifest built with a null release throws
        // NullPointerException when printed; a null product or version just prints as null.
        return String.format("[AppsManifest '%s' '%s']", getRelease().getProduct(), getRelease().getVersion());
    }

    @Override
    public int hashCode() {
        // Mixes all five fields, matching the five that equals compares.
        int hash = 3;
        hash = 41 * hash + Objects.hashCode(this.release);
        hash = 41 * hash + Objects.hashCode(this.run);
        hash = 41 * hash + Objects.hashCode(this.resources);
        hash = 41 * hash + Objects.hashCode(this.fileHashAlgorithm);
        hash = 41 * hash + Objects.hashCode(this.contentHashAlgorithm);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final AppManifest other = (AppManifest) obj;
        if (!Objects.equals(this.release, other.release)) {
            return false;
        }
        if (!Objects.equals(this.run, other.run)) {
            return false;
        }
        // List.equals is order-sensitive, so two manifests that list the same resources in a
        // different order are unequal.
        if (!Objects.equals(this.resources, other.resources)) {
            return false;
        }
        if (!Objects.equals(this.fileHashAlgorithm, other.fileHashAlgorithm)) {
            return false;
        }
        if (!Objects.equals(this.contentHashAlgorithm, other.contentHashAlgorithm)) {
            return false;
        }
        return true;
    }

    /**
     * Identifies the product and version and carries the title, release time, per-locale notes and
     * icon strings.
     */
    public static class Release {

        private final String product;
        private final String version;
        private final String title;
        private final List<ReleaseNotes> releaseNotes;
        /**
         * ZonedDateTime.equals also compares the zone, so the same instant recorded in two zones
         * makes two releases unequal.
         */
        private final ZonedDateTime released;
        private final List<String> icons;

        public Release(String product, String version, String title, List<ReleaseNotes> releaseNotes, ZonedDateTime released, List<String> icons) {
            this.product = product;
            this.version = version;
            this.title = title;
            // Copies the notes list, so later changes to the caller's list do not show. icons
            // below is kept as the caller's own list, so changes to it do show through getIcons.
            this.releaseNotes = new ArrayList<>(releaseNotes);
            this.released = released;
            this.icons = icons;
        }

        public String getTitle() {
            return title;
        }

        public String getProduct() {
            return product;
        }

        public String getVersion() {
            return version;
        }

        public ZonedDateTime getReleased() {
            return released;
        }

        public ReleaseNotes getReleaseNotes(Locale locale) {
            // Returns any notes entry whose locale equals the argument exactly. Locale.equals
            // compares language, country, variant and the rest, so a request for en_US does not
            // match notes stored under en. With no match it throws RuntimeException, and an entry
            // with a null locale that the search reaches throws NullPointerException.
            return releaseNotes.stream().filter((rn) -> rn.getLocale().equals(locale)).findAny().orElseThrow(() -> new RuntimeException("no relase notes for " + locale));
        }

        public List<ReleaseNotes> getReleaseNotes() {
            // Builds a new read-only view over the internal copy on each call.
            return Collections.unmodifiableList(releaseNotes);
        }

        public List<String> getIcons() {
            // Read-only view over the list passed to the constructor; a null icons list throws
            // NullPointerException here rather than at construction.
            return Collections.unmodifiableList(icons);
        }

        @Override
        public int hashCode() {
            // Leaves out title although equals compares it. This is still consistent, since equal
            // releases share every field, but releases that differ only by title collide.
            int hash = 5;
            hash = 29 * hash + Objects.hashCode(this.product);
            hash = 29 * hash + Objects.hashCode(this.version);
            hash = 29 * hash + Objects.hashCode(this.releaseNotes);
            hash = 29 * hash + Objects.hashCode(this.released);
            hash = 29 * hash + Objects.hashCode(this.icons);
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final Release other = (Release) obj;
            if (!Objects.equals(this.product, other.product)) {
                return false;
            }
            if (!Objects.equals(this.version, other.version)) {
                return false;
            }
            if (!Objects.equals(this.title, other.title)) {
                return false;
            }
            // Note lists compare in order, so the same notes in another order make releases
            // unequal.
            if (!Objects.equals(this.releaseNotes, other.releaseNotes)) {
                return false;
            }
            if (!Objects.equals(this.released, other.released)) {
                return false;
            }
            if (!Objects.equals(this.icons, other.icons)) {
                return false;
            }
            return true;
        }

        @Override
        public String toString() {
            return "Release{"
                    + "product=" + product
                    + ", version=" + version
                    + ", title=" + title
                    + ", releaseNotes=" + releaseNotes
                    + ", released=" + released
                    + ", icons=" + icons
                    + '}';
        }

    }

    /**
     * Release notes for one locale: a description and a URI, any of which may be null; equals
     * compares all three.
     */
    public static class ReleaseNotes {

        private final Locale lang;
        private final String description;
        private final URI uri;

        public ReleaseNotes(Locale lang, String description, URI url) {
            this.lang = lang;
            this.description = description;
            this.uri = url;
        }

        /**
         * Returns the stored locale, which may be null; getReleaseNotes(Locale) calls equals on it
         * for each entry it checks.
         */
        public Locale getLocale() {
            return lang;
        }

        public String getDescription() {
            return description;
        }

        public URI getURI() {
            return uri;
        }

        @Override
        public int hashCode() {
            int hash = 5;
            hash = 31 * hash + Objects.hashCode(this.lang);
            hash = 31 * hash + Objects.hashCode(this.description);
            hash = 31 * hash + Objects.hashCode(this.uri);
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final ReleaseNotes other = (ReleaseNotes) obj;
            if (!Objects.equals(this.description, other.description)) {
                return false;
            }
            if (!Objects.equals(this.lang, other.lang)) {
                return false;
            }
            if (!Objects.equals(this.uri, other.uri)) {
                return false;
            }
            return true;
        }

        @Override
        public String toString() {
            return "ReleaseNotes{"
                    + "lang=" + lang
                    + ", description=" + description
                    + ", uri=" + uri
                    + '}';
        }
    }

    /**
     * Run settings: VM options and arguments as single strings, a Jre, and a proxy flag.
     */
    public static class Run {

        private final String vmOptions;
        private final String arguments;
        private final Jre jre;
        private final boolean proxy;

        public Run(String vmOptions, String arguments, Jre jre, boolean proxy) {
            this.vmOptions = vmOptions;
            this.arguments = arguments;
            this.jre = jre;
            this.proxy = proxy;
        }

        public String getVMOptions() {
            return vmOptions;
        }

        public String getArguments() {
            return arguments;
        }

        public boolean isProxy() {
            return proxy;
        }

        public Jre getJre() {
            return jre;
        }

        @Override
        public int hashCode() {
            // Leaves out proxy although equals compares it, so runs that differ only by proxy
            // share a hash code but stay unequal.
            int hash = 7;
            hash = 59 * hash + Objects.hashCode(this.vmOptions);
            hash = 59 * hash + Objects.hashCode(this.arguments);
            hash = 59 * hash + Objects.hashCode(this.jre);
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final Run other = (Run) obj;
            if (!Objects.equals(this.vmOptions, other.vmOptions)) {
                return false;
            }
            if (!Objects.equals(this.arguments, other.arguments)) {
                return false;
            }
            if (!Objects.equals(this.jre, other.jre)) {
                return false;
            }
            // Objects.equals boxes both booleans, so this is a plain value comparison.
            if (!Objects.equals(this.proxy, other.proxy)) {
                return false;
            }
            return true;
        }

        @Override
        public String toString() {
            // proxy is not included in this text.
            return "Run{"
                    + "vmOptions=" + vmOptions
                    + ", arguments=" + arguments
                    + ", jre=" + jre
                    + '}';
        }
    }

    /**
     * A JRE archive: its version, the URIs it can be reached from, and its FileHash and size in
     * bytes.
     */
    public static class Jre {

        private final String version;
        private final List<URI> zipFileURIs;
        private final FileHash zipFileHash;
        private final long zipFileSize;

        public Jre(String version, FileHash zipFileHash, long zipFileSize, List<URI> zipFileURIs) {
            this.version = version;
            // The URI list is copied and wrapped read-only; a null list throws
            // NullPointerException.
            this.zipFileURIs = Collections.unmodifiableList(new ArrayList<>(zipFileURIs));
            this.zipFileHash = zipFileHash;
            this.zipFileSize = zipFileSize;
        }

        public String getVersion() {
            return version;
        }

        public FileHash getZipFileHash() {
            return zipFileHash;
        }

        public long getZipFileSize() {
            return zipFileSize;
        }

        /**
         * Returns the read-only copy made in the constructor.
         */
        public List<URI> getZipFileURIs() {
            return zipFileURIs;
        }

        @Override
        public int hashCode() {
            int hash = 3;
            // Hashes on version alone, which equals also requires to match, so equal Jres always
            // share a hash code.
            hash = 23 * hash + Objects.hashCode(this.version);
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final Jre other = (Jre) obj;
            // Compares the primitive size first, then version, URIs in order, and hash.
            if (this.zipFileSize != other.zipFileSize) {
                return false;
            }
            if (!Objects.equals(this.version, other.version)) {
                return false;
            }
            if (!Objects.equals(this.zipFileURIs, other.zipFileURIs)) {
                return false;
            }
            if (!Objects.equals(this.zipFileHash, other.zipFileHash)) {
                return false;
            }
            return true;
        }

        @Override
        public String toString() {
            return "Jre{"
                    + "version=" + version
                    + ", zipFileURIs=" + zipFileURIs
                    + ", zipFileHash=" + zipFileHash
                    + ", zipFileSize=" + zipFileSize + '}';
        }
    }

    /**
     * One resource file: its FileHash, size, URIs and relative path, plus an optional ContentHash.
     * With the constructor private, code outside AppManifest can build one only through the two
     * factories.
     */
    public static class Resource {

        private final FileHash fileHash;
        private final Optional<ContentHash> contentHash;
        private final long fileSize;
        private final List<URI> fileURIs;
        private final Path relativePath;

        private Resource(FileHash fileHash, ContentHash contentHash, long fileSize, List<URI> fileURIs, Path relativePath) {
            this.fileHash = fileHash;
            this.fileSize = fileSize;
            // The URI list is copied and wrapped read-only; a null list throws
            // NullPointerException.
            this.fileURIs = Collections.unmodifiableList(new ArrayList<>(fileURIs));
            this.relativePath = relativePath;
            // Optional.ofNullable turns null into an empty Optional, so a jar resource built with
            // a null contentHash cannot be told apart from a file resource.
            this.contentHash = Optional.ofNullable(contentHash);
        }

        public static Resource createFileResource(FileHash fileHash, long fileSize, List<URI> fileURIs, Path relativePath) {
            // File resources get no content hash, so getContentHash returns an empty Optional.
            return new Resource(fileHash, null, fileSize, fileURIs, relativePath);
        }

        public static Resource createJarResource(FileHash fileHash, ContentHash contentHash, long fileSize, List<URI> fileURIs, Path relativePath) {
            return new Resource(fileHash, contentHash, fileSize, fileURIs, relativePath);
        }

        public FileHash getFileHash() {
            return fileHash;
        }

        public Optional<ContentHash> getContentHash() {
            return contentHash;
        }

        public long getFileSize() {
            return fileSize;
        }

        public List<URI> getURIs() {
            return fileURIs;
        }

        public Path getRelativePath() {
            return relativePath;
        }

        @Override
        public int hashCode() {
            int hash = 5;
            // Hashes on fileHash alone, which equals also requires to match, so the contract
            // holds.
            hash = 41 * hash + Objects.hashCode(this.fileHash);
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final Resource other = (Resource) obj;
            // equals compares size, file hash, content hash and relative path but not fileURIs, so
            // the same file offered from different URIs compares equal.
            if (this.fileSize != other.fileSize) {
                return false;
            }
            if (!Objects.equals(this.fileHash, other.fileHash)) {
                return false;
            }
            // Optional.equals compares the wrapped ContentHash values, and two empty Optionals are
            // equal.
            if (!Objects.equals(this.contentHash, other.contentHash)) {
                return false;
            }
            if (!Objects.equals(this.relativePath, other.relativePath)) {
                return false;
            }
            return true;
        }

        @Override
        public String toString() {
            return "Resource{"
                    + "fileHash=" + fileHash
                    + ", contentHash=" + contentHash
                    + ", fileSize=" + fileSize
                    + ", fileURIs=" + fileURIs
                    + ", relativePath=" + relativePath + '}';
        }
    }

}
