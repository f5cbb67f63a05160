package se.pelrabex.mt.tools.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A new temporary directory that is deleted with its contents when closed.
 */
public class TempDirectory implements AutoCloseable {

    private final Path path;

    /**
     * Creates the directory in the system temp directory.
     */
    public TempDirectory(String prefix) throws IOException {
        path = Files.createTempDirectory(prefix);
    }

    /**
     * Creates the directory in the given parent directory.
     */
    public TempDirectory(Path parent, String prefix) throws IOException {
        path = Files.createTempDirectory(parent, prefix);
    }

    public Path getPath() {
        return path;
    }

    public File getFile() {
        return path.toFile();
    }

    /**
     * Deletes the directory and everything in it.
     */
    public void delete() throws IOException {
        FileUtil.deltree(path.toFile());
    }

    @Override
    public void close() throws IOException {
        delete();
    }
}
