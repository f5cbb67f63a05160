package se.pelrabex.extensions.importservice;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import javax.xml.stream.XMLStreamException;

import org.xml.sax.SAXException;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLayerType;

/**
 * The settings of an import of an export file.
 */
public interface MTImportConfig {

    /**
     * @return true if entities of the file replace the repository's without asking
     */
    boolean isAlwaysOverwrite();

    void setAlwaysOverwrite(boolean alwaysOverwrite);

    /**
     * @return true if a revision is created of each model before it is changed
     */
    boolean isCreateRevisions();

    void setCreateRevisions(boolean createRevisions);

    /**
     * @return true if entities that are already in the repository are imported as copies
     */
    boolean isImportCopies();

    void setImportCopies(boolean importCopies);

    boolean isKeepUsersFromImportFile();

    void setKeepUsersFromImportFile(boolean keepUsersFromImportFile);

    /**
     * @return the name of the timestamp set on the imported content
     */
    String getNewTimestampName();

    List<MTLanguage> getImportFileLanguages();

    /**
     * @param languageMapping the repository language to import each language UUID of the file
     *        into
     */
    void setLanguageMapping(Map<String, MTLanguage> languageMapping);

    List<MTLayerType> getImportFileLayerTypes() throws XMLStreamException, IOException;

    /**
     * @param layerTypeMapping the repository layer type to import each layer type UUID of the
     *        file into
     */
    void setLayerTypeMapping(Map<String, MTLayerType> layerTypeMapping);

    /**
     * @return the number of models in the file, or empty if the file does not tell
     */
    default Optional<Integer> getModelCount() {
        return Optional.empty();
    }

    /**
     * Checks the XML files of the export file against their schemas.
     *
     * @param progress told the percentage of the files checked so far
     * @throws SAXException if a file is not valid
     */
    void validateXMLFiles(Consumer<Integer> progress) throws SAXException, XMLStreamException, IOException;

    default void validateXMLFiles() throws SAXException, XMLStreamException, IOException {
        validateXMLFiles(percent -> {
        });
    }
}
