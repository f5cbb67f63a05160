/*
 * View for a standalone picture; createPicture builds a Picture from a file path, MIME type and
 * size, with optional text, and may throw IOException.
 */
package se.pelrabex.mt.publish.report.generator.template.view;

import java.io.IOException;
import java.nio.file.Path;

import se.pelrabex.mt.measurement.Length;

public interface IPictureBlockView extends IView {
    Picture createPicture(Path path, String mimeType, Length width, Length height, String text) throws IOException;
    
    Picture createPicture(Path path, String mimeType, Length width, Length height) throws IOException;
}
