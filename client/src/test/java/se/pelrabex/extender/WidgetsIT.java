package se.pelrabex.extender;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.Point;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.ServiceReference;

import se.pelrabex.extensions.auth.UserIdentity;
import se.pelrabex.extensions.configuration.ApplicationSettings;
import se.pelrabex.extensions.datasources.DataSourceFactory;
import se.pelrabex.extensions.datasources.LocalDataSource;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.connection.MTConnectionFactory;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.ui.BrowserService;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.widgets.MultiChooserWidget;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;

/**
 * The shell's standard widgets and application settings as the plug-ins get them, in a local
 * repository: the settings of the application profile, the renderer and the model chooser of the
 * widget factory, and the plug-ins that need the factory.
 */
class WidgetsIT {

    private static final String CORE = "se.pelrabex.core.diagrams.ModelingExtensions";

    @TempDir
    Path folder;

    @AfterEach
    void stop() {
        ExtensionFramework.close();
    }

    @Test
    void widgetsShowAndChooseModels() throws Exception {
        System.setProperty("2c8.appdata.local", folder.toString());
        System.setProperty("2c8.appdata.settings", folder.resolve("settings").toString());
        ExtensionFramework.start();
        MTStore store = ModellingIT.service(MTStore.class.getName(), null);
        DataSourceFactory factory = ModellingIT.service(DataSourceFactory.class.getName(), null);
        // The user, as the sign-in registers it; the application settings are the shell's own.
        UserIdentity user = standIn(UserIdentity.class, Map.of("getUserId", "widgets-user", "getEmail",
                "widgets@example.com", "getFirstName", "Test", "getLastName", "User"));
        ExtensionFramework.getContext().registerService(UserIdentity.class, user, null);
        ServiceReference<ApplicationSettings> settings =
                ExtensionFramework.getContext().getServiceReference(ApplicationSettings.class);
        assertEquals("001_se", settings.getBundle().getSymbolicName());

        LocalDataSource dataSource = factory.createLocalDataSource(folder.resolve("repository").toFile());
        dataSource.create("local", new String(WidgetsIT.class.getResourceAsStream("/default_config.mtc").readAllBytes(),
                StandardCharsets.UTF_8), null, user);
        dataSource.close();
        MTConnectionFactory connections = ModellingIT.service(MTConnectionFactory.class.getName(), null);
        connections.connectToLocalRepository(null, folder.resolve("repository").toFile()).open();
        store.getCurrentRepository().createDefaultDescriptionType();

        // Two models; a symbol takes its label font from the application settings.
        ModelExtension core = ModellingIT.service(ModelExtension.class.getName(), CORE);
        MTModelHeader orders = model(store, core, "Order handling");
        model(store, core, "Invoicing");
        SymbolType process = core.getSymbolTypes().stream().filter(type -> type.getID().equals("PROCESS"))
                .findFirst().orElseThrow();
        MTCompleteSymbol symbol = store.getCurrentWorkspace().createSymbol(process.getVariants().get(0),
                UUID.randomUUID().toString());
        store.getCurrentLanguages().forEach(language -> symbol.setTitle(language, "Receive order"));
        symbol.save();
        ((MTCompleteModel) orders).addSymbol(symbol, new Point(40, 40)).save();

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
        ExtensionFramework.getContext().registerService(Shell.class, standIn(Shell.class, Map.of()), null);
        ModellingIT.service(BrowserService.class.getName(), null);
    }

    private static MTModelHeader model(MTStore store, ModelExtension core, String title) throws Exception {
        ModelType type = core.getModelTypes().stream().filter(t -> t.getID().equals("PROCESS_MODEL"))
                .findFirst().orElseThrow();
        MTCompleteModel model = store.getCurrentWorkspace().createModel(type, UUID.randomUUID().toString());
        model.setTitle(title);
        model.save();
        return model;
    }

    /** A service whose methods answer the given values, and null otherwise. */
    private static <T> T standIn(Class<T> type, Map<String, Object> answers) {
        return type.cast(Proxy.newProxyInstance(WidgetsIT.class.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> switch (method.getName()) {
                    case "equals" -> proxy == args[0];
                    case "hashCode" -> System.identityHashCode(proxy);
                    case "toString" -> "Test " + type.getSimpleName();
                    default -> answers.containsKey(method.getName()) ? answers.get(method.getName())
                            : method.getReturnType() == boolean.class ? false
                            : Collection.class.isAssignableFrom(method.getReturnType()) ? List.of()
                            : method.getReturnType() == Optional.class ? Optional.empty() : null;
                }));
    }
}
