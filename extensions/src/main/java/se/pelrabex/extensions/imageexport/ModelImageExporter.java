package se.pelrabex.extensions.imageexport;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import javax.swing.filechooser.FileNameExtensionFilter;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLanguage;

/**
 * Writes images of models in one image format.
 */
public interface ModelImageExporter {

    /**
     * @return the file name extensions of the format
     */
    FileNameExtensionFilter getFilter();

    String getMimeType();

    /**
     * Writes the image of the model in the given language.
     *
     * @param properties settings of the image by name, such as its width and height
     */
    void write(MTCompleteModel model, MTLanguage language, OutputStream out, Map<?, ?> properties) throws IOException;
}
