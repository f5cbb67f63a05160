/*
 * Imports .bmt files through a file chooser followed by a wizard. Each bind and set method stores
 * a service in one shared Context. The add and remove methods update its collections of plugin
 * content, data providers and model extensions, and that Context is handed to each wizard.
 * showImportDialog runs inside the shell's runWithCheckForUnsavedChanges, asks for a file, and
 * opens the wizard only when a file was chosen. The chooser's start directory is shared by all
 * instances.
 */
package se.pelrabex.mt.imp;

import java.awt.Component;
import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JFrame;

import org.osgi.service.component.ComponentContext;

import se.pelrabex.extensions.activation.Activation;
import se.pelrabex.extensions.auth.ProductTicket;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.exportservice.BMTConverter;
import se.pelrabex.extensions.importservice.ImportConfig;
import se.pelrabex.extensions.importservice.ImportService;
import se.pelrabex.extensions.merge.MTMerger;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.plugin.MTDataProvider;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.extensions.xml.PluginContent;
import se.pelrabex.extensions.xml.XMLSerializerFactory;
import se.pelrabex.mt.imp.ui.ImportWizard;
import se.pelrabex.mt.ui.UISwingUtils;

public class ImportServiceImpl implements ImportService {

    /**
     * Static, so every instance shares it; it starts at the user's home directory and moves to the
     * folder of each file chosen.
     */
    private static File lastDir = new File(System.getProperty("user.home"));
    /**
     * Collects every service handed in through the bind, set, add and remove methods, and is
     * passed to each wizard.
     */
    private final Context ctx = new Context();

    public ImportServiceImpl() {
    }

    @Override
    public ImportConfig createConfig() {
        return null;
    }

    @Override
    public String getDescription() {
        return Babel.getInstance().getString("ImportService.description");
    }

    @Override
    public String getTitle() {
        return Babel.getInstance().getString("ImportService.title");
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public void run(ImportConfig config, File input, ProgressCallback callback) throws IOException, MTAccessException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void showImportDialog(JFrame parent, ImportConfig profile) {
        // File selection and the wizard run in the lambda given to the shell with the localized
        // importing text, so neither runs unless the shell calls it.
        ctx.getShell().runWithCheckForUnsavedChanges(Babel.getInstance().getString("ImportServiceImpl.importing"), () -> {
            File file = selectFile(parent);
            // A null file means nothing was chosen, and no wizard is opened.
            if (file != null) {
                ImportWizard wizard = new ImportWizard(ctx, parent, true, file);
                // Placed relative to the parent before it is made visible.
                wizard.setLocationRelativeTo(parent);
                wizard.setVisible(true);
            }
        });
    }

    /**
     * Files only, filtered to the .bmt extension and starting in lastDir; a null result is
     * returned as is and leaves lastDir unchanged.
     */
    private File selectFile(Component parent) {
        File file = UISwingUtils.selectFile(
                parent,
                JFileChooser.FILES_ONLY,
                lastDir,
                Babel.getInstance().getString("ImportService.selectFileTitle"),
                Babel.getInstance().getString("text.ok"),
                Babel.getInstance().getString("ImportService.selectFileDescr"),
                new String[]{".bmt"});
        if (file != null) {
            // The chosen file's folder becomes the start directory for the next chooser.
            lastDir = file.getParentFile();
        }
        return file;
    }

    protected void activate(ComponentContext ctx) {
    }

    protected void deactivate(ComponentContext ctx) {
    }

    protected void bindStore(MTStore store) {
        ctx.setStore(store);
    }

    protected void bindXMLSerializerFactory(XMLSerializerFactory factory) {
        ctx.setXmlSerializerFactory(factory);
    }

    protected void bindMerger(MTMerger merger) {
        ctx.setMerger(merger);
    }

    protected void bindBinder(Binder binder) {
        ctx.setBinder(binder);
    }

    protected void bindShell(Shell shell) {
        ctx.setShell(shell);
    }

    protected void bindConverter(BMTConverter converter) {
        ctx.setConverter(converter);
    }

    protected void bindWidgetFactory(WidgetFactory widgetFactory) {
        ctx.setWidgetFactory(widgetFactory);
    }

    protected void bindDrawableIconFactory(DrawableIconFactory drawableIconFactory) {
        ctx.setDrawableIconFactory(drawableIconFactory);
    }

    protected void setProduct(ProductTicket product) {
        ctx.setProduct(product);
    }

    protected void bindActivation(Activation activation) {
        ctx.setActivation(activation);
    }

    protected void addPluginContent(PluginContent content) {
        ctx.addPluginContent(content);
    }

    protected void removePluginContent(PluginContent content) {
        ctx.removePluginContent(content);
    }

    protected void addDataProvider(MTDataProvider dataProvider) {
        ctx.addDataProvider(dataProvider);
    }

    protected void removeDataProvider(MTDataProvider dataProvider) {
        ctx.removeDataProvider(dataProvider);
    }

    protected void addModelExtension(final ModelExtension extension) {
        ctx.addModelExtension(extension);
    }

    protected void removeModelExtension(final ModelExtension extension) {
        ctx.removeModelExtension(extension);
    }
}
