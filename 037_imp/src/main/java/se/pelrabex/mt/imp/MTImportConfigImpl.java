/*
 * Holds the settings for one import run. It wraps an ImportArchive, which answers questions about
 * the import file: its default colour scheme title, compatibility, languages and layer types, and
 * XML validation. The caller sets the overwrite, copy, revision and user flags, the timestamp name
 * and the language and layer-type mappings before passing the config to runImport.
 * getImportFileLayerTypes reads with whatever language mapping is set at that moment, so set that
 * mapping first.
 */
package se.pelrabex.mt.imp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.xml.stream.XMLStreamException;

import org.xml.sax.SAXException;

import se.pelrabex.extensions.importservice.MTImportConfig;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLayerType;

public class MTImportConfigImpl implements MTImportConfig {
    private ImportArchive archive;
    /**
     * Fixed at construction. createConfig passes false when the file had to be converted from the
     * old format.
     */
    private boolean useHistory;
    private boolean alwaysOverwrite = false;
    private boolean importCopies = false;
    private boolean createRevisions = true;
    private boolean keepUsersFromImportFile = true;
    /**
     * Stays null unless set. MTImporter.run creates a timestamp only when this is non-null.
     */
    private String newTimestampName;
    /**
     * Null until setLanguageMapping runs. runImport iterates its values, so it must be set before
     * the import starts.
     */
    private Map<String, MTLanguage> languageMapping;
    private Map<String, MTLayerType> layerTypeMapping;

    public MTImportConfigImpl(ImportArchive archive, boolean useHistory) {
        this.archive = archive;
        this.useHistory = useHistory;
    }

    public String getDefaultColorSchemeTitle() {
        return archive.getDefaultColorScheme();
    }

    public boolean isUseHistory() {
        return useHistory;
    }

    public ImportArchive getArchive() {
        return archive;
    }

    public boolean isCompatibleVersion() {
        return archive.isCompatible();
    }

    public boolean isAlwaysOverwrite() {
        return alwaysOverwrite;
    }

    public void setAlwaysOverwrite(boolean alwaysOverwrite) {
        this.alwaysOverwrite = alwaysOverwrite;
    }

    public boolean isCreateRevisions() {
        return createRevisions;
    }

    public void setCreateRevisions(boolean createRevisions) {
        this.createRevisions = createRevisions;
    }

    public boolean isImportCopies() {
        return importCopies;
    }

    public void setImportCopies(boolean importCopies) {
        this.importCopies = importCopies;
    }

    public boolean isKeepUsersFromImportFile() {
        return keepUsersFromImportFile;
    }

    public void setKeepUsersFromImportFile(boolean keepUsersFromImportFile) {
        this.keepUsersFromImportFile = keepUsersFromImportFile;
    }

    public String getNewTimestampName() {
        return newTimestampName;
    }

    public void setNewTimestampName(String name) {
        this.newTimestampName = name;
    }

    public Map<String, MTLanguage> getLanguageMapping() {
        return languageMapping;
    }

    public void setLanguageMapping(Map<String, MTLanguage> languageMapping) {
        this.languageMapping = languageMapping;
    }

    public Map<String, MTLayerType> getLayerTypeMapping() {
        return layerTypeMapping;
    }

    public void setLayerTypeMapping(Map<String, MTLayerType> layerTypeMapping) {
        this.layerTypeMapping = layerTypeMapping;
    }

    /**
     * Copies the archive's languages into a fresh list, so editing the returned list leaves the
     * archive's collection unchanged.
     */
    public List<MTLanguage> getImportFileLanguages() {
        return new ArrayList(archive.getImportLanguages());
    }

    /**
     * Passes the current language mapping to the archive's reader, which is null if
     * setLanguageMapping has not been called yet.
     */
    public List<MTLayerType> getImportFileLayerTypes() throws XMLStreamException, IOException {
        return archive.readLayerTypes(languageMapping);
    }

    public void validateXMLFiles(Consumer<Integer> progress) throws SAXException, XMLStreamException, IOException {
        archive.validateXMLFiles(progress);
    }
}
