/*
 * Holds an image file path, its MIME type, and its width and height as Length values, all in final
 * fields. equals and hashCode both use all four fields and accept nulls, so pictures with equal
 * fields match as map keys or set entries.
 */
package se.pelrabex.mt.report.output;

import java.nio.file.Path;
import java.util.Objects;

import se.pelrabex.mt.measurement.Length;

public class ReportPicture {

    private final Length width;
    private final Length height;
    private final Path path;
    private final String mimeType;

    public ReportPicture(
            final Path path, final String mimeType,
            final Length width, final Length height) {
    	
        this.width = width;
        this.height = height;
        this.path = path;
        this.mimeType = mimeType;
    }

    public Length getWidth() {
        return width;
    }

    public Length getHeight() {
        return height;
    }

    public Path getPath() {
        return path;
    }

    public String getMimeType() {
        return mimeType;
    }

    @Override
    public int hashCode() {
        // Each field is folded in as 67 times the running hash plus the field hash, starting from
        // 5, which matches the fields compared in equals.
        int hash = 5;
        hash = 67 * hash + Objects.hashCode(this.width);
        hash = 67 * hash + Objects.hashCode(this.height);
        hash = 67 * hash + Objects.hashCode(this.path);
        hash = 67 * hash + Objects.hashCode(this.mimeType);
        return hash;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        }
        // The classes must match exactly, so an instance of a subclass never equals a
        // ReportPicture.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ReportPicture other = (ReportPicture)obj;
        if (!Objects.equals(this.width, other.width)) {
            return false;
        }
        if (!Objects.equals(this.height, other.height)) {
            return false;
        }
        if (!Objects.equals(this.path, other.path)) {
            return false;
        }
        return Objects.equals(this.mimeType, other.mimeType);
    }
}
