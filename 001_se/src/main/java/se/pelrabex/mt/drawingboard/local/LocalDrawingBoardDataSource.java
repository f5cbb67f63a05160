/*
 * Keeps a throwaway local repository in a temporary directory as the store behind a drawing board
 * that holds one model at a time. The constructor builds the repository from a configuration text
 * and the default color profile, closes that data source, then opens a connection to the same
 * directory and creates the default description type. closeConnection closes the connection and
 * deletes the directory. createModel and loadModel both wipe the workspace through clearData
 * first, then either create a new titled model or import one from an export file, and pass the
 * result to addMeAsMaintainer. getLanguages reads an export file's languages so a caller can
 * choose the one handed to loadModel.
 */
package se.pelrabex.mt.drawingboard.local;

import galvovan.language.Babel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLStreamException;

import org.xml.sax.SAXException;

import se.pelrabex.extensions.auth.UserIdentity;
import se.pelrabex.extensions.datasources.DataSourceFactory;
import se.pelrabex.extensions.datasources.LocalDataSource;
import se.pelrabex.extensions.exportservice.MTExportService;
import se.pelrabex.extensions.importservice.MTImportCallback;
import se.pelrabex.extensions.importservice.MTImportConfig;
import se.pelrabex.extensions.importservice.MTImportService;
import se.pelrabex.extensions.merge.MTMerger;
import se.pelrabex.extensions.merge.MergeDifferences;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.connection.MTConnectionFactory;
import se.pelrabex.extensions.store.connection.MTLocalRepositoryConnection;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.drawingboard.DrawingBoardDataSource;
import se.pelrabex.mt.tools.file.FileUtil;
import se.pelrabex.profiles.DefaultProfiles;

public class LocalDrawingBoardDataSource extends DrawingBoardDataSource {

    /**
     * Temporary directory holding the repository files; closeConnection removes it with all its
     * contents.
     */
    private final File repoDir;
    /**
     * Opened at the end of construction and kept open until closeConnection.
     */
    private final MTLocalRepositoryConnection repoConnection;
    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private final Shell shell;

    /**
     * Checked exception thrown by loadModel when an import leaves zero models or more than one
     * model in the workspace.
     */
    public static final class InvalidExportFileException extends Exception {

        public InvalidExportFileException(String string) {
            super(string);
        }
    }

    /**
     * The order matters: the repository is created and its data source closed before
     * connectToLocalRepository opens the same directory, and createDefaultDescriptionType runs
     * only after that connection is open.
     */
    public LocalDrawingBoardDataSource(UserIdentity userIdentity,
        DataSourceFactory dataSourceFactory, MTConnectionFactory connectionFactory, Shell shell,
        MTImportService importService, MTExportService exportService, MTStore store, Supplier<List<ModelExtension>> modelExtensions)
        throws Exception {
        super(connectionFactory, importService, exportService, store, modelExtensions);
        this.shell = shell;
        repoDir = FileUtil.createTempDir("drawing-board");
        LocalDataSource dataSource = dataSourceFactory.createLocalDataSource(repoDir);
        File colorProfile = new DefaultProfiles().getDefaultProfile(DefaultProfiles.ProfileType.COLOR_PROFILE);
        dataSource.create("drawing-board", readConfiguration(), colorProfile, userIdentity);
        dataSource.close();
        repoConnection = getConnectionFactory().connectToLocalRepository(shell, repoDir);
        repoConnection.open();
        getStore().getCurrentRepository().createDefaultDescriptionType();
    }

    /**
     * Closes the connection before deleting the directory; a failed delete is logged as a warning
     * and not rethrown.
     */
    public void closeConnection() {
        repoConnection.close();
        try {
            FileUtil.deltree(repoDir);
        } catch (IOException ex) {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
        }
    }

