/*
 * Runs a model import as a chain of steps started from the Swing event thread: a file chooser, a
 * background count of the models in the file, choosing a language, and then a background import
 * followed by cleanup. Each worker is started from the previous worker's done(), and the shell is
 * marked busy around each background step and cleared again in done(). The chosen file and
 * language are kept in volatile fields written on the event thread and read by the later workers'
 * background threads. Results are reported through the supplied consumers and callback for
 * deleting, opening and refreshing.
 */
package galvovan.repository.manager;

import galvovan.RepositoryConfigurationDudemeister;
import galvovan.language.Babel;

import java.awt.Component;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.ui.UISwingUtils;

public class SingleRepositoryImport {
  private final ResourceBundle langBundle = Babel.getInstance().
    getLanguageBundle();
  private final SingleRepositoryDataSource dataSource;
  private final Shell shell;
  private final Component parent;
  private final boolean allowMultiModelImport;
  private final boolean openImportedModel;
  private final Consumer<MTCompleteModel> deleteModel;
  private final Consumer<MTCompleteModel> openModel;
  private final Runnable callback;
  /**
   * Directory of the last chosen file, used as the chooser's starting point next time; null at
   * first.
   */
  private File loadDir;
  private volatile File importFile;
  private volatile MTLanguage language;

  public SingleRepositoryImport(SingleRepositoryDataSource dataSource,
                                Shell shell, Component parent,
                                boolean allowMultiModelImport,
                                boolean openImportedModel,
                                Consumer<MTCompleteModel> deleteModel,
                                Consumer<MTCompleteModel> openModel,
                                Runnable callback) {
    this.dataSource = dataSource;
    this.shell = shell;
    this.parent = parent;
    this.allowMultiModelImport = allowMultiModelImport;
    this.openImportedModel = openImportedModel;
    this.deleteModel = deleteModel;
    this.openModel = openModel;
    this.callback = callback;
  }

  /**
   * With no file selected the flow stops here and the shell is never marked busy.
   */
  public void importModels() {
    importFile =
      UISwingUtils.selectFile(parent, JFileChooser.FILES_ONLY, loadDir,
              langBundle.getString("ServerSingleRepositoryDashboard" +
                ".chooseFile"),
              langBundle.getString("FileChooser" +
                ".openButtonText"), "2c8 Modeling Tool Export", new String[]{"bmt"});
    if (importFile != null) {
      loadDir = importFile.getParentFile();
      shell.setBusy(true);
      new FileValidationWorker().execute();
    }
  }

  private class FileValidationWorker extends SwingWorker<Optional<Integer>,
    Void> {
    @Override
    protected Optional<Integer> doInBackground() throws Exception {
      return dataSource.getModelCount(importFile);
    }

    @Override
    protected void done() {
      try {
        shell.setBusy(false);
        Optional<Integer> modelCount = get();
        // An empty count goes on to language selection. Zero models, or more than one model when
        // multi-model import is off, shows an error and ends the flow: for example, a count of 3
        // with allowMultiModelImport false gives the too-many message.
        if (modelCount.isPresent() && modelCount.get() == 0) {
          // The replaceAll turns each literal backslash followed by n in the bundle text into a
          // real line break.
          SwingUtilities.invokeLater(
            () -> JOptionPane.showMessageDialog(parent,
              langBundle.getString("NoModelsToImportMessage").replaceAll(
                "\\\\n", "\n"), langBundle.getString(
                "IncompatibleExportFileTitle"), JOptionPane.ERROR_MESSAGE));
        }
        else if (modelCount.isPresent() && modelCount.get() > 1 && !allowMultiModelImport) {
          SwingUtilities.invokeLater(
            () -> JOptionPane.showMessageDialog(parent,
              langBundle.getString("TooManyModelsToImportMessage").
                replaceAll("\\\\n", "\n"), langBundle.getString(
                "IncompatibleExportFileTitle"), JOptionPane.ERROR_MESSAGE));
        }
        else {
          shell.setBusy(true);
          new LanguageSelectionWorker().execute();
        }
      }
      catch (ExecutionException e) {
        // Background failures arrive wrapped in ExecutionException and are rethrown with the
        // underlying cause.
        throw new RuntimeException(e.getCause());
      }
      catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    }
  }

  private class LanguageSelectionWorker extends SwingWorker<List<MTLanguage>,
    Void> {
    @Override
    protected List<MTLanguage> doInBackground() throws Exception {
      return dataSource.getLanguages(importFile);
    }

    @Override
    protected void done() {
      shell.setBusy(false);
      try {
        List<MTLanguage> languages = get();
        // If the file has exactly one language it is used directly; zero or several open the
        // dialog, and a null language ends the flow without an import.
        if (languages.size() != 1) {
          LanguageDialog langDialog = new LanguageDialog(shell.getShellFrame(),
            languages);
          langDialog.setVisible(true);
          // exit status 1 means no language was chosen
          if (langDialog.getExitStatus() == 1) {
            language = null;
          }
          else {
            language = langDialog.getSelectedLanguage();
          }
        }
        else {
          language = languages.get(0);
        }
        if (language != null) {
          shell.setBusy(true);
          new ModelImportWorker().execute();
        }
      }
      catch (ExecutionException e) {
        throw new RuntimeException(e.getCause());
      }
      catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    }
  }

  private class ModelImportWorker extends SwingWorker<List<MTCompleteModel>,
    Void> {
    @Override
    protected List<MTCompleteModel> doInBackground() throws Exception {
      // Blocks this background thread until the async import finishes; a failure shows up in
      // done() as an ExecutionException.
      return dataSource.importModelsAsync(importFile, language).get();
    }

    @Override
    protected void done() {
      shell.setBusy(false);
      try {
        List<MTCompleteModel> importedModels = get();
        // Models whose type is not in the repository's allowed list are reported in one dialog,
        // deleted through the supplied consumer and dropped from the list; for example, importing
        // two models of which one is disallowed leaves one.
        List<ModelType> allowedTypes =
          RepositoryConfigurationDudemeister.instance().getAllowedModels();
        List<MTCompleteModel> notAllowedModels = new ArrayList<>();
        for (MTCompleteModel model : importedModels) {
          if (!allowedTypes.contains(model.getType())) {
            notAllowedModels.add(model);
          }
        }
        if (!notAllowedModels.isEmpty()) {
          JOptionPane.showMessageDialog(parent,
            langBundle.getString("IncompatibleModelInImportFileMessage"),
            langBundle.getString("IncompatibleModelInImportFileTitle"),
            JOptionPane.ERROR_MESSAGE);
          for (MTCompleteModel model : notAllowedModels) {
            deleteModel.accept(model);
            importedModels.remove(model);
          }
        }
        // The refresh callback runs after any deletions, and a model is opened only when exactly
        // one remains and openImportedModel is set.
        callback.run();
        if (openImportedModel && importedModels.size() == 1) {
          openModel.accept(importedModels.get(0));
        }
      }
      catch (ExecutionException e) {
        throw new RuntimeException(e.getCause());
      }
      catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    }
  }
}
