package se.pelrabex.extender;

import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static se.pelrabex.extender.ModellingIT.service;
import static se.pelrabex.extender.RichTextIT.waitFor;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.pelrabex.extensions.auth.ProductTicket;
import se.pelrabex.extensions.auth.UserIdentity;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSubscriber;
import se.pelrabex.extensions.store.connection.MTConnectionFactory;
import se.pelrabex.extensions.store.connection.MTServerConnection;
import se.pelrabex.extensions.store.connection.MTServerRepositoryConnection;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.ui.editors.EditSupport;
import se.pelrabex.extensions.ui.editors.Editor;
import se.pelrabex.extensions.ui.editors.EditorFactory;
import se.pelrabex.mt.ui.dialog.UIPopup;

/**
 * The Lite shell's subscriber editor against a running server (skipped without mt.server.url, as
 * {@link ServerIT}, and without a display): the user signs in, opens the Lite repository of drafts
 * and a model there, and in the editor that the shell opens for "subscribers" ticks themself and
 * confirms; the server then gives the model that subscriber, and unticking it there takes it away.
 */
class ServerSubscribersIT {

    @TempDir
    Path folder;

    @AfterEach
    void stop() {
        ServerIT.stopSignedIn();
    }

    @Test
    void subscriberIsAddedAndRemovedInEditor() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        ProductTicket ticket = ServerIT.startSignedIn(folder, "subscriber@localhost");
        UserIdentity user = service(UserIdentity.class);
        RichTextIT.registerShell("2c8 Lite");

        MTStore store = service(MTStore.class);
        MTConnectionFactory connections = service(MTConnectionFactory.class);
        MTServerConnection server = connections.connectToServer(ticket.getServers().get(0));
        server.open();
        MTServerRepositoryConnection drafts = connections.connectToServerRepository(store.getServer().findLiteRepository());
        drafts.open();
        MTCompleteModel model = store.getCurrentWorkspace().createModel(
                service(ModelExtension.class).getModelTypes().iterator().next(), UUID.randomUUID().toString());
        model.setTitle("Order handling");
        model.save();

        // The shell opens the editor of the factory whose support is a SubscribersSupport
        EditorFactory factory = service(EditorFactory.class.getName(),
                "se.pelrabex.mt.drawingboard.server.SubscribersEditorFactory");
        tick(factory, store, model, user.getEmail(), List.of(user.getEmail()));
        tick(factory, store, store.getModelStore().findModel(model.getID()), user.getEmail(), List.of());
        drafts.close();
        server.close();
    }

    /**
     * Opens the editor on the model as the shell does, clicks the subscriber with the address and
     * confirms; then the server gives the model these subscribers.
     */
    private static void tick(EditorFactory factory, MTStore store, MTModel model, String email, List<String> expected)
            throws Exception {
        EditSupport support = factory.getSupport(model, "subscribers");
        Editor editor = factory.getEditor(support);
        SwingUtilities.invokeAndWait(() -> editor.startEdit(support, 200, 200));
        JTable list = (JTable) RichTextIT.find(c -> c instanceof JTable);
        int row = waitFor(() -> rowOf(list, email), "the subscriber " + email + " in the editor");
        Rectangle cell = list.getCellRect(row, 0, true);
        SwingUtilities.invokeAndWait(() -> list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_RELEASED,
                System.currentTimeMillis(), 0, cell.x + 10, cell.y + cell.height / 2, 1, false, MouseEvent.BUTTON1)));
        UIPopup popup = (UIPopup) SwingUtilities.getWindowAncestor(list);
        SwingUtilities.invokeAndWait(() -> popup.close(true));
        waitFor(() -> expected.equals(store.getModelStore().findModel(model.getID()).getSubscribers().stream()
                .map(MTSubscriber::getEmail).toList()) ? true : null, "the subscribers " + expected + " on the server");
    }

    /** The view row of the loaded subscriber with the address, or null. */
    private static Integer rowOf(JTable table, String email) throws Exception {
        for (int row = 0; row < table.getRowCount(); row++) {
            Object item = table.getValueAt(row, 0);
            Method value = item.getClass().getMethod("getValue");
            value.setAccessible(true);
            Optional<?> subscriber = (Optional<?>) value.invoke(item);
            if (subscriber.isPresent() && email.equals(((MTSubscriber) subscriber.get()).getEmail())) {
                return row;
            }
        }
        return null;
    }
}
