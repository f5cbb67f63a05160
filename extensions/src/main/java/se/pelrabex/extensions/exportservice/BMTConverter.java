package se.pelrabex.extensions.exportservice;

import java.io.File;
import java.io.IOException;

import javax.xml.stream.XMLStreamException;

/**
 * Converts export files of older formats to the current one.
 */
public interface BMTConverter {

    /**
     * @return true if the file is in the oldest export format
     */
    boolean isOldFormat(File file) throws IOException;

    /**
     * Converts a file of the oldest export format into a new file of the current format.
     */
    void convertExportFile(File bmtFile, File newFile) throws XMLStreamException, IOException;

    /**
     * @return true if the file keeps statuses and categories as entities of their own rather than
     *         as fields
     */
    boolean isStatusAndCategoryFields(File file) throws IOException;

    /**
     * Converts the statuses and categories of a file into fields, writing a new file.
     */
    void convertStatusAndCategoryToFields(File oldFile, File newFile) throws XMLStreamException, IOException;
}
