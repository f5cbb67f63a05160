/*
 * Holds a picture file's path, MIME type and display width and height, all set once in the
 * constructor; equality and hashing cover all four fields.
 */
package se.pelrabex.mt.publish.report.generator.template.view;

import java.nio.file.Path;
import java.util.Objects;

import se.pelrabex.mt.measurement.Length;

public class Picture {
    
    private final Length width;
    private final Length height;
    private final Path path;
    private final String mimeType;

    public Picture(Path path, String mimeType, Length width, Length height) {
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
    
     /**
      * Starts from 5 and folds in each field with multiplier 67; null fields add 0 through
      * Objects.hashCode, which keeps it consistent with equals.
      */
     @Override
    public int hashCode() {
        int hash = 5;
        hash = 67 * hash + Objects.hashCode(this.width);
        hash = 67 * hash + Objects.hashCode(this.height);
        hash = 67 * hash + Objects.hashCode(this.path);
        hash = 67 * hash + Objects.hashCode(this.mimeType);
        return hash;
    }

    /**
     * Requires the exact same runtime class, so a subclass instance never equals a plain Picture,
     * and compares every field with null-tolerant Objects.equals.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Picture other = (Picture) obj;
        if (!Objects.equals(this.width, other.width)) {
            return false;
        }
        if (!Objects.equals(this.height, other.height)) {
            return false;
        }
        if (!Objects.equals(this.path, other.path)) {
            return false;
        }
        if (!Objects.equals(this.mimeType, other.mimeType)) {
            return false;
        }
        return true;
    }
    
    
}
