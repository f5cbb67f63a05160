package se.pelrabex.extender;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static se.pelrabex.extender.ModellingIT.service;
import static se.pelrabex.extender.ServerIT.call;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

import se.pelrabex.extensions.auth.ProductTicket;
import se.pelrabex.extensions.auth.Server;
import se.pelrabex.extensions.exportservice.MTExportService;
import se.pelrabex.extensions.importservice.MTImportService;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.ModelReference;
import se.pelrabex.extensions.store.connection.MTConnectionFactory;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.mt.server.ModelService;
import se.pelrabex.mt.server.RepositoryService;
import se.pelrabex.mt.server.ServletConnection;
import se.pelrabex.mt.server.ValueMap;

/**
 * The Lite shell's dashboard against a running server (server/run.sh start; skipped without
 * mt.server.url), through the shell's own data source as the server selection makes it: the user
 * signs in, makes two drafts that the list of the user's models then holds, asks for acceptance of the
 * first, whose mail (copied, with a display) names it, makes a second user the reviewer of the open
 * draft, whose list of models to review holds it, and removes the other draft while the first is open.
 * Through the store, a user who is neither owner nor administrator may write a model without a group
 * where the group may write, and not where it may only read.
 */
class ServerDashboardIT {

    private static final String DATA_SOURCE = "se.pelrabex.mt.drawingboard.server.ServerDrawingBoardDataSource";

    @AfterEach
    void stop() {
        ServerIT.stopSignedIn();
    }

    @Test
    void draftsAndReviewReachTheDashboardLists(@TempDir Path folder) throws Exception {
        String maintainer = "maintainer-" + UUID.randomUUID().toString().substring(0, 8) + "@localhost";
        ProductTicket ticket = ServerIT.startSignedIn(folder, maintainer);
        String url = System.getProperty("mt.server.url");
        BundleContext context = ExtensionFramework.getContext();
        MTStore store = service(MTStore.class);
        // The model extensions as the shell binds them: those registered when asked
        ServiceTracker<ModelExtension, ModelExtension> extensions = new ServiceTracker<>(context, ModelExtension.class, null);
        extensions.open();
        Server server = ticket.getServers().get(0);

        // The server selection's data source signs in
        Class<?> type = ServerIT.bundle("001_se").loadClass(DATA_SOURCE);
        Object source = type.getMethod("createServerDataSource", MTConnectionFactory.class, MTImportService.class,
                MTExportService.class, MTStore.class, Supplier.class).invoke(null, service(MTConnectionFactory.class),
                null, null, store, (Supplier<List<ModelExtension>>) () -> List.of(extensions.getServices(new ModelExtension[0])));
        call(source, "setServer", server);
        assertEquals("LOGGED_ON", ((Enum<?>) call(call(source, "login"), "getMessage")).name(),
                "the result of the sign-in");
        reload(source);

        // Two new drafts are the user's models
        ModelReference first = (ModelReference) await(call(source, "addModel", "PROCESS_MODEL", "First draft"));
        ModelReference second = (ModelReference) await(call(source, "addModel", "PROCESS_MODEL", "Second draft"));
        reload(source);
        assertEquals(Set.of(first.getUUID(), second.getUUID()), uuids(call(source, "getModelsAsMaintainer")),
                "the user's models");

        // The second user signs in, and is made reviewer of the first draft while it is open
        String reviewer = "reviewer-" + UUID.randomUUID().toString().substring(0, 8) + "@localhost";
        ServerIT.knownToServer(reviewer);
        String reviewerId = ServerIT.userIdOf(reviewer);
        String reviewerTicket = ServerIT.ticketOf(reviewer, server.getID());
        assertTrue(new ServletConnection(url, () -> reviewerTicket).syncMe(), "the reviewer is synced");
        MTModel open = (MTModel) await(call(source, "loadModel", first));
        if (!GraphicsEnvironment.isHeadless()) {
            assertTrue(copiedForAcceptance(open.load()).contains(first.getUUID()),
                    "the text of the mail that asks for acceptance of the draft");
        }
        MTUserHeader reviewerUser = store.getServer().findUser(reviewerId);
        store.getModelStore().setReviewers(Map.of(open, Set.of(reviewerUser)));
        ServletConnection reviewerSession = new ServletConnection(url, () -> reviewerTicket);
        serverCall(reviewerSession, RepositoryService.class, "getLiteRepository");
        @SuppressWarnings("unchecked")
        List<ValueMap> toReview = (List<ValueMap>) serverCall(reviewerSession, ModelService.class,
                "getModelsByWorkflowRole", "REVIEWER");
        assertEquals(List.of(first.getUUID()), toReview.stream().map(vm -> vm.getString("uuid")).toList(),
                "the reviewer's models to review");

        // The other draft is removed on a connection of its own while the first one is open
        assertEquals(Boolean.TRUE, await(call(source, "removeModel", second)), "the second draft is removed");
        await(call(source, "closeCurrentModel"));
        reload(source);
        assertEquals(Set.of(first.getUUID()), uuids(call(source, "getModelsAsMaintainer")), "the user's models");
        await(call(source, "logout"));
    }

