package se.pelrabex.mt.web.injection;

import java.nio.file.Path;

/**
 * The directory holding the server's extension jars, from the JNDI entry "extensionsDirectory"
 * or next to the domain's config directory.
 */
public class ExtensionsDirectory {

    private final Path path;

    public ExtensionsDirectory(Path path) {
        this.path = path;
    }

    @Override
    public String toString() {
        return String.valueOf(path);
    }
}
