/*
 * Opens and disposes a short confirm dialog, then shows one with a longer message on the same
 * frame and checks it keeps the size it had before showing. Dialogs are made and measured on the
 * event thread, and window listeners dispose each dialog once it opens and complete futures the
 * test waits on with a timeout.
 */
package se.pelrabex.mt.ui.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static se.pelrabex.mt.ui.UITests.openIcons;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The confirm dialog, which the user cannot resize, opened after an earlier one was closed.
 */
class UIDialogTest {

    @Test
    void confirmDialogWithALongerMessageKeepsItsPackedSize() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        // URL.setURLStreamHandlerFactory may be called only once per JVM; a second call throws an
        // Error.
        openIcons();
        JFrame frame = new JFrame();
        UIConfirmDialog shorter = onEventThread(() -> new UIConfirmDialog(frame, false, "Confirm", "Remove?",
                false, UIConfirmDialog.NO_OPTION));
        CompletableFuture<Void> closed = new CompletableFuture<>();
        // Disposing in windowOpened closes the dialog as soon as it appears, with no user;
        // windowClosed then completes the future.
        shorter.addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                shorter.dispose();
            }

            @Override
            public void windowClosed(WindowEvent e) {
                closed.complete(null);
            }
        });
        SwingUtilities.invokeLater(() -> shorter.setVisible(true));
        closed.get(10, TimeUnit.SECONDS);

        UIConfirmDialog longer = onEventThread(() -> new UIConfirmDialog(frame, false, "Confirm",
                "Do you want to use this action for all similar errors of every model in the repository?",
                false, UIConfirmDialog.NO_OPTION));
        // The size before showing, as the constructor left it.
        Dimension packed = onEventThread(longer::getSize);
        CompletableFuture<Dimension> opened = new CompletableFuture<>();
        longer.addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                opened.complete(longer.getSize());
                longer.dispose();
            }
        });
        SwingUtilities.invokeLater(() -> longer.setVisible(true));

        assertEquals(packed, opened.get(10, TimeUnit.SECONDS));
        SwingUtilities.invokeAndWait(frame::dispose);
    }

    /**
     * Runs call on the event thread and returns its value; an exception from call comes out of
     * result.get() wrapped in an ExecutionException.
     */
    private static <T> T onEventThread(Callable<T> call) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.complete(call.call());
            } catch (Exception e) {
                result.completeExceptionally(e);
            }
        });
        return result.get();
    }
}
