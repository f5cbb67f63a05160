package se.pelrabex.extensions.exportservice;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

/**
 * Exports repository content to an export file that {@link
 * se.pelrabex.extensions.importservice.MTImportService} reads.
 */
public interface MTExportService {

    MTExportConfig createConfig();

    void runExport(MTExportConfig config) throws XMLStreamException, IOException;
}
