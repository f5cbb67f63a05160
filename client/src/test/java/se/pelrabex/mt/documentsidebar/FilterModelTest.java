package se.pelrabex.mt.documentsidebar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static se.pelrabex.mt.PartTests.stub;

import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;

/**
 * The document sidebar's filtered tree, filled by its query workers.
 */
class FilterModelTest {

    @Test
    void aRerunWhileTheFirstQueryIsPendingListsEachDocumentOnce() throws Exception {
        List<MTDocumentHeader> headers = List.of(
                stub(MTDocumentHeader.class, Map.of()), stub(MTDocumentHeader.class, Map.of()));
        // the title search finds two ids, and a page of ids gives the two headers
        MTRepository repository = (MTRepository) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {MTRepository.class},
                (proxy, method, args) -> "findDocuments".equals(method.getName())
                        ? (args[0] instanceof String ? List.of(1L, 2L) : headers)
                        : null);
        MTStore store = stub(MTStore.class, Map.of("getCurrentRepository", repository));
        FilterModel model = new FilterModel("root", store);
        AtomicReference<Future<Void>> first = new AtomicReference<>();
        AtomicReference<Future<Void>> second = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            first.set(model.setFiltering("report", new HashSet<MTList>()));
            second.set(model.redoLastFiltering());
        });
        try {
            first.get().get(10, TimeUnit.SECONDS);
        } catch (CancellationException ex) {
            // the first query was dropped for the rerun
        }
        second.get().get(10, TimeUnit.SECONDS);
        // the published pages reach the tree on the event thread after a short delay
        Thread.sleep(300);
        int[] count = new int[1];
        SwingUtilities.invokeAndWait(() -> count[0] = model.getChildCount("root"));
        assertEquals(2, count[0]);
        model.dispose();
    }
}
