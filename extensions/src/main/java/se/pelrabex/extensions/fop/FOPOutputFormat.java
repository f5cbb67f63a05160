package se.pelrabex.extensions.fop;

/**
 * The output formats of the formatting objects processor.
 */
public enum FOPOutputFormat {
    MIME_PDF("application/pdf");

    private final String mimeType;

    FOPOutputFormat(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getMimeType() {
        return mimeType;
    }
}
