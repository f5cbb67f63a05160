/*
 * Checks DocumentsModel against repositories whose data is held in proxies.
 * UpdatesInUnloadedBatches loads 2001 documents, renames one so that it moves from the first batch
 * to the second, and counts each batch's children. ClosedWhileLoading holds back the first
 * repository's id lookup until a second repository has been opened through the listener the model
 * registered. It then checks that the late list does not replace the second repository's
 * documents. settle gives the model's background work time to finish and then drains the event
 * queue.
 */
package se.pelrabex.mt.documentsidebar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static se.pelrabex.mt.PartTests.runWithPartResources;
import static se.pelrabex.mt.PartTests.stub;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTDocumentStore;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.event.MTRepositoryStateListener;

/**
 * The document sidebar's tree of the current repository's documents.
 */
class DocumentsModelTest {

    /**
     * Renaming header 5 to "d1500x" moves it from the first batch to the second, so 1000 − 1 = 999
     * and 1001 + 1 = 1002. Header 0 keeps its title and is counted once.
     */
    @Test
    void documentsUpdatedInBatchesNotYetLoadedAreListedOnce() throws Exception {
        // 2001 documents give a batch of 1000 and one of 1001
        assertEquals("999,1002", runWithPartResources("031_documentsidebar", UpdatesInUnloadedBatches.class));
    }

    @Test
    void aListStillLoadingWhenItsRepositoryClosesIsNotShown() throws Exception {
        // Only id 3, the one document of the second repository, may be under the root.
        assertEquals("1", runWithPartResources("031_documentsidebar", ClosedWhileLoading.class));
    }

