package se.pelrabex.mt.backend.web.injection;

import java.nio.file.Path;

/**
 * The directory that server plug-ins are installed in.
 */
public class ExtensionsDirectory {

    private final Path path;

    public ExtensionsDirectory(Path path) {
        this.path = path;
    }

    public Path getPath() {
        return path;
    }
}
