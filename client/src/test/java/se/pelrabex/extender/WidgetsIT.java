package se.pelrabex.extender;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.ServiceReference;

import se.pelrabex.extensions.auth.UserIdentity;
import se.pelrabex.extensions.configuration.ApplicationSettings;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.ui.BrowserService;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.widgets.MultiChooserWidget;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.ui.table.MTQueryTableModel.QueryResultRow;

/**
 * The shell's standard widgets and application settings as the plug-ins get them, in a local
 * repository: the settings of the application profile, the renderer and the model chooser of the
 * widget factory, and the plug-ins that need the factory.
 */
class WidgetsIT {

    @TempDir
    Path folder;

    @AfterEach
    void stop() {
        ExtensionFramework.close();
    }

    @Test
    void widgetsShowAndChooseModels() throws Exception {
        ModellingIT.start(folder);
        MTStore store = ModellingIT.service(MTStore.class);
        // The user, as the sign-in registers it; the application settings are the shell's own.
        ExtensionFramework.getContext().registerService(UserIdentity.class, new ModellingIT.TestUser(), null);
        ServiceReference<ApplicationSettings> settings =
                ExtensionFramework.getContext().getServiceReference(ApplicationSettings.class);
        assertEquals("001_se", settings.getBundle().getSymbolicName());

        ModellingIT.connect(ModellingIT.createRepository(folder.resolve("repository").toFile(), "local",
                ModellingIT.configuration()));
        store.getCurrentRepository().createDefaultDescriptionType();

        // Two models; a symbol takes its label font from the application settings.
        MTCompleteModel orders = ModellingIT.processModel(store, "Order handling");
        ModellingIT.processModel(store, "Invoicing");
        ModellingIT.addSymbol(store, orders, ModellingIT.coreSymbolType("PROCESS"), "Receive order", new Point(40, 40));

        WidgetFactory widgets = ModellingIT.service(WidgetFactory.class.getName(), null);
        JLabel label = (JLabel) widgets.createListRendererWidget().getListCellRendererComponent(new JList<>(),
                orders, 0, false, false);
        assertEquals("Order handling", label.getText());
        assertNotNull(label.getIcon(), "model type icon");

        // The model chooser of the query filters, opened on the models chosen before.
        CompletableFuture<List<MTModelHeader>> chosen = new CompletableFuture<>();
        SwingUtilities.invokeAndWait(() -> {
            MultiChooserWidget<MTModelHeader> chooser = widgets.getMultiChooserWidget(MTModelHeader.class);
            chooser.reset();
            chooser.setPreselectedValues(List.of(orders));
            chooser.findChosenValues(chosen::complete);
        });
        assertEquals(List.of(orders), chosen.get(30, TimeUnit.SECONDS));

        // The browser, which requires the factory, comes up with it and the shell registered as
        // the client does.
        ExtensionFramework.getContext().registerService(Shell.class, (Shell) ModellingIT.standIn(Map.of(), Shell.class),
                null);
        ModellingIT.service(BrowserService.class.getName(), null);
    }

    @Test
    void browserListsModels() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        ModellingIT.openRepository(folder);
        MTStore store = ModellingIT.service(MTStore.class);
        ModellingIT.processModel(store, "Order handling");
        ModellingIT.processModel(store, "Invoicing");
        ExtensionFramework.getContext().registerService(Shell.class, (Shell) ModellingIT.standIn(Map.of(), Shell.class),
                null);
        ModellingIT.<BrowserService>service(BrowserService.class.getName(), null).showBrowser();

        // The browser opens; Find on its Models tab lists the repository's models by title.
        JTabbedPane tabs = (JTabbedPane) RichTextIT.find(c -> c instanceof JTabbedPane t && t.indexOfTab("Models") >= 0);
        JTable table = RichTextIT.onEdt(() -> {
            Component models = tabs.getComponentAt(tabs.indexOfTab("Models"));
            ((JButton) RichTextIT.find(models, c -> c instanceof JButton b && "Find".equals(b.getText()))).doClick();
            return (JTable) RichTextIT.find(models, c -> c instanceof JTable);
        });
        RichTextIT.waitFor(() -> RichTextIT.onEdt(() -> {
            List<String> titles = new ArrayList<>();
            for (int row = 0; row < table.getRowCount(); row++) {
                QueryResultRow result = (QueryResultRow) table.getValueAt(row, 0);
                titles.add(result.isLoaded() ? ((MTModelHeader) result.getValue()).getTitle() : null);
            }
            return titles.equals(List.of("Invoicing", "Order handling"));
        }), "the models listed");
        // The Revision column, second, shows a new model's revision number.
        assertEquals("1", RichTextIT.onEdt(() ->
                ((JLabel) table.prepareRenderer(table.getCellRenderer(0, 1), 0, 1)).getText()));
        RichTextIT.disposeWindows();
    }
}
