package se.pelrabex.reportgenerator.api;

/**
 * The document formats a report can be exported to, each with the file name extension of its
 * files.
 */
public enum ExportFormat {
    PDF("pdf"),
    HTML("html"),
    MARKDOWN("md");

    private final String extension;

    ExportFormat(String extension) {
        this.extension = extension;
    }

    /**
     * @return the file name extension, without the dot
     */
    public String getExtension() {
        return extension;
    }
}
