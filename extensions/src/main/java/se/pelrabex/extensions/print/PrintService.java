package se.pelrabex.extensions.print;

import java.awt.Frame;
import java.io.File;
import java.util.List;
import java.util.Map;

import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.ui.Page;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.mt.measurement.PaperLayout;

/**
 * Prints models to files.
 */
public interface PrintService {

    /**
     * Tells the service which page is shown, so that its dialog can start from it.
     */
    void setActivePage(Page page);

    void showPrintDialog(Frame frame);

    /**
     * @param parameters settings passed on to the print run
     */
    void showPrintDialog(Frame frame, Map<String, Object> parameters);

    /**
     * Prints the models with the given paper layout into the output file.
     */
    void print(List<MTModelHeader> models, PaperLayout layout, File output, ProgressCallback callback, Map<String, Object> parameters);
}
