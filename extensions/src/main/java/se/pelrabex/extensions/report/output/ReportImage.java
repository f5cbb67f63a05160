package se.pelrabex.extensions.report.output;

import java.nio.file.Path;

/**
 * An image of a report, read from a file.
 */
public class ReportImage implements ReportOutput {

    private final Path path;

    public ReportImage(Path path) {
        this.path = path;
    }

    public Path getPath() {
        return path;
    }
}
