/*
 * Exports only the model shown in the currently selected page to a .bmt file. showExportDialog
 * asks for a target file, checks in a background worker whether the model has breakdowns, asks
 * whether to include them when there are some, and then starts ExportCurrentWorker. That worker
 * builds a CUSTOM ExportContent holding a single model query and the store's current languages,
 * and runs MTExporter on it. The Shell's busy flag stays set while either worker runs and is
 * cleared on cancel, on failure and on completion. Services and plugin contents reach the shared
 * Context through the bind and unbind methods, and each unbind sets its value to null.
 */
package se.pelrabex.mt.exp;

import java.awt.Component;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import org.osgi.service.component.ComponentContext;

import se.pelrabex.extensions.exportservice.ExportConfig;
import se.pelrabex.extensions.exportservice.ExportService;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.query.MTModelQuery;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.ShellNotification;
import se.pelrabex.extensions.xml.PluginContent;
import se.pelrabex.extensions.xml.XMLSerializerFactory;
import se.pelrabex.mt.ui.UISwingUtils;

public class ExportCurrentImpl implements ExportService {
    /**
     * Static, so every instance shares it; it starts at the user's home directory and becomes the
     * parent folder of the last chosen file.
     */
    private static File lastDir = new File(System.getProperty("user.home"));
    /**
     * Filled by the bind methods; the shell, binder, store and serializer factory must all be
     * bound before an export starts, since they are dereferenced without null checks.
     */
    private Context ctx = new Context();

    @Override
    public ExportConfig createConfig() {
        return null;
    }

    @Override
    public String getDescription() {
        return Babel.getInstance().getString("ExportCurrentImpl.description");
    }

    @Override
    public String getTitle() {
        return Babel.getInstance().getString("ExportCurrentImpl.title");
    }

    @Override
    public void run(ExportConfig config, File output, se.pelrabex.extensions.ui.ProgressCallback progress) {
    }

    @Override
    public void showExportDialog(JFrame parent, ExportConfig profile) {
        // Nothing happens, and no message appears, when no page is selected or the page does not
        // show a model header.
        ctx.getBinder().getSelectedPage().ifPresent((page) -> {
            Object content = page.getContent();
            if (content instanceof MTModelHeader) {
                MTModelHeader model = (MTModelHeader)content;
                // A cancelled file dialog returns null and ends the action before the busy flag is
                // set.
                File file = selectFile(parent);
                if (file != null) {
                    ctx.getShell().setBusy(true);
                    // findBreakdowns runs in doInBackground off the event thread; done runs on the
                    // event thread, where the dialogs are shown.
                    new SwingWorker<Boolean, Void>() {
                        @Override
                        protected Boolean doInBackground() throws Exception {
                            return !model.findBreakdowns().isEmpty();
                        }

                        @Override
                        protected void done() {
                            try {
                                boolean hasBreakdowns = get();
                                boolean includeBreakdowns = false;
                                // The question is asked only when breakdowns exist; otherwise
                                // includeBreakdowns stays false.
                                if (hasBreakdowns) {
                                    // Busy is cleared while the modal question is shown and set
                                    // again once it is answered.
                                    ctx.getShell().setBusy(false);
                                    int result = JOptionPane.showConfirmDialog(parent,
                                            Babel.getInstance().getString("ExportCurrentImpl.includeBreakdownsMsg"),
                                            Babel.getInstance().getString("ExportCurrentImpl.includeBreakdownsTitle"),
                                            JOptionPane.YES_NO_CANCEL_OPTION);
                                    // Cancel leaves busy already cleared. Closing the dialog
                                    // returns CLOSED_OPTION (-1), which is neither CANCEL_OPTION
                                    // nor YES_OPTION, so the export then proceeds without
                                    // breakdowns.
                                    if (result == JOptionPane.CANCEL_OPTION)
                                        return;
                                    ctx.getShell().setBusy(true);
                                    includeBreakdowns = result == JOptionPane.YES_OPTION;
                                }

                                // Busy stays set here; the new worker's done clears it.
                                new ExportCurrentWorker(file, model, includeBreakdowns, parent).execute();

                            } catch (InterruptedException | ExecutionException ex) {
                                Logger.getLogger(ExportCurrentImpl.class.getName()).log(Level.SEVERE, null, ex);
                                ctx.getShell().setBusy(false);
                                // get wraps a failure of doInBackground in ExecutionException, so
                                // the wrapped cause is shown when present.
                                Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
                                JOptionPane.showMessageDialog(parent, cause.toString(),
                                        ExportCurrentImpl.this.getTitle(), JOptionPane.ERROR_MESSAGE);
                            }
                        }
                    }.execute();
                }
            }
        });
    }

