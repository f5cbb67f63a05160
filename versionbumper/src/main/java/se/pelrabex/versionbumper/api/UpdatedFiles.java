package se.pelrabex.versionbumper.api;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import se.pelrabex.versionbumper.api.file.JavaFile;
import se.pelrabex.versionbumper.api.file.PomFile;
import se.pelrabex.versionbumper.api.file.UpdatedFile;
import se.pelrabex.versionbumper.api.file.XMLFile;

/**
 * The files of a project that a version update changes, by path under the project root. The
 * registered files that were changed are written when the update is done.
 */
public final class UpdatedFiles {

    private final Path root;
    private final VersionUpdaterLogger log;
    private final Map<Path, UpdatedFile> files = new LinkedHashMap<>();

    UpdatedFiles(Path root, VersionUpdaterLogger log) {
        this.root = root;
        this.log = log;
    }

    /**
     * @return the pom.xml in the project root.
     */
    public PomFile getRootPom() {
        return getOrAddFile("pom.xml");
    }

    /**
     * Returns the registered file at a path relative to the root, or reads and registers it: a
     * pom.xml as PomFile, a .java file as JavaFile and anything else as XMLFile.
     *
     * @param <T> the file type that the caller expects.
     * @throws java.io.UncheckedIOException if the file cannot be read.
     */
    @SuppressWarnings("unchecked")
    public <T> T getOrAddFile(String relativePath) {
        Path path = normalize(root.resolve(relativePath));
        UpdatedFile file = files.get(path);
        if (file == null) {
            file = open(path);
            files.put(path, file);
        }
        return (T) file;
    }

    /**
     * Registers a file, so that it is written if it was changed.
     */
    public void addFile(UpdatedFile file) {
        files.putIfAbsent(normalize(file.getPath()), file);
    }

    /**
     * Finds every pom.xml under the root (build output and hidden folders left out). Registered
     * poms are returned as they are; the others are read but not registered.
     */
    public Stream<PomFile> findAllPomFiles() {
        List<Path> paths;
        try (Stream<Path> walk = Files.walk(root)) {
            paths = walk
                    .filter(p -> p.getFileName() != null && p.getFileName().toString().equals("pom.xml"))
                    .filter(p -> !isExcluded(root.relativize(p)))
                    .map(UpdatedFiles::normalize)
                    .collect(Collectors.toList());
        } catch (IOException ex) {
            throw new UncheckedIOException("Failed to list pom files under " + root, ex);
        }
        return paths.stream().map(p -> {
            UpdatedFile file = files.get(p);
            return file instanceof PomFile pom ? pom : new PomFile(p, log);
        });
    }

    /**
     * Writes the registered files that were changed.
     *
     * @return the number of files written.
     */
    int write() throws IOException {
        int count = 0;
        for (UpdatedFile file : files.values()) {
            if (file.isModified()) {
                log.info("Writing " + file.getPath());
                file.write();
                count++;
            } else {
                log.debug("Unchanged " + file.getPath());
            }
        }
        return count;
    }

    private UpdatedFile open(Path path) {
        String name = path.getFileName().toString();
        if (name.equals("pom.xml")) {
            return new PomFile(path, log);
        }
        if (name.endsWith(".java")) {
            return new JavaFile(path, log);
        }
        return new XMLFile(path, log);
    }

    private static boolean isExcluded(Path relative) {
        for (Path part : relative) {
            String s = part.toString();
            if (s.equals("target") || (s.startsWith(".") && s.length() > 1)) {
                return true;
            }
        }
        return false;
    }

    private static Path normalize(Path path) {
        return path.toAbsolutePath().normalize();
    }
}
