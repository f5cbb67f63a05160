/*
 * View for an inline picture, created from a file, MIME type, size and language, and may fail with
 * IOException.
 */
package se.pelrabex.mt.publish.report.generator.template.view;

import java.io.IOException;
import java.nio.file.Path;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.mt.measurement.Length;

public interface IPictureInlineView extends IView {
    Picture createPicture(Path path, String mimeType, Length width, Length height, MTLanguage lang) throws IOException;
}
