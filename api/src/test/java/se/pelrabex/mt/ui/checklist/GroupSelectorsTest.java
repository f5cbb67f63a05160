/*
 * Tests GroupSelector and GroupUserSelector when loaded twice, when an older load ends after a
 * newer one, and when filtered during a load. Latches hold loadAllIDs inside the data source, so a
 * second load or a filter can happen while a load is still running. Each check waits on the load's
 * worker and then on an empty invokeAndWait, so counts are read after the event thread's work has
 * run.
 */
package se.pelrabex.mt.ui.checklist;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.swing.DefaultListSelectionModel;
import javax.swing.Icon;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import se.pelrabex.mt.ui.UITests.Names;

/**
 * The group selectors loaded again, as a reload of the selector does: the table keeps one row
 * toggle on its selection model, not one per load, and the rows of the newest load.
 */
class GroupSelectorsTest {

    @BeforeAll
    static void headless() {
        System.setProperty("java.awt.headless", "true");
    }

    @Test
    void groupSelectorLoadedAgainKeepsOneRowToggle() throws Exception {
        // The listener count after the first load is the baseline; a second load that added
        // another row toggle would raise it.
        GroupSelector selector = new GroupSelector(new Names(), new Viewer());
        int afterFirstLoad = loadAndCountSelectionListeners(selector);
        assertEquals(afterFirstLoad, loadAndCountSelectionListeners(selector));
    }

    @Test
    @SuppressWarnings({"rawtypes", "unchecked"})
    void groupUserSelectorLoadedAgainKeepsOneRowToggle() throws Exception {
        // Raw casts fit Names and Viewer to the generic parameters of GroupUserSelector's
        // constructor; its last two arguments are null here.
        GroupUserSelector selector = new GroupUserSelector((UIChecklistDataSource) new Names(),
                (UIChecklistItemViewer) new Viewer(), null, null);
        int afterFirstLoad = loadAndCountSelectionListeners(selector);
        assertEquals(afterFirstLoad, loadAndCountSelectionListeners(selector));
    }

    @Test
    @SuppressWarnings({"rawtypes", "unchecked"})
    void loadCancelledByANewerOneLeavesItsRows() throws Exception {
        // Names yields Editors and Readers while the held first load yields only Old, so 2 rows
        // means the newer load's rows stayed.
        assertEquals(2, rowsAfterAStaleLoad(names -> new GroupSelector(names, new Viewer())));
        assertEquals(2, rowsAfterAStaleLoad(names -> new GroupUserSelector((UIChecklistDataSource) names,
                (UIChecklistItemViewer) new Viewer(), null, null)));
    }

    @Test
    void filterBeforeTheFirstLoadEndsIsShownAfterIt() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        GroupSelector selector = new GroupSelector(new Names() {
            @Override
            public List<String> loadAllIDs() {
                try {
                    // Blocks until released, so the filter below reaches the selector while the
                    // load is still running.
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return super.loadAllIDs();
            }

            @Override
            public Set<String> loadFilteredIDs(String filter) {
                // Only Editors passes the filter, so 1 row at the end shows the filter outlived
                // the load.
                return Set.of("Editors");
            }
        }, new Viewer());
        EntitySelector.LoadWorker load = selector.load();
        SwingUtilities.invokeAndWait(() -> selector.filter("Ed"));
        Thread.sleep(300);
        release.countDown();
        load.get(10, TimeUnit.SECONDS);
        // The sleep and the empty invokeAndWait let event-thread work queued when the load ends
        // run before the rows are counted.
        Thread.sleep(300);
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals(1, selector.getRowCount());
    }

    /** The first load ends, with other rows, only after a second load has shown its rows. */
    private static int rowsAfterAStaleLoad(Function<Names, EntitySelector<?, ?>> make) throws Exception {
        CountDownLatch entered = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        EntitySelector<?, ?> selector = make.apply(new Names() {
            @Override
            public List<String> loadAllIDs() {
                if (entered.getCount() == 0) {
                    return super.loadAllIDs();
                }
                entered.countDown();
                // Retries on interrupt, so the first load returns Old only after release, which
                // comes once the second load's rows are shown.
                while (release.getCount() > 0) {
                    try {
                        release.await();
                    } catch (InterruptedException ignored) {
                        // a data source that does not stop when interrupted
                    }
                }
                return List.of("Old");
            }
        });
        selector.load();
        entered.await(10, TimeUnit.SECONDS);
        loadAndCountSelectionListeners(selector);
        release.countDown();
        Thread.sleep(300);
        SwingUtilities.invokeAndWait(() -> { });
        return selector.getRowCount();
    }

    /**
     * Loads to the end and returns how many listeners the selection model holds; the cast assumes
     * a DefaultListSelectionModel.
     */
    private static int loadAndCountSelectionListeners(EntitySelector<?, ?> selector) throws Exception {
        selector.load().get(10, TimeUnit.SECONDS);
        // done() runs later on the event thread; it sets the check box column's width first.
        for (int wait = 0; wait < 500 && selector.getColumnModel().getColumn(0).getMaxWidth() != 25; wait++) {
            // Up to 500 polls of 10 ms, about five seconds, for the width done() sets.
            Thread.sleep(10);
        }
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals(25, selector.getColumnModel().getColumn(0).getMaxWidth());
        return ((DefaultListSelectionModel) selector.getSelectionModel()).getListSelectionListeners().length;
    }

    /**
     * Titles an item by its string value, with no icon and an empty description.
     */
    private static class Viewer implements UIChecklistItemViewer<Object> {
        @Override
        public String getTitle(Object item) {
            return String.valueOf(item);
        }

        @Override
        public Icon getIcon(Object item) {
            return null;
        }

        @Override
        public String getDescription(Object item) {
            return "";
        }
    }
}
