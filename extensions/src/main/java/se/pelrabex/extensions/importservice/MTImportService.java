package se.pelrabex.extensions.importservice;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipException;

import javax.xml.stream.XMLStreamException;

import org.xml.sax.SAXException;

/**
 * Imports export files into the current repository.
 */
public interface MTImportService {

    /**
     * Opens the export file, converting it first if it has an older format.
     */
    MTImportConfig createConfig(File importFile) throws XMLStreamException, SAXException, ZipException, IOException;

    void runImport(MTImportConfig config, MTImportCallback callback) throws Exception;
}
