package se.pelrabex.extensions.fop;

import java.io.IOException;
import java.io.OutputStream;
import java.util.function.Supplier;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;

/**
 * Renders XSL formatting objects, for example to PDF.
 */
public interface FormattingObjectsProcessor {

    /**
     * Transforms the source with the style sheet into formatting objects and renders them.
     *
     * @param stylesheet the XSLT style sheet, or null if the source already is formatting objects
     * @param settings the settings, or null for the defaults
     */
    void transform(FOPOutputFormat format, OutputStream out, Source source, Source stylesheet, FOPSettings settings)
            throws IOException, TransformerException;

    /**
     * @param aborted asked while rendering; once it gives true the run stops
     */
    void transform(FOPOutputFormat format, OutputStream out, Source source, Source stylesheet, FOPSettings settings,
            Supplier<Boolean> aborted) throws IOException, TransformerException;
}
