package se.pelrabex.extensions.report.output;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

/**
 * Creates writers of one report format.
 */
public interface ReportOutputWriterFactory {

    /**
     * @param path the file to write
     * @param properties settings of the report run
     */
    ReportOutputWriter createWriter(Path path, Map<String, Object> properties) throws IOException;

    /**
     * @return the MIME type of the files the writers make
     */
    String getMimeType();
}
