package se.pelrabex.extensions.report.output;

import java.io.Closeable;
import java.io.IOException;

/**
 * Writes report output to a file of some format. Besides the methods here a writer has a public
 * method {@code write(X)} for each concrete kind X of {@link ReportOutput}, found by reflection.
 * Closing the writer completes the file.
 */
public interface ReportOutputWriter extends Closeable {

    /**
     * Sets the page layout used until a {@link ReportPageLayout} output changes it.
     */
    void setDefaultLayout(ReportPageLayout layout);

    @Override
    void close() throws IOException;
}
