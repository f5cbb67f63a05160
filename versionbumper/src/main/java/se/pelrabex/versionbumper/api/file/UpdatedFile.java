package se.pelrabex.versionbumper.api.file;

import java.io.IOException;
import java.nio.file.Path;

/**
 * A project file that a version update reads and changes. Changes stay in memory until write.
 */
public abstract class UpdatedFile {

    private final Path path;

    protected UpdatedFile(Path path) {
        this.path = path;
    }

    /**
     * @return where the file is read from and written to.
     */
    public Path getPath() {
        return path;
    }

    /**
     * @return true if the content differs from what was read.
     */
    public abstract boolean isModified();

    /**
     * Writes the changed content back to the path.
     */
    public abstract void write() throws IOException;

    @Override
    public String toString() {
        return String.valueOf(path);
    }
}
