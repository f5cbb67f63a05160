/*
 * Export service that opens the full ExportWizard on the shared Context. showExportDialog hands
 * the wizard's creation to the Shell's unsaved-changes check, so the wizard is built and shown
 * only inside that callback. Shell, store, serializer factory, widget factory, icon factory,
 * content selector factory and plugin contents are injected through bind and unbind methods, each
 * unbind setting its value to null, and the wizard reads them all from the Context. createConfig
 * returns no configuration.
 */
package se.pelrabex.mt.exp;

import java.io.File;

import javax.swing.JFrame;

import org.osgi.service.component.ComponentContext;

import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.exportservice.ExportConfig;
import se.pelrabex.extensions.exportservice.ExportService;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.extensions.xml.PluginContent;
import se.pelrabex.extensions.xml.XMLSerializerFactory;
import se.pelrabex.mt.exp.ui.ExportWizard;

public class ExportServiceImpl implements ExportService {
    /**
     * Passed whole to the wizard, so every service bound here is what the wizard sees; the shell
     * must be bound before showExportDialog, which dereferences it.
     */
    private Context ctx = new Context();

    @Override
    public ExportConfig createConfig() {
        return null;
    }

    @Override
    public String getDescription() {
        return Babel.getInstance().getString("MTExportService.description");
    }

    @Override
    public String getTitle() {
        return Babel.getInstance().getString("MTExportService.title");
    }

    @Override
    public void run(ExportConfig config, File output, se.pelrabex.extensions.ui.ProgressCallback progress) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void showExportDialog(final JFrame parent, ExportConfig profile) {
        // Whether and when the wizard opens is decided by the Shell's handling of unsaved changes.
        ctx.getShell().runWithCheckForUnsavedChanges(Babel.getInstance().getString("ExportServiceImpl.exporting"), () -> {
            ExportWizard wizard = new ExportWizard(parent, true, ctx);
            wizard.setLocationRelativeTo(parent);
            wizard.setVisible(true);
        });
    }

    protected void bindShell(Shell shell) {
        ctx.setShell(shell);
    }

    protected void unbindShell(Shell shell) {
        ctx.setShell(null);
    }

    protected void bindStore(MTStore store) {
        ctx.setStore(store);
    }

    protected void unbindStore(MTStore store) {
        ctx.setStore(null);
    }

    protected void bindXMLSerializerFactory(XMLSerializerFactory factory) {
        ctx.setSerializerFactory(factory);
    }

    protected void unbindXMLSerializerFactory(XMLSerializerFactory factory) {
        ctx.setSerializerFactory(null);
    }

    protected void bindWidgetFactory(WidgetFactory factory) {
        ctx.setWidgetFactory(factory);
    }

    protected void unbindWidgetFactory(WidgetFactory factory) {
        ctx.setWidgetFactory(null);
    }

    protected void bindDrawableIconFactory(DrawableIconFactory factory) {
        ctx.setIconFactory(factory);
    }

    protected void unbindDrawableIconFactory(DrawableIconFactory factory) {
        ctx.setIconFactory(null);
    }

    protected void bindContentSelectorFactory(ContentSelectorFactory factory) {
        ctx.setContentSelectorFactory(factory);
    }

    protected void unbindContentSelectorFactory(ContentSelectorFactory factory) {
        ctx.setContentSelectorFactory(null);
    }

    /**
     * Plugin contents are added and removed one at a time, so the Context can hold several at
     * once.
     */
    protected void addPluginContent(se.pelrabex.extensions.xml.PluginContent content) {
        ctx.addPluginContent(content);
    }

    protected void removePluginContent(se.pelrabex.extensions.xml.PluginContent content) {
        ctx.removePluginContent(content);
    }

    /**
     * Activation and deactivation do no work; all state arrives through the bind methods.
     */
    protected void activate(ComponentContext ctx) {
    }

    protected void deactivate(ComponentContext ctx) {
    }
}