    private File selectFile(Component parent) {
        String dialogTitle = Babel.getInstance().getString("ContentSelectionView.selectExportFile");
        String okButtonText = Babel.getInstance().getString("text.ok");
        String fileDescription = Babel.getInstance().getString("ContentSelectionView.fileDescription");

        // Limits the dialog to the .bmt extension and opens it in the remembered folder.
        File file = UISwingUtils.selectFile(parent,
                1,
                lastDir, dialogTitle, okButtonText,
                fileDescription, new String[] {".bmt"});

        if (file != null) {
            // Only a confirmed choice moves lastDir; a cancelled one keeps the previous folder.
            lastDir = file.getParentFile();
        }

        return file;
    }

    protected void bindStore(MTStore store) {
        this.ctx.setStore(store);
    }

    protected void unbindStore(MTStore store) {
        this.ctx.setStore(null);
    }

    protected void bindXMLSerializerFactory(XMLSerializerFactory factory) {
        this.ctx.setSerializerFactory(factory);
    }

    protected void unbindXMLSerializerFactory(XMLSerializerFactory factory) {
        this.ctx.setSerializerFactory(null);
    }

    protected void bindBinder(Binder binder) {
        ctx.setBinder(binder);
    }

    protected void unbindBinder(Binder binder) {
        ctx.setBinder(null);
    }

    protected void bindShell(Shell shell) {
        ctx.setShell(shell);
    }

    protected void unbindShell(Shell shell) {
        ctx.setShell(null);
    }

    protected void addPluginContent(PluginContent content) {
        ctx.addPluginContent(content);
    }

    protected void removePluginContent(PluginContent content) {
        ctx.removePluginContent(content);
    }

    protected void activate(ComponentContext ctx) {
    }

    protected void deactivate(ComponentContext ctx) {
    }

    /**
     * Runs a single-model export in the background and reports the result through the Shell.
     */
    private class ExportCurrentWorker extends SwingWorker<Void, Void> {
        private File file;
        private MTModelHeader model;
        private boolean includeBreakdowns;
        private JFrame parent;

        public ExportCurrentWorker(File file, MTModelHeader model, boolean includeBreakdowns, JFrame parent) {
            this.file = file;
            this.model = model;
            this.includeBreakdowns = includeBreakdowns;
            this.parent = parent;
        }

        @Override
        protected Void doInBackground() throws Exception {
            ExportContent content = new ExportContent(ctx.getStore(),
                    ctx.getPluginContents());
            content.setContentType(ExportContent.ContentType.CUSTOM);
            MTModelQuery query = ctx.getStore().getCurrentWorkspace().createQuery().models();
            // With breakdowns the query selects a subset built from the model's ID; without them
            // it selects exactly that one ID.
            if (includeBreakdowns) {
                query = query.selectSubset(new ArrayList<Long>(Arrays.asList(model.getID())), false);
            } else {
                query = query.select(new ArrayList<Long>(Arrays.asList(model.getID())));
            }
            content.setQuery(MTCompleteModel.class, query);
            // Languages are the store's current languages, not a user choice.
            content.setLanguages(ctx.getStore().getCurrentLanguages());

            MTExporter exporter = new MTExporter(ctx.getStore(), content, ctx.getSerializerFactory());
            exporter.setExportFile(file);
            // Removal history is never written for this export.
            exporter.setExportRemovalHistory(false);

            // Progress reports are dropped and the export is never aborted; only log messages are
            // passed on, to java.util.logging at INFO level.
            exporter.runExport(new ProgressCallback() {
                @Override
                public void startCurrent(String text, boolean indeterminate) {}

                @Override
                public void setCurrentProgress(int value) {}

                @Override
                public void setTotalProgress(int value) {}

                @Override
                public boolean isAborted() {
                    return false;
                }

                @Override
                public void log(String message) {
                    Logger.getLogger(ExportCurrentImpl.this.getClass().getName()).info(message);
                }
            });

            Thread.sleep(500);

            return null;
        }

        /**
         * On success a notification is added. Any failure is rethrown as a RuntimeException on the
         * event thread, and the finally block clears busy in both cases.
         */
        @Override
        protected void done() {
            try {
                get();
                ctx.getShell().addNotification(ShellNotification.newShellNotification(
                        ShellNotification.Category.INFO,
                        Babel.getInstance().getString("ExportCurrentImpl.exportSuccessMsg"),
                        ""));
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            } finally {
                ctx.getShell().setBusy(false);
            }
        }
    }
}