    @Test
    void groupRightsCountOnAModelWithoutGroup(@TempDir Path folder) throws Exception {
        String member = "member-" + UUID.randomUUID().toString().substring(0, 8) + "@localhost";
        String owner = "owner-" + UUID.randomUUID().toString().substring(0, 8) + "@localhost";
        Server server = ServerIT.startSignedIn(folder, member, owner).getServers().get(0);
        String ownerTicket = ServerIT.ticketOf(owner, server.getID());
        assertTrue(new ServletConnection(System.getProperty("mt.server.url"), () -> ownerTicket).syncMe(),
                "the owner is synced");
        MTStore store = service(MTStore.class);
        MTConnectionFactory connections = service(MTConnectionFactory.class);
        connections.connectToServer(server).open();
        connections.connectToServerRepository(store.getServer().findLiteRepository()).open();
        MTCompleteModel model = store.getCurrentWorkspace().createModel(
                service(ModelExtension.class).getModelTypes().iterator().next(), UUID.randomUUID().toString());
        model.setTitle("Group model");
        model.save();

        // The model belongs to the other user and to no group; the group may write, then only read
        for (boolean groupWrite : new boolean[] {true, false}) {
            try (Connection db = DriverManager.getConnection(System.getProperty("mt.db.url"),
                    System.getProperty("mt.db.user"), System.getProperty("mt.db.password"));
                    PreparedStatement update = db.prepareStatement("update model set fk_owner = ?, fk_group = null, "
                            + "group_read = 1, group_write = ?, all_read = 0, all_write = 0 where model_id = ?")) {
                update.setString(1, ServerIT.userIdOf(owner));
                update.setBoolean(2, groupWrite);
                update.setLong(3, model.getID());
                assertEquals(1, update.executeUpdate(), "the model's row");
            }
            assertEquals(groupWrite, store.getModelStore().findModel(model.getID()).canUserWrite(),
                    "the member may write where the group may write");
        }
    }

    /**
     * Opens the dashboard's dialog that sends the model for acceptance, copies the text of its mail
     * and gives the clipboard's text.
     */
    private static String copiedForAcceptance(MTCompleteModel model) throws Exception {
        Class<?> type = ServerIT.bundle("001_se").loadClass("se.pelrabex.mt.workflow.SendForAcceptanceDialog");
        JDialog[] dialog = new JDialog[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                dialog[0] = (JDialog) type.getConstructor(Frame.class, boolean.class, MTCompleteModel.class)
                        .newInstance(null, false, model);
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException(ex);
            }
            List<JButton> buttons = new ArrayList<>();
            collect(dialog[0].getContentPane(), buttons);
            // Send, Copy, Cancel
            buttons.get(1).doClick();
            dialog[0].dispose();
        });
        return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
    }

    private static void collect(Container container, List<JButton> buttons) {
        for (Component child : container.getComponents()) {
            if (child instanceof JButton button && !button.getText().isEmpty()) {
                buttons.add(button);
            } else if (child instanceof Container inner) {
                collect(inner, buttons);
            }
        }
    }

    /** Reloads the data source and waits until it tells that its data are loaded. */
    private static void reload(Object source) throws Exception {
        Class<?> listenerType = source.getClass().getClassLoader().loadClass(DATA_SOURCE + "$DataSourceListener");
        CompletableFuture<Void> loaded = new CompletableFuture<>();
        Object listener = Proxy.newProxyInstance(listenerType.getClassLoader(), new Class<?>[] {listenerType},
                (proxy, method, args) -> {
                    if (method.getName().equals("dataLoaded")) {
                        loaded.complete(null);
                    }
                    return method.getName().equals("equals") ? proxy == args[0] : null;
                });
        call(source, "addDataSourceListener", listener);
        call(source, "reload");
        loaded.get(60, TimeUnit.SECONDS);
        call(source, "removeDataSourceListener", listener);
    }

    private static Set<String> uuids(Object references) {
        return ((List<?>) references).stream().map(ref -> ((ModelReference) ref).getUUID()).collect(Collectors.toSet());
    }

    /** The outcome of a work chain of the data source. */
    private static Object await(Object chain) throws Exception {
        return ((CompletableFuture<?>) call(chain, "done")).get(60, TimeUnit.SECONDS);
    }

    /** A call of the store servlet, as the client's remote data source makes it. */
    private static Object serverCall(ServletConnection session, Class<?> service, String name, Object... args)
            throws Exception {
        for (Method method : service.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                return session.call(service, method, args, false, false);
            }
        }
        throw new AssertionError("no method " + name + " on " + service);
    }
}