    /** The first repository's list comes after the second repository has been opened. */
    public static class ClosedWhileLoading implements Callable<String> {
        @Override
        public String call() throws Exception {
            CountDownLatch slow = new CountDownLatch(1);
            // Every call on the first repository blocks until the latch opens and then answers ids
            // 1 and 2. The test can only get past building the model if this lookup runs off the
            // event thread.
            MTRepository first = (MTRepository) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {MTRepository.class}, (proxy, method, args) -> {
                        slow.await();
                        return List.of(1L, 2L);
                    });
            AtomicReference<MTRepository> current = new AtomicReference<>(first);
            AtomicReference<MTRepositoryStateListener> listener = new AtomicReference<>();
            // Answers the headers for the ids in the first argument, in the same order, each
            // titled "d" plus its id.
            MTDocumentStore documents = (MTDocumentStore) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {MTDocumentStore.class}, (proxy, method, args) -> ((List<?>) args[0]).stream()
                            .map(id -> UpdatesInUnloadedBatches.header((Long) id, "d" + id)).toList());
            // The store keeps the listener the model registers, so the test can fire the
            // repository events itself.
            MTStore store = (MTStore) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {MTStore.class}, (proxy, method, args) -> switch (method.getName()) {
                        case "getCurrentRepository" -> current.get();
                        case "getDocumentStore" -> documents;
                        case "addRepositoryStateListener" -> {
                            listener.set((MTRepositoryStateListener) args[0]);
                            yield null;
                        }
                        default -> null;
                    });
            DocumentsModel[] model = new DocumentsModel[1];
            SwingUtilities.invokeAndWait(() -> model[0] = new DocumentsModel(store));
            // Fired from the test thread with null arguments, while the first lookup is still
            // blocked.
            listener.get().repositoryClosing(null, null);
            // The current repository is switched and workspaceOpened is fired in one event-thread
            // task. Any reload it starts therefore finds the second repository.
            SwingUtilities.invokeAndWait(() -> {
                current.set(stub(MTRepository.class, Map.of("findDocumentIDs", List.of(3L))));
                listener.get().workspaceOpened(null);
            });
            // The second repository's list settles first. Opening the latch afterwards makes the
            // first repository's stale list arrive last.
            UpdatesInUnloadedBatches.settle();
            slow.countDown();
            UpdatesInUnloadedBatches.settle();
            String[] count = new String[1];
            SwingUtilities.invokeAndWait(() -> count[0] = "" + model[0].getChildCount(model[0].getRoot()));
            return count[0];
        }
    }

    /** Moves a middle document of the first batch to the second, then updates the first's first. */
    public static class UpdatesInUnloadedBatches implements Callable<String> {
        /**
         * The proxy store reads this map from the model's worker threads while update writes to it
         * from the test thread, so it is a ConcurrentHashMap.
         */
        private final Map<Long, MTDocumentHeader> headers = new ConcurrentHashMap<>();

        @Override
        @SuppressWarnings("unchecked")
        public String call() throws Exception {
            List<Long> ids = new ArrayList<>();
            // There are 2001 ids, from 0 to 2000. The titles are zero-padded, d0000 to d2000, so
            // string order matches id order, and "d1500x" sorts between d1500 and d1501.
            for (long id = 0; id <= 2000; id++) {
                ids.add(id);
                headers.put(id, header(id, String.format("d%04d", id)));
            }
            MTDocumentStore documents = (MTDocumentStore) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {MTDocumentStore.class},
                    (proxy, method, args) -> ((List<Long>) args[0]).stream().map(headers::get).toList());
            MTStore store = stub(MTStore.class, Map.of("getDocumentStore", documents,
                    "getCurrentRepository", stub(MTRepository.class, Map.of("findDocumentIDs", ids))));
            DocumentsModel[] model = new DocumentsModel[1];
            SwingUtilities.invokeAndWait(() -> model[0] = new DocumentsModel(store));
            // The initial load must be finished before the updates, or they could race with it.
            settle();
            update(model[0], header(5, "d1500x"));
            update(model[0], header(0, "d0000"));
            String[] counts = new String[1];
            // Only the side effect of reaching into the first batch's children matters here. The
            // returned child is dropped.
            SwingUtilities.invokeAndWait(() -> {
                Object root = model[0].getRoot();
                model[0].getChild(model[0].getChild(root, 0), 0);
            });
            settle();
            SwingUtilities.invokeAndWait(() -> {
                Object root = model[0].getRoot();
                counts[0] = model[0].getChildCount(model[0].getChild(root, 0)) + ","
                        + model[0].getChildCount(model[0].getChild(root, 1));
                // Disposed on the event thread after the counts are read.
                model[0].dispose();
            });
            return counts[0];
        }

        /** The store holds the new header, then the sidebar is told of it. */
        private void update(DocumentsModel model, MTDocumentHeader header) throws Exception {
            // The store gets the new header before the model is told, so any reload by the model
            // reads the new title.
            headers.put(header.getID(), header);
            SwingUtilities.invokeAndWait(() -> model.updateDocuments(Map.of(header.getID(), header)));
            settle();
        }

        /**
         * Waits 300 ms for background work. The empty invokeAndWait then returns only after every
         * event queued before it has run. This is a timed wait, so slower work would be missed.
         */
        static void settle() throws Exception {
            Thread.sleep(300);
            SwingUtilities.invokeAndWait(() -> {
            });
        }

        /** A header equal to any header of the same id, as the store's are. */
        static MTDocumentHeader header(long id, String title) {
            // equals and hashCode go by id only, so two headers with the same id are equal
            // whatever their titles. Methods other than getID, getTitle, equals and hashCode
            // answer null.
            return (MTDocumentHeader) Proxy.newProxyInstance(MTDocumentHeader.class.getClassLoader(),
                    new Class<?>[] {MTDocumentHeader.class}, (proxy, method, args) -> switch (method.getName()) {
                        case "getID" -> id;
                        case "getTitle" -> title;
                        case "equals" -> args[0] instanceof MTDocumentHeader other && other.getID() == id;
                        case "hashCode" -> Long.hashCode(id);
                        default -> null;
                    });
        }
    }
}
