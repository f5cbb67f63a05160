/*
 * The first test needs a display. It opens an application-modal dialog, shows the popup over it,
 * and posts a synthetic click on the popup's skip button, expecting SKIP_APPROVED. The second test
 * uses proxies only. The revision operation immediately reports a new symbol revision to the store
 * listeners, and unlock is expected to choose CREATE_NEW_VERSIONS. Both tests pass the result
 * through a CompletableFuture to the test thread with a 20-second limit.
 */
package se.pelrabex.mt.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static se.pelrabex.mt.ui.UITests.openIcons;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import se.pelrabex.extensions.store.MTModelStore;
import se.pelrabex.extensions.store.MTRevisionOperation;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTSymbolStore;
import se.pelrabex.extensions.store.event.MTSymbolStoreListener;
import se.pelrabex.extensions.ui.Shell;

/**
 * The new-version popup owned by the shell frame, opened from an application-modal dialog of the
 * same frame, as the validator's Edit approved object opens it.
 */
class UIRevisionTransitionPopupTest {

    @Test
    void popupOverAnApplicationModalDialogOfTheSameFrameTakesAClick() throws Exception {
        // A failed assumption skips the test rather than failing it.
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        openIcons();
        JFrame frame = new JFrame();
        // A modal JDialog built this way is application-modal.
        JDialog dialog = new JDialog(frame, true);
        dialog.setSize(300, 200);
        CompletableFuture<UIRevisionTransitionPopup.Option> picked = new CompletableFuture<>();
        // The button is found by its label from the UIStrings bundle, so the test follows that
        // text.
        String skip = ResourceBundle.getBundle("UIStrings").getString("UIRevisionTransitionPopup.skipSingular");
        // Showing a modal dialog on the event thread runs a nested event loop, so the tasks queued
        // next still run while it is open.
        SwingUtilities.invokeLater(() -> dialog.setVisible(true));
        SwingUtilities.invokeLater(() -> {
            UIRevisionTransitionPopup popup = new UIRevisionTransitionPopup(frame,
                    new UIRevisionTransitionPopup.Documents(Map.of(), null, null, false), false, true, false);
            JButton button = find(popup.getContentPane(), skip);
            // Queued before show is called, so these events wait on the queue behind the current
            // task.
            SwingUtilities.invokeLater(() -> {
                EventQueue queue = Toolkit.getDefaultToolkit().getSystemEventQueue();
                // A press followed by a release at (5, 5) with the first button, which a JButton
                // takes as a click.
                for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED}) {
                    queue.postEvent(new MouseEvent(button, id, System.currentTimeMillis(),
                            InputEvent.BUTTON1_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON1));
                }
                // Closes the popup if the click never reached it.
                SwingUtilities.invokeLater(() -> popup.close(false));
            });
            popup.show(dialog.getContentPane(), 10, 10);
            // Runs on the event thread once show returns; the future hands the option to the test
            // thread.
            picked.complete(popup.getUserOption());
            // Disposes both windows so the test leaves none open.
            dialog.dispose();
            frame.dispose();
        });
        assertEquals(UIRevisionTransitionPopup.Option.SKIP_APPROVED, picked.get(20, TimeUnit.SECONDS));
    }

    @Test
    void newVersionOfASymbolThatNoModelUsesEndsTheUpdate() throws Exception {
        // The store creates the symbol's new revision, with the same UUID, and no model revision.
        List<MTSymbolStoreListener> listeners = new CopyOnWriteArrayList<>();
        // Both report the UUID "symbol-1"; every other call answers "Start".
        MTSymbol symbol = stub(MTSymbol.class, (name, args) -> name.equals("getUUID") ? "symbol-1" : "Start");
        MTSymbol newRevision = stub(MTSymbol.class, (name, args) -> name.equals("getUUID") ? "symbol-1" : "Start");
        // Records each listener passed to addMTSymbolStoreListener, so the operation can notify it
        // later.
        MTSymbolStore symbols = stub(MTSymbolStore.class, (name, args) -> {
            if (name.equals("addMTSymbolStoreListener")) {
                listeners.add((MTSymbolStoreListener) args[0]);
            }
            return null;
        });
        MTModelStore models = stub(MTModelStore.class, (name, args) -> null);
        // getSymbolStore gives the symbol store. Every other store method gives the model store,
        // whose methods all return null, so no model revision appears.
        MTStore store = stub(MTStore.class, (name, args) -> name.equals("getSymbolStore") ? symbols : models);
        // Any call on the operation takes its second argument as a Consumer of Runnable. It hands
        // that consumer a task telling every recorded listener that newRevision was created.
        @SuppressWarnings("unchecked")
        MTRevisionOperation operation = stub(MTRevisionOperation.class, (name, args) -> {
            ((Consumer<Runnable>) args[1]).accept(() -> listeners.forEach(l -> l.revisionCreated(newRevision, Set.of(), null, null)));
            return null;
        });
        // The shell stub answers null to every call.
        UIRevisionTransitionPopup.Symbols items = new UIRevisionTransitionPopup.Symbols(Map.of(operation, symbol),
                Set.of(symbol), stub(Shell.class, (name, args) -> null), store, false);
        CompletableFuture<UIRevisionTransitionPopup.Option> picked = new CompletableFuture<>();
        // Runs the Runnable returned by unlock on the event thread; the chosen option completes
        // the future.
        SwingUtilities.invokeAndWait(() -> items.unlock(picked::complete).run());
        assertEquals(UIRevisionTransitionPopup.Option.CREATE_NEW_VERSIONS, picked.get(20, TimeUnit.SECONDS));
    }

    /**
     * Handles hashCode, equals and toString itself with identity semantics. The proxies can then
     * serve as Map.of keys and Set.of members, and print as their type name.
     */
    @SuppressWarnings("unchecked")
    private static <T> T stub(Class<T> type, BiFunction<String, Object[], Object> answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) ->
                switch (method.getName()) {
                    case "hashCode" -> System.identityHashCode(proxy);
                    case "equals" -> proxy == args[0];
                    case "toString" -> type.getSimpleName();
                    default -> answer.apply(method.getName(), args);
                });
    }

    /**
     * Searches the component tree depth first and returns the first JButton whose text matches, or
     * null when there is none.
     */
    private static JButton find(Container container, String text) {
        for (Component c : container.getComponents()) {
            JButton b = c instanceof JButton button && text.equals(button.getText()) ? button
                    : c instanceof Container inner ? find(inner, text) : null;
            if (b != null) {
                return b;
            }
        }
        return null;
    }
}
