/*
 * Writes query results to a file through the export service. getCompatible offers the action only
 * when a service exists and the user may export, and only for model, list, field and document type
 * results. performAction asks for a save path and collects the IDs of the values, then shows
 * progress and runs the export on a worker thread. The worker builds a config from the file, the
 * current languages and the items found by those IDs in a fresh workspace query of the result's
 * kind. When it ends, the progress is completed first, then a notice or the error is shown.
 */
package se.pelrabex.mt.queries.actions;

import java.awt.Component;
import java.awt.Point;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javax.swing.JFileChooser;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;

import se.pelrabex.extensions.exportservice.MTExportConfig;
import se.pelrabex.extensions.exportservice.MTExportService;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTDocumentType;
import se.pelrabex.extensions.store.MTHistoryEnabled;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.ShellNotification;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Exports the selected models, lists, fields or document types, or all of the result when none
 * is selected, to an export file in every current language. Offered to users who may export
 * data.
 */
public class ExportAction extends AbstractQueryAction<Object> {

    /**
     * Kept without the dot; it serves both the file filter and the completion of typed names.
     */
    private static final String EXTENSION = "bmt";

    private final MTStore store;
    private final MTExportService exportService;
    /**
     * Result type when the action was offered; it decides which kind of item the IDs are loaded
     * as.
     */
    private final QueryBuilderFactory.QueryType type;

    public static List<ExportAction> getCompatible(MTStore store, Shell shell, MTQueryActionProvider.Support support,
            MTExportService exportService, List values) {
        List<ExportAction> result = new ArrayList<>();
        if (exportService == null
                || !store.getCurrentUser().hasPrivileges(MTUserHeader.RepositoryPrivilege.EXPORT_DATA)) {
            return result;
        }
        getResultType(support.getQuery()).ifPresent(type -> {
            switch (type) {
                case MODEL:
                case LIST:
                case ATTRIBUTE_TYPE:
                case DOCUMENT_TYPE:
                    result.add(new ExportAction(store, shell, support, exportService, values, type));
                    break;
                default:
                    break;
            }
        });
        return result;
    }

    private ExportAction(MTStore store, Shell shell, MTQueryActionProvider.Support support,
            MTExportService exportService, List<Object> values, QueryBuilderFactory.QueryType type) {
        super(shell, Babel.getInstance().getString("ExportAction.title"),
                new HiDpiIcon(URLS.createURL("icon:t24/box_out.png")), support, values);
        this.store = store;
        this.exportService = exportService;
        this.type = type;
    }

    @Override
    public MTQueryActionProvider.Priority getPriority() {
        return MTQueryActionProvider.Priority.LOW;
    }

    @Override
    public Optional<String> getToolTip() {
        return Optional.of(Babel.getInstance().getString("ExportAction.description"));
    }

    @Override
    public boolean isEnabled() {
        // Enabled when something is selected or, failing that, when the result holds anything to
        // export.
        return !getValues().isEmpty() || !getSupport().getAllValues().isEmpty();
    }

    @Override
    public void performAction(Component invoker, Point p, MTRemoteChangeHandler errorHandler) {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle(Babel.getInstance().getString("ExportAction.title"));
        chooser.setFileFilter(new FileNameExtensionFilter(Babel.getInstance().getString("ExportAction.fileType"), EXTENSION));
        if (chooser.showSaveDialog(invoker) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File chosen = chooser.getSelectedFile();
        // The extension is checked case-insensitively: "Data.BMT" is kept as is, while "data"
        // becomes "data.bmt" in the same folder.
        File file = chosen.getName().toLowerCase().endsWith("." + EXTENSION) ? chosen
                : new File(chosen.getParentFile(), chosen.getName() + "." + EXTENSION);
        // A selection takes precedence over the whole result; values that are not history-enabled
        // carry no ID and are dropped, so the list can be empty.
        List<Long> ids = (getValues().isEmpty() ? getSupport().getAllValues() : getValues()).stream()
                .filter(MTHistoryEnabled.class::isInstance)
                .map(v -> ((MTHistoryEnabled) v).getID())
                .collect(Collectors.toList());
        // Completed in done on success and on failure alike, so the progress indicator always
        // ends.
        CompletableFuture<Void> progress = new CompletableFuture<>();
        getShell().showProgress(progress, Babel.getInstance().getString("ExportAction.exporting"));
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                MTExportConfig config = exportService.createConfig();
                config.setExportFile(file);
                // Removal history is left out of the exported file.
                config.setExportRemovalHistory(false);
                config.setLanguages(store.getCurrentLanguages());
                // Items are loaded by ID through a new query inside the worker, not taken from the
                // values held by the UI.
                MTQuery query = store.getCurrentWorkspace().createQuery();
                switch (type) {
                    case MODEL:
                        config.addContent(MTCompleteModel.class, query.models().select(ids));
                        break;
                    case LIST:
                        config.addContent(MTList.class, query.lists().select(ids));
                        break;
                    case ATTRIBUTE_TYPE:
                        config.addContent(MTAttributeType.class, query.attributeTypes().select(ids));
                        break;
                    // Reached only for DOCUMENT_TYPE, since getCompatible admits just these four
                    // result types.
                    default:
                        config.addContent(MTDocumentType.class, query.documentTypes().select(ids));
                        break;
                }
                exportService.runExport(config);
                return null;
            }

            @Override
            protected void done() {
                progress.complete(null);
                try {
                    get();
                    // The notice names only the file, not its folder.
                    getShell().addNotification(ShellNotification.newShellNotification(ShellNotification.Category.INFO,
                            Babel.getInstance().getString("ExportAction.done"), file.getName(), false, 16000L));
                } catch (Exception ex) {
                    // The error goes to the handler and is also shown in the query view, using the
                    // cause's message when get wrapped the failure.
                    errorHandler.unknownError(ex);
                    getSupport().showError(String.valueOf(ex.getCause() == null ? ex.getMessage() : ex.getCause().getMessage()));
                }
            }
        }.execute();
    }
}
