/*
 * Runs the first action that FindDuplicatesAction.getCompatible gives, against two proxies. The
 * MTWorkspace proxy rejects header 1 with an MTRemoteChangeException and records the ids of all
 * other headers it receives. The showPopup branch of the MTQueryActionProvider.Support proxy fills
 * the popup's panel with two duplicate groups, ids 1–2 and 3–4, then runs the confirm callback.
 * Exceptions passed to the error handler are collected, and the resultUpdated branch opens a
 * latch. The returned string gives the merged ids, the count of reported exceptions and whether
 * the refresh came.
 */
package se.pelrabex.mt.documents.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static se.pelrabex.mt.PartTests.openIcons;
import static se.pelrabex.mt.PartTests.runWithPartResources;
import static se.pelrabex.mt.PartTests.stub;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTDocumentStore;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.Shell;

/**
 * Merging the duplicate groups chosen in the find duplicates popup.
 */
class FindDuplicatesActionTest {

    @Test
    void aGroupChangedRemotelyIsReportedAndTheOthersAreMergedAndShown() throws Exception {
        openIcons();
        // Header 3 kept from the second group is the only id merged, and the first group's failure
        // is reported exactly once.
        assertEquals("merged [3], reported 1, refreshed", runWithPartResources("030_documents", Merge.class));
    }

    /** Two groups, the first of which another user has locked. */
    public static class Merge implements Callable<String> {
        @Override
        public String call() throws Exception {
            List<MTDocumentHeader> headers = new ArrayList<>();
            // The ids are longs from 1 to 4, so getID answers boxed Long values.
            for (long id = 1; id <= 4; id++) {
                headers.add(stub(MTDocumentHeader.class, Map.of("getID", id)));
            }
            List<Long> merged = new ArrayList<>();
            // Every workspace call is handled as a merge, with the kept header as its second
            // argument. Header 1 is picked out by identity, not by equality.
            MTWorkspace workspace = (MTWorkspace) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {MTWorkspace.class}, (proxy, method, args) -> {
                        if (args[1] == headers.get(0)) {
                            // The action hands this exception to the error handler, which adds it
                            // to reported.
                            throw new MTRemoteChangeException(1, "ann", "Ann", "First", 1, false);
                        }
                        merged.add(((MTDocumentHeader) args[1]).getID());
                        return null;
                    });
            ActionContext context = new ActionContext();
            // findDuplicateDocumentHeaders answers an empty list, so the popup's groups come only
            // from what showPopup adds.
            context.setStore(stub(MTStore.class, Map.of("getCurrentWorkspace", workspace, "getDocumentStore",
                    stub(MTDocumentStore.class, Map.of("findDuplicateDocumentHeaders", List.of())))));
            context.setShell(stub(Shell.class, Map.of()));
            CountDownLatch refreshed = new CountDownLatch(1);
            MTQueryActionProvider.Support support = (MTQueryActionProvider.Support) Proxy.newProxyInstance(
                    getClass().getClassLoader(), new Class<?>[] {MTQueryActionProvider.Support.class},
                    (proxy, method, args) -> switch (method.getName()) {
                        case "getQuery" -> stub(MTQuery.class, Map.of("getResultTypes", List.of(Document.class)));
                        case "isEmptySelection" -> false;
                        // args[0] is the FindDuplicateUI and args[2] the confirm callback.
                        // pnlContent is private, so it is reached by reflection.
                        case "showPopup" -> {
                            // the user keeps the first of each group, and confirms
                            Field content = FindDuplicateUI.class.getDeclaredField("pnlContent");
                            content.setAccessible(true);
                            ((JPanel) content.get(args[0])).add(new DuplicatePanel(headers.subList(0, 2), true));
                            ((JPanel) content.get(args[0])).add(new DuplicatePanel(headers.subList(2, 4), false));
                            ((Runnable) args[2]).run();
                            yield null;
                        }
                        case "resultUpdated" -> {
                            refreshed.countDown();
                            yield null;
                        }
                        default -> null;
                    });
            List<MTRemoteChangeException> reported = new ArrayList<>();
            // Each remote-change exception the action hands to this handler is kept, so the test
            // can count them.
            MTRemoteChangeHandler errorHandler = reported::add;
            // The action is performed on the event thread, as a Swing action is. Its null
            // arguments are passed as they are.
            SwingUtilities.invokeAndWait(() -> FindDuplicatesAction.getCompatible(support, context, List.of()).get(0)
                    .performAction(null, null, errorHandler));
            // The refresh may come after performAction returns. The test therefore waits up to 3 s
            // on the latch instead of checking at once.
            boolean shown = refreshed.await(3, TimeUnit.SECONDS);
            return "merged " + merged + ", reported " + reported.size() + (shown ? ", refreshed" : ", not refreshed");
        }
    }
}