    /**
     * Clears all models, symbols and documents first, so the new model is the only one. It gets a
     * random UUID and the localized new-model title, is saved before addMeAsMaintainer runs, and
     * is returned freshly loaded; a remote change is rethrown unchecked.
     */
    public MTCompleteModel createModel(ModelType type) {
        clearData();
        MTCompleteModel model = getStore().getCurrentWorkspace().createModel(type, UUID.randomUUID().toString());
        model.setTitle(langBundle.getString("DrawingBoard.newModel"));
        try {
            model.save();
            addMeAsMaintainer(model);
            return model.load();
        } catch (MTRemoteChangeException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Uses the same import settings as loadModel but only reads the language list from the file,
     * importing nothing; parse or I/O errors are rethrown unchecked.
     */
    public List<MTLanguage> getLanguages(File file) {
        try {
            MTImportService importService = getImportService();
            MTImportConfig config = importService.createConfig(file);
            config.setAlwaysOverwrite(true);
            config.setCreateRevisions(false);
            config.setImportCopies(false);
            config.setKeepUsersFromImportFile(false);
            return config.getImportFileLanguages();
        } catch (XMLStreamException | SAXException | IOException ex) {
            throw new RuntimeException(ex);
        }

    }

    public MTCompleteModel loadModel(File file, MTLanguage language) throws InvalidExportFileException {
        try {
            MTImportService importService = getImportService();
            MTImportConfig config = importService.createConfig(file);
            config.setAlwaysOverwrite(true);
            config.setCreateRevisions(false);
            config.setImportCopies(false);
            config.setKeepUsersFromImportFile(false);

            Map<String, MTLanguage> langMap = new HashMap<>();
            // No new language is created: the store's current language takes the chosen file
            // language's locale and title and is saved, and the file language's UUID is mapped
            // onto it, so imported text in that language is stored under the current language.
            MTLanguage newLang = getStore().getCurrentLanguage();
            newLang.setLocale(language.getLocale());
            newLang.setTitle(language.getTitle());
            newLang.save();
            langMap.put(language.getUUID(), newLang);
            config.setLanguageMapping(langMap);

            HashMap<String, MTLayerType> layerMap = new HashMap<>();
            // Each layer type found in the file is mapped to itself, keyed by its UUID.
            for (MTLayerType mTLayerType : config.getImportFileLayerTypes()) {
                layerMap.put(mTLayerType.getUUID(), mTLayerType);
            }
            config.setLayerTypeMapping(layerMap);

            // Clearing runs after the configuration is built and the language is saved, but before
            // the import, so the model count checked below covers only imported models.
            clearData();
            try {
                importService.runImport(config, new MTImportCallback() {
                    @Override
                    public void update(String string, boolean bln, int i) {
                    }

                    // Progress updates are ignored, and each merge conflict is answered with
                    // SKIPPED.
                    @Override
                    public <T> MTMerger.MergeResult conflict(MTMerger merger, Class<T> type,
                            MergeDifferences<T> differences) {
                        return MTMerger.MergeResult.SKIPPED;
                    }

                });
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }

            // Example: a file holding two models gives a size of 2 and the "more than one model"
            // exception; an empty file gives 0 and "There is no model".
            MTIterator<MTModelHeader> it = getStore().getCurrentWorkspace().findModelHeaders();
            // A drawing board holds a single model, so a file with several models or none is
            // rejected after import.
            if (it.getSize() > 1) {
                throw new InvalidExportFileException("There are more than one model");
            }
            if (it.getSize() < 1) {
                throw new InvalidExportFileException("There is no model");
            }
            MTCompleteModel model = it.next().load();
            addMeAsMaintainer(model);
            return model;
        } catch (XMLStreamException | SAXException | IOException ex) {
            throw new RuntimeException(ex);
        }

    }

    /**
     * Uses the default repository configuration profile when it exists as a regular file,
     * otherwise the bundled /drawing-board.mtc resource. Lines are rejoined with the platform line
     * separator, so every line, the last one included, ends with one. The reader uses the platform
     * default charset. On an IOException the error is logged as severe and null is returned.
     */
    private String readConfiguration() {
        try {
            File defaultRepConf = new DefaultProfiles().getDefaultProfile(DefaultProfiles.ProfileType.REPOSITORY_CONFIGURATION);
            BufferedReader reader;
            if (defaultRepConf != null && defaultRepConf.isFile()) {
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(defaultRepConf)));
            } else {
                reader = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("/drawing-board.mtc")));
            }

            StringBuilder builder = new StringBuilder();
            String line;
            try {
                while ((line = reader.readLine()) != null) {
                    builder.append(line).append(System.getProperty("line.separator"));
                }
            } finally {
                reader.close();
            }
            return builder.toString();
        } catch (IOException ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }

    /**
     * Removes, in this order, every model header and symbol header in the current workspace, then
     * every document header in the current repository; access or remote-change failures are
     * rethrown unchecked.
     */
    private void clearData() {
        try {
            for (MTModelHeader model : getStore().getCurrentWorkspace().findModelHeaders()) {
                model.remove();
            }
            for (MTSymbolHeader symbol : getStore().getCurrentWorkspace().findSymbolHeaders()) {
                symbol.remove();
            }
            for (MTDocumentHeader document : getStore().getCurrentRepository().findDocumentHeaders()) {
                // The document sources that hear of the removal read the whole document.
                document.expand().remove();
            }
        } catch (MTAccessException | MTRemoteChangeException ex) {
            throw new RuntimeException(ex);
        }
    }
}
