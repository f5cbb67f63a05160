/*
 * Checks that ticking a category or a status in the filter panel after its table has loaded both
 * redraws that row and notifies the panel's change listeners. The Callable builds the panel on the
 * event thread over a repository with one category and one status. It ticks each entry from that
 * table's load callback and completes one future per table with a short report. The test compares
 * the combined report as a single string.
 */
package se.pelrabex.mt.selectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static se.pelrabex.mt.PartTests.runWithPartResources;
import static se.pelrabex.mt.PartTests.stub;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;

import org.junit.jupiter.api.Test;

import se.pelrabex.extensions.store.MTCategoryHeader;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStatusHeader;
import se.pelrabex.extensions.store.MTStore;

/**
 * The model and symbol selectors' filter panel, with the part's strings as its bundle gives them.
 */
class FilterPanelTest {

    @Test
    void ticksSetAfterLoadingRedrawTheirRowAndTellTheListeners() throws Exception {
        assertEquals("categories: row 1 redrawn, changed; statuses: row 1 redrawn, changed",
                runWithPartResources("059_selectors", TickFirstRows.class));
    }

    /**
     * Loads one category and one status, and ticks each as a saved query is restored. Gives for
     * each table whether its first real row was redrawn and the panel's listeners were told.
     */
    public static class TickFirstRows implements Callable<String> {

        @Override
        public String call() throws Exception {
            MTCategoryHeader category = stub(MTCategoryHeader.class, Map.of());
            MTStatusHeader status = stub(MTStatusHeader.class, Map.of());
            MTRepository repository = stub(MTRepository.class, Map.of(
                    "findCategoryHeaders", List.of(category), "findStatusHeaders", List.of(status)));
            MTStore store = stub(MTStore.class, Map.of("getCurrentRepository", repository));
            CompletableFuture<String> categories = new CompletableFuture<>();
            CompletableFuture<String> statuses = new CompletableFuture<>();
            // Only construction and the load calls run inside invokeAndWait. The callbacks
            // complete the futures whenever loading ends, so call waits on each future for up to
            // 10 seconds, and a load that never calls back ends in a TimeoutException.
            SwingUtilities.invokeAndWait(() -> {
                FilterPanel panel = new FilterPanel(store);
                panel.loadCategories(() -> categories.complete(
                        tick(panel, "tblCategories", () -> panel.setSelectedCategories(List.of(category)))));
                panel.loadStatuses(() -> statuses.complete(
                        tick(panel, "tblStatuses", () -> panel.setSelectedStatuses(List.of(status)))));
            });
            return "categories: " + categories.get(10, TimeUnit.SECONDS)
                    + "; statuses: " + statuses.get(10, TimeUnit.SECONDS);
        }

        private static String tick(FilterPanel panel, String tableName, Runnable tick) {
            JTable table = table(panel, tableName);
            // One-element arrays let the listener lambdas write their results, since captured
            // locals must be effectively final.
            boolean[] redrawn = new boolean[1];
            boolean[] changed = new boolean[1];
            // Only UPDATE events whose row range includes row 1 count, and |= keeps the flag set
            // once any such event has arrived, whatever events follow.
            table.getModel().addTableModelListener(e -> redrawn[0] |= e.getFirstRow() <= 1 && e.getLastRow() >= 1
                    && e.getType() == TableModelEvent.UPDATE);
            // Both listeners are added just before the tick runs, so events sent earlier, during
            // loading, are not recorded.
            panel.addChangeListener(e -> changed[0] = true);
            tick.run();
            return (redrawn[0] ? "row 1 redrawn" : "row 1 not redrawn") + ", " + (changed[0] ? "changed" : "unchanged");
        }

        /** The panel's table of the field name; the panel offers no getter for it. */
        private static JTable table(FilterPanel panel, String name) {
            try {
                var field = FilterPanel.class.getDeclaredField(name);
                field.setAccessible(true);
                // Reflective failures, such as a renamed field, surface as an
                // IllegalStateException that wraps the cause.
                return (JTable) field.get(panel);
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }
}
