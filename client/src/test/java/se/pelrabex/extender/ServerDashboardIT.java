package se.pelrabex.extender;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static se.pelrabex.extender.ModellingIT.service;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

import se.pelrabex.extensions.auth.AuthService;
import se.pelrabex.extensions.auth.ProductTicket;
import se.pelrabex.extensions.auth.Server;
import se.pelrabex.extensions.auth.UserIdentity;
import se.pelrabex.extensions.configuration.ApplicationSettings;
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
import se.pelrabex.standin.SignInStandIn;

/**
 * The Lite shell's dashboard against a running server (server/run.sh start; skipped without
 * mt.server.url), through the shell's own data source as the server selection makes it: the user
 * signs in, makes two drafts that the list of the user's models then holds, asks for acceptance of the
 * first, whose mail (copied, with a display) names it, makes a second user the reviewer of the open
 * draft, whose list of models to review holds it, and removes the other draft while the first is open.
 */
class ServerDashboardIT {

    private static final String DATA_SOURCE = "se.pelrabex.mt.drawingboard.server.ServerDrawingBoardDataSource";

    @TempDir
    Path folder;

    private SignInStandIn standIn;

    @AfterEach
    void stop() {
        ExtensionFramework.close();
        if (standIn != null) {
            standIn.stop();
        }
    }

    @Test
    void draftsAndReviewReachTheDashboardLists() throws Exception {
        String url = System.getProperty("mt.server.url", "");
        assumeFalse(url.isBlank(), "no server given: run with -Dmt.server.url against server/run.sh start");
        int idpPort = freePort();
        int asPort = freePort();
        standIn = new SignInStandIn(idpPort, asPort);
        standIn.start();
        standIn.grantTicket(Map.of());
        System.setProperty("standin.server.url", url);
        System.setProperty("se.pelrabex.idpHost", "http://localhost:" + idpPort);
        System.setProperty("se.pelrabex.asHost", "http://localhost:" + asPort);
        storeAccountServiceKey(get("http://localhost:" + idpPort + "/idp-web/ws/api/v1/keys", null));

        String maintainer = "maintainer-" + UUID.randomUUID().toString().substring(0, 8) + "@localhost";
        Files.createDirectories(folder.resolve("roaming/auth"));
        Files.writeString(folder.resolve("roaming/auth/session"), maintainer);
        ServerIT.knownToServer(maintainer);
        System.setProperty("2c8.appdata.roaming", folder.resolve("roaming").toString());
        System.setProperty("2c8.appdata.local", folder.resolve("local").toString());
        System.setProperty("2c8.appdata.settings", folder.resolve("settings").toString());
        System.setProperty("2c8.product", "lite");
        System.setProperty("2c8.version", "2026.1.0");
        ExtensionFramework.start();
        BundleContext context = ExtensionFramework.getContext();
        Class<?> auth = bundle("020_auth").loadClass("se.pelrabex.mt.auth.MTAuth");
        auth.getMethod("startProduct").invoke(null);
        context.registerService(AuthService.class, (AuthService) auth.getMethod("getAuthService").invoke(null), null);
        ProductTicket ticket = (ProductTicket) auth.getMethod("getProductTicket").invoke(null);
        context.registerService(ProductTicket.class, ticket, null);
        context.registerService(UserIdentity.class, (UserIdentity) auth.getMethod("getUserIdentity").invoke(null), null);
        context.registerService(ApplicationSettings.class, new ModellingIT.TestSettings(), null);
        MTStore store = service(MTStore.class);
        // The model extensions as the shell binds them: those registered when asked
        ServiceTracker<ModelExtension, ModelExtension> extensions = new ServiceTracker<>(context, ModelExtension.class, null);
        extensions.open();
        Server server = ticket.getServers().get(0);

        // The server selection's data source signs in
        Class<?> type = bundle("001_se").loadClass(DATA_SOURCE);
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
        String access = field(get("http://localhost:" + idpPort + "/idp-web/ws/api/v1/token", reviewer), "bearer");
        String reviewerId = field(get("http://localhost:" + asPort + "/as-web/ws/api/v1/users/me", access), "uuid");
        String reviewerTicket = field(get("http://localhost:" + asPort + "/as-web/ws/api/v1/users/me/servers/"
                + server.getID() + "/ticket", access), "ticket");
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

    /**
     * Opens the dashboard's dialog that sends the model for acceptance, copies the text of its mail
     * and gives the clipboard's text.
     */
    private static String copiedForAcceptance(MTCompleteModel model) throws Exception {
        Class<?> type = bundle("001_se").loadClass("se.pelrabex.mt.workflow.SendForAcceptanceDialog");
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

    /** Calls the public method of the name that takes as many arguments. */
    private static Object call(Object target, String name, Object... args) throws Exception {
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        throw new AssertionError("no method " + name + " on " + target.getClass());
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

    /** Stores the account service's public key (PEM) in the server's settings, as activation does. */
    private static void storeAccountServiceKey(String keys) throws Exception {
        String pem = field(keys, "public-key").replace("\\n", "").replaceAll("-----[A-Z ]+-----", "");
        try (Connection db = DriverManager.getConnection(System.getProperty("mt.db.url"),
                System.getProperty("mt.db.user"), System.getProperty("mt.db.password"));
                PreparedStatement delete = db.prepareStatement("delete from server_settings where setting_id = ?");
                PreparedStatement id = db.prepareStatement("update id_gen set id = id + 1 where table_id = ?");
                PreparedStatement insert = db.prepareStatement("insert into server_settings (id, uuid, setting_id, "
                        + "setting_value) select id, ?, ?, ? from id_gen where table_id = ?")) {
            delete.setString(1, "auth.public-key");
            delete.executeUpdate();
            id.setString(1, "SERVER_SETTING");
            id.executeUpdate();
            insert.setString(1, UUID.randomUUID().toString());
            insert.setString(2, "auth.public-key");
            insert.setString(3, pem);
            insert.setString(4, "SERVER_SETTING");
            assertEquals(1, insert.executeUpdate(), "the account service key is stored");
        }
    }

    private static String get(String url, String bearer) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (bearer != null) {
            connection.setRequestProperty("Authorization", "Bearer " + bearer);
        }
        assertEquals(200, connection.getResponseCode(), url);
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String field(String json, String name) {
        Matcher value = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        assertTrue(value.find(), name + " in " + json);
        return value.group(1);
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static Bundle bundle(String name) {
        for (Bundle bundle : ExtensionFramework.getContext().getBundles()) {
            if (name.equals(bundle.getSymbolicName())) {
                return bundle;
            }
        }
        throw new AssertionError("no bundle " + name);
    }
}
