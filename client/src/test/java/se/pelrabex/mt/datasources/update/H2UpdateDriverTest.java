/*
 * Creates an H2 repository in a temporary directory and starts an update from H2UpdateDriver on
 * the event thread. The test thread holds the data source's monitor while it polls for the
 * progress bar's "Updating_Database" text, and it clicks Cancel before letting go of that monitor.
 * It then waits for OK to become enabled and compares the database file with its .bak copy to tell
 * a restore from an update. Last, it clicks OK and reads the boolean that update() returned. onEdt
 * runs each check on the event thread, and field reads the dialog's private components by
 * reflection.
 */
package se.pelrabex.mt.datasources.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static se.pelrabex.mt.PartTests.runWithPartResources;
import static se.pelrabex.mt.PartTests.stub;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import se.pelrabex.extensions.auth.UserIdentity;
import se.pelrabex.mt.datasources.Babel;
import se.pelrabex.mt.datasources.LocalDataSourceImpl;

/**
 * The update dialog of a local repository, with the part's strings.
 */
class H2UpdateDriverTest {

    @Test
    void cancelDuringTheUpdateUndoesIt() throws Exception {
        // The test is skipped, not failed, when there is no display, because the update opens a
        // dialog.
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        // The database must equal its backup byte for byte, and update() must have returned false.
        assertEquals("restored from backup, false", runWithPartResources("027_datasources", CancelUpdate.class));
    }

    /**
     * Presses Cancel while the update's worker waits for the data source, held here, and gives
     * whether the database is its backup once OK can be pressed, and the result of the update.
     */
    public static class CancelUpdate implements Callable<String> {

        @Override
        public String call() throws Exception {
            // As the client sets it, for the H2 1.x file names
            System.setProperty("h2.mvStore", "false");
            File dir = Files.createTempDirectory("update").toFile();
            Files.writeString(new File(dir, "repository.properties").toPath(), "createdWithJdk=21");
            LocalDataSourceImpl h2 = new LocalDataSourceImpl(null, dir, null);
            // Creates the database named "data". Later the test reads data.h2.db and
            // data.h2.db.bak from this directory.
            h2.create("data", "", null, stub(UserIdentity.class, Map.of("getUserId", "u1",
                    "getFirstName", "Ann", "getLastName", "Lee", "getEmail", "ann@example.com")));
            // This one-element array lets the event-thread task store the driver where the test
            // thread's checks can read it.
            H2UpdateDriver[] driver = new H2UpdateDriver[1];
            // update() runs inside the invokeLater task. The test reads its value only after
            // clicking OK, so the value travels through this future.
            CompletableFuture<Boolean> result = new CompletableFuture<>();
            // The progress bar showing this localized string is the sign that the update is under
            // way, and that is when Cancel is clicked.
            String updating = Babel.getInstance().getString("Updating_Database");
            // The monitor on h2 is held through the polling and the Cancel click. It is released
            // only after the click has been handled.
            synchronized (h2) {
                SwingUtilities.invokeLater(() -> {
                    // The worker, started from here, finds its services on the part's class path.
                    ClassLoader edt = Thread.currentThread().getContextClassLoader();
                    // The previous loader is put back once update() returns, so later event-thread
                    // tasks run with the loader they had before.
                    Thread.currentThread().setContextClassLoader(CancelUpdate.class.getClassLoader());
                    driver[0] = new H2UpdateDriver(null, h2);
                    result.complete(driver[0].update());
                    Thread.currentThread().setContextClassLoader(edt);
                });
                // Polls at most 100 times, 100 ms apart, which is about 10 s. The null check
                // covers the time before the invokeLater task has built the driver.
                for (int i = 0; i < 100 && !onEdt(() -> driver[0] != null
                        && updating.equals(field(driver[0], "progressBar", JProgressBar.class).getString())); i++) {
                    Thread.sleep(100);
                }
                // invokeAndWait makes sure the click has run before the test leaves the
                // synchronized block.
                SwingUtilities.invokeAndWait(() -> field(driver[0], "cancelButton", JButton.class).doClick());
            }
            // Waits up to 300 × 100 ms, which is 30 s, for the dialog to finish and enable OK.
            for (int i = 0; i < 300 && !onEdt(() -> field(driver[0], "okButton", JButton.class).isEnabled()); i++) {
                Thread.sleep(100);
            }
            File bak = new File(dir, "data.h2.db.bak");
            // The result is "restored from backup" only when the .bak file exists and its bytes
            // equal the database's. Any other case counts as "updated".
            String db = bak.exists() && Arrays.equals(Files.readAllBytes(bak.toPath()),
                    Files.readAllBytes(new File(dir, "data.h2.db").toPath())) ? "restored from backup" : "updated";
            SwingUtilities.invokeAndWait(() -> field(driver[0], "okButton", JButton.class).doClick());
            // Waits up to 10 s. A TimeoutException fails the test.
            boolean updated = result.get(10, TimeUnit.SECONDS);
            for (File file : dir.listFiles()) {
                file.delete();
            }
            dir.delete();
            return db + ", " + updated;
        }
    }

    /**
     * Runs the check on the event thread and hands its result back through a future. The future is
     * already complete when get() is called, because invokeAndWait has returned. An exception from
     * the check comes back from get() wrapped in an ExecutionException.
     */
    private static boolean onEdt(Callable<Boolean> check) throws Exception {
        CompletableFuture<Boolean> value = new CompletableFuture<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                value.complete(check.call());
            } catch (Exception ex) {
                value.completeExceptionally(ex);
            }
        });
        return value.get();
    }

    /**
     * Looks up the field only among those declared on the owner's own class, not its superclasses.
     * The value is cast to type, so a wrong type throws ClassCastException. A missing or
     * unreadable field becomes an IllegalStateException.
     */
    private static <T> T field(Object owner, String name, Class<T> type) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return type.cast(field.get(owner));
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
