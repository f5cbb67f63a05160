/*
 * Contract for writing one report, with payload type T, into a caller-supplied stream in one
 * output format.
 */
package se.pelrabex.reportgenerator.api;

import java.io.OutputStream;

import se.pelrabex.reportgenerator.api.data.ReportData;
import se.pelrabex.reportgenerator.exception.ReportGenerationException;

public interface DocumentExporter<T> {
    void export(ReportData<T> reportData, OutputStream outputStream) throws ReportGenerationException;
}
