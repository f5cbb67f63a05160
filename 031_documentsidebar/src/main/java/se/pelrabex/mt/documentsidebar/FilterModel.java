/*
 * Keeps a flat tree of document headers under a single root, filled by background searches that
 * combine a title search with a set of document lists. setFiltering, redoLastFiltering and search
 * record the criteria, empty the tree and submit a SwingWorker to a single-thread executor. The
 * worker resolves matching ids, loads headers in pages and publishes them, and its process step on
 * the event thread appends them with insert events. Chunks are accepted only if they come from the
 * newest worker and the criteria are unchanged. Search listeners hear when a search starts,
 * finishes or is reset.
 */
package se.pelrabex.mt.documentsidebar;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTDocumentType;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTWorkspaceHeader;
import se.pelrabex.extensions.store.event.MTLanguageListener;
import se.pelrabex.extensions.store.event.MTRepositoryStateListener;
import se.pelrabex.mt.ui.search.UISearchListener;
import se.pelrabex.mt.ui.search.UISearchModel;

public class FilterModel implements TreeModel, UISearchModel<Set<MTList>> {

    /**
     * Holds both TreeModelListener and UISearchListener entries, each keyed by its class, so each
     * fire method picks out only its own kind.
     */
    private EventListenerList listeners = new EventListenerList();
    private static final int PAGE_SIZE = 500;
    /**
     * A single thread, so submitted workers run one after another in submission order rather than
     * concurrently.
     */
    private ExecutorService queryThread;
    private List<MTDocumentHeader> documents;
    private Object root;
    private MTStore store;
    /**
     * Volatile so that a value set by dispose is seen by workers reading it on other threads.
     */
    private volatile boolean disposed = false;
    private String currentFilterString = "";
    private Set<MTList> currentFilterTypes = new HashSet<MTList>();
    /**
     * The last worker started; the results of any other are stale, even for the same criteria.
     */
    private SwingWorker<Void, MTDocumentHeader> currentWorker;
    /**
     * Completes at once with null; emptyResult runs it so callers get an already finished Future.
     */
    private Callable<Void> EMPTY_RESULT_CALLABLE = new Callable<Void>() {

        @Override
        public Void call() throws Exception {
            return null;
        }
    };

    public FilterModel(Object root, MTStore store) {
        this.root = root;
        this.store = store;
        this.documents = new ArrayList<MTDocumentHeader>();
        queryThread = Executors.newSingleThreadExecutor();
        if (this.store != null) {
            this.store.addRepositoryStateListener(repositoryStateListener);
            this.store.addLanguageListener(languageListener);
        }
    }

    public void documentRemoved(MTDocumentHeader doc) {
        documents.remove(doc);
        fireTreeStructureChanged(root);
    }

    /**
     * Returns a done Future and changes nothing when disposed or when both criteria equal the
     * current ones; otherwise empties the tree before any search starts. types must be non-null
     * because isEmpty is called on it, and filter must be non-null for the isEmpty check.
     */
    public Future<Void> setFiltering(String filter, Set<MTList> types) {
        if (disposed) {
            return emptyResult();
        }
        if (currentFilterString.equals(filter)
                && currentFilterTypes.equals(types)) {
            return emptyResult();
        }
        currentFilterString = filter;
        currentFilterTypes = types;
        this.documents.clear();
        this.fireTreeStructureChanged(root);
        // With no text and no lists there is nothing to match, so the tree stays empty and no
        // worker is started.
        if (types.isEmpty() && filter.isEmpty()) {
            return emptyResult();
        }
        // getFilterWorker also fires searchStarted and makes this the current worker, so any older
        // worker still running gets cancelled at its next chunk.
        SwingWorker<Void, MTDocumentHeader> worker =
                getFilterWorker(filter, types);
        queryThread.submit(worker);
        return worker;
    }

    /**
     * Reruns the stored criteria even if unchanged, for example after the store's content changed;
     * with both criteria empty nothing is searched.
     */
    public Future<Void> redoLastFiltering() {
        if (disposed) {
            return emptyResult();
        }
        if (currentFilterString.isEmpty() && currentFilterTypes.isEmpty()) {
            return emptyResult();
        }
        this.documents.clear();
        this.fireTreeStructureChanged(root);
        SwingWorker<Void, MTDocumentHeader> worker =
                getFilterWorker(currentFilterString, currentFilterTypes);
        queryThread.submit(worker);
        return worker;
    }

    /**
     * Once disposed, setFiltering and redoLastFiltering only return finished Futures. Shutdown
     * lets an already submitted worker finish, waiting at most 10 seconds before clearing the
     * criteria and dropping the store.
     */
    public void dispose() {
        disposed = true;
        if (store != null) {
            store.removeLanguageListener(languageListener);
            store.removeRepositoryStateListener(repositoryStateListener);
        }
        queryThread.shutdown();
        try {
            queryThread.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            Logger.getLogger(FilterModel.class.getName()).
                    log(Level.SEVERE, null, ex);
        }
        currentFilterString = "";
        currentFilterTypes = new HashSet<MTList>();
        store = null;
    }

    @Override
    public Object getRoot() {
        return root;
    }

    @Override
    public Object getChild(Object parent, int index) {
        // Only the root has children; any other node is one of the document leaves and reports
        // none.
        if (parent.equals(root)) {
            return documents.get(index);
        }
        return null;
    }

    @Override
    public int getChildCount(Object parent) {
        if (parent.equals(root)) {
            return documents.size();
        }
        return 0;
    }

    @Override
    public boolean isLeaf(Object node) {
        if (node.equals(root)) {
            return false;
        }
        return true;
    }

    @Override
    public void valueForPathChanged(TreePath path, Object newValue) {
    }

    @Override
    public int getIndexOfChild(Object parent, Object child) {
        if (parent.equals(root)) {
            return documents.indexOf(child);
        }
        return -1;
    }

    @Override
    public void addTreeModelListener(TreeModelListener l) {
        listeners.add(TreeModelListener.class, l);
    }

    @Override
    public void removeTreeModelListener(TreeModelListener l) {
        listeners.remove(TreeModelListener.class, l);
    }

    public void addSearchListener(UISearchListener listener) {
        listeners.add(UISearchListener.class, listener);
    }

    public void removeSearchListener(UISearchListener listener) {
        listeners.remove(UISearchListener.class, listener);
    }

    /**
     * Any worker still running sees the cleared criteria when its next chunk arrives, so process
     * cancels it.
     */
    public void reset() {
        currentFilterString = "";
        currentFilterTypes = new HashSet<MTList>();
        documents.clear();
        fireTreeStructureChanged(root);
        for (UISearchListener l : listeners.getListeners(UISearchListener.class)) {
            l.searchReset();
        }
    }

    @Override
    public void search(String searchString, Set<MTList> searchContext) {
        // A null context is treated as no lists, so setFiltering can call isEmpty and equals on
        // it.
        if (searchContext == null) {
            searchContext = new HashSet<MTList>();
        }

        setFiltering(searchString, searchContext);
    }

    /**
     * Null types count as not filtered here, although setFiltering itself needs a non-null set.
     */
    public boolean isFiltered() {
        return (currentFilterTypes != null && !currentFilterTypes.isEmpty())
                || !this.currentFilterString.equals("");
    }

    private void fireSearch(boolean started) {
        for (UISearchListener listener : listeners.getListeners(UISearchListener.class)) {
            if (started) {
                listener.searchStarted();
            } else {
                listener.searchFinished();
            }

        }
    }

    /**
     * The event path holds just the root, telling listeners to reload the whole tree.
     */
    private void fireTreeStructureChanged(Object root) {
        // Guaranteed to return a non-null array
        Object[] listenersArray = listeners.getListenerList();
        TreeModelEvent e = null;
        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listenersArray.length - 2; i >= 0; i -= 2) {
            if (listenersArray[i] == TreeModelListener.class) {
                if (e == null) {
                    e = new TreeModelEvent(this, new Object[]{root});
                }
                ((TreeModelListener) listenersArray[i + 1]).treeStructureChanged(e);
            }
        }
    }

    /**
     * indices and children must line up one to one and refer to positions already added to
     * documents.
     */
    private void fireTreeNodesInserted(Object root, int[] indices, Object[] children) {
        // Guaranteed to return a non-null array
        Object[] listenersArray = listeners.getListenerList();
        TreeModelEvent e = null;
        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listenersArray.length - 2; i >= 0; i -= 2) {
            if (listenersArray[i] == TreeModelListener.class) {
                if (e == null) {
                    e = new TreeModelEvent(this, new Object[]{root}, indices, children);
                }
                ((TreeModelListener) listenersArray[i + 1]).treeNodesInserted(e);
            }
        }
    }

    /**
     * Splits ids into views of at most PAGE_SIZE entries, recursing on the rest; 1200 ids give
     * pages of 500, 500 and 200. An empty list still yields one empty page.
     */
    private List<List<Long>> pagenize(List<Long> ids) {
        List<List<Long>> result = new ArrayList<List<Long>>();
        if (ids.size() > PAGE_SIZE) {
            result.add(ids.subList(0, PAGE_SIZE));
            result.addAll(pagenize(ids.subList(PAGE_SIZE, ids.size())));
        } else {
            result.add(ids);
        }
        return result;
    }

    private Future<Void> emptyResult() {
        FutureTask<Void> emptyResult = new FutureTask<Void>(EMPTY_RESULT_CALLABLE);
        emptyResult.run();
        return emptyResult;
    }

    /**
     * Builds a list script whose filters are named by switchBase: for two types it writes "show
     * all matching (a | b);" followed by filter a and filter b, each selecting documents of one
     * type UUID. Names follow index order, so both loops must walk the set the same way.
     */
    private String listScriptFor(Set<MTDocumentType> types) {
        StringBuilder builder =
                new StringBuilder("list {\n"
                + "actionobject is static;\nshow all matching (");
        for (int i = 0; i < types.size(); i++) {
            String filterName = switchBase(i, "abcdefghijklmnopqrstuvwxyz");
            builder.append(filterName);
            if (i < types.size() - 1) {
                builder.append(" | ");
            }
        }
        builder.append(");\n");
        int i = 0;
        for (MTDocumentType type : types) {
            String filterName = switchBase(i, "abcdefghijklmnopqrstuvwxyz");
            builder.append("filter ").append(filterName).append(
                    " {\nsequence selecting document with(documenttype:").
                    append(type.getUUID()).append(")\n}");
            i++;
        }
        builder.append("}");
        return builder.toString();
    }

    /**
     * Fires searchStarted and records the new worker as currentWorker synchronously, before it is
     * submitted, so process can reject chunks from any earlier worker.
     */
    private SwingWorker<Void, MTDocumentHeader> getFilterWorker(
            final String filter, final Set<MTList> types) {
        this.fireSearch(true);
        SwingWorker<Void, MTDocumentHeader> worker =
                new SwingWorker<Void, MTDocumentHeader>() {

                    @Override
                    protected Void doInBackground() throws Exception {
                        List<Long> titleFiltered = new ArrayList<Long>();
                        Set<Long> listFiltered = new HashSet<Long>();
                        // The title search returns ordered ids for the current language; with no
                        // text the list stays empty.
                        if (!filter.isEmpty()) {
                            titleFiltered = store.getCurrentRepository().
                                    findDocuments(
                                    filter, store.getCurrentLanguage());
                        }
                        // Without lists, every title hit counts as a list hit, so the intersection
                        // done below keeps all title hits.
                        if (types == null || types.isEmpty()) {
                            listFiltered.addAll(titleFiltered);
                        } else {
                            Set<Long> unionOfTypeLists = new HashSet<Long>();
                            Set<Long> unionOfUserLists = new HashSet<Long>();
                            boolean hasTypeLists = false;
                            boolean hasUserLists = false;
                            for (MTList list : types) {
                                MTIterator<Long> it = list.
                                        execute(Long.class, new String[]{});
                                // Lists not made by the UI whose script contains "transientList",
                                // as the type lists built by TypeListModel are, form one group,
                                // and all others form a second group.
                                if (!list.isUIGenerated() && list.getScript().
                                        contains("transientList")) { // FIXME magic string
                                    hasTypeLists = true;
                                    while (it.hasNext()) {
                                        unionOfTypeLists.add(it.next());
                                    }
                                } else {
                                    hasUserLists = true;
                                    while (it.hasNext()) {
                                        unionOfUserLists.add(it.next());
                                    }
                                }
                            }
                            // Within each group the lists are unioned; when both groups are
                            // present only ids in both unions pass, so a type list and a user list
                            // act as type AND list.
                            if (hasTypeLists && hasUserLists) {
                                unionOfTypeLists.retainAll(unionOfUserLists);
                                listFiltered.addAll(unionOfTypeLists);
                            } else if (hasTypeLists) {
                                listFiltered.addAll(unionOfTypeLists);
                            } else {
                                listFiltered.addAll(unionOfUserLists);
                            }
                        }

                        // With no text, the list hits become the ordered base, in hash set order,
                        // so the intersection below keeps all of them.
                        if (filter.isEmpty()) {
                            titleFiltered.addAll(listFiltered);
                        }
                        // Result order follows the title search. For example title hits [5, 3, 9]
                        // and list hits {3, 9, 12} give [3, 9].
                        List<Long> all =
                                mergeKeepingOrder(titleFiltered,
                                listFiltered);
                        List<List<Long>> pages = pagenize(all);
                        MTDocumentHeader[] emptyHeaders = new MTDocumentHeader[] {};
                        for (List<Long> page : pages) {
                            // cancel(true) interrupts this thread; checking between pages stops
                            // further store queries, and Thread.interrupted also clears the flag.
                            if (Thread.interrupted()) {
                                return null;
                            }
                            publish(store.getCurrentRepository().
                                    findDocuments(page).
                                    toArray(emptyHeaders));
                        }
                        return null;
                    }

                    @Override
                    protected void process(List<MTDocumentHeader> chunks) {
                        // Runs on the event thread. A worker that is no longer current is
                        // cancelled without touching the tree, and the current one is cancelled if
                        // the criteria have changed since it started.
                        if (this != currentWorker
                                || FilterModel.this.process(chunks, filter, types)) {
                            cancel(true);
                        }
                    }

                    @Override
                    protected void done() {
                        try {
                            // searchFinished is sent for every worker, including cancelled ones
                            // and after dispose, so started and finished events always pair up.
                            fireSearch(false);
                            if (disposed) {
                                return;
                            }
                            get();
                        } catch (InterruptedException ex) {
                            // get rethrows a failure from doInBackground, so a store error
                            // surfaces on the event thread instead of being lost.
                            throw new RuntimeException(ex);
                        } catch (ExecutionException ex) {
                            throw new RuntimeException(ex);
                        } catch (CancellationException e) {
                            // Cancellation is the normal way a superseded search ends, so it is
                            // not reported.
                            return;
                        }
                    }
                };
        currentWorker = worker;
        return worker;
    }

    /**
     * Keeps the order of titleFiltered and drops ids not in listFiltered; duplicates in
     * titleFiltered are kept.
     */
    private List<Long> mergeKeepingOrder(List<Long> titleFiltered,
            Set<Long> listFiltered) {
        List<Long> result = new ArrayList<Long>(titleFiltered);
        result.retainAll(listFiltered);
        return result;
    }

    // the request to add the documents might arrive at a time where
    // too old results are processed, thus this call might lead to a complete 
    // abortion of the search
    private boolean process(List<MTDocumentHeader> chunks, String filter,
            Set<MTList> types) {
        boolean shouldCancel = false;
        if (!filter.equals(currentFilterString)) {
            shouldCancel = true;
        } else if (!types.equals(currentFilterTypes)) {
            shouldCancel = true;
        }

        // New rows go at the end; with 500 documents and a chunk of 3, the indices are 500, 501
        // and 502, taken before addAll changes the size.
        if (!shouldCancel) {
            int[] indices = new int[chunks.size()];
            int startIndex = documents.size();
            for (int i = 0; i < indices.length; i++) {
                indices[i] = startIndex + i;
            }
            documents.addAll(chunks);
            fireTreeNodesInserted(root, indices, chunks.toArray());
            return false;
        } else {
            // A changed criterion means these headers belong to an older search, so the partial
            // result is dropped and the tree reloaded.
            this.documents.clear();
            fireTreeStructureChanged(root);
            return true;
        }

    }

    /**
     * Writes number in base digits.length(), most significant digit first; with the 26 letters, 0
     * gives "a", 25 gives "z", 26 gives "ba" and 27 gives "bb".
     */
    private String switchBase(int number, String digits) {
        StringBuilder builder = new StringBuilder();
        int sliding = number;
        if (sliding == 0) {
            return digits.charAt(0) + "";
        }
        while (sliding > 0) {
            int index = sliding % digits.length();
            builder.append(digits.charAt(index));
            sliding /= digits.length();
        }
        return builder.reverse().toString();

    }
    
        private MTLanguageListener languageListener =
            new MTLanguageListener() {

                public void languageAdded(MTLanguage language) {
                }

                public void languageEdited(MTLanguage language) {
                }

                public void languageRemoved(MTLanguage language) {
                }

                public void languageChanged(MTLanguage oldLanguage,
                        MTLanguage newLanguage) {
                    // Only redraws the tree; the rows keep their headers, and no new search is
                    // started.
                    FilterModel.this.fireTreeStructureChanged(root);
                }
            };
    /**
     * On repository closing the rows are dropped on the event thread, running at once when already
     * on it, so the tree never shows documents of a closed repository.
     */
    private MTRepositoryStateListener repositoryStateListener =
            new MTRepositoryStateListener() {

                public void repositoryOpened(MTRepositoryHeader repository,
                        MTWorkspaceHeader workspace) {
                }

                public void repositoryClosing(MTRepositoryHeader repository,
                        MTWorkspaceHeader workspace) {
                    Runnable swingRunner = new Runnable() {

                        @Override
                        public void run() {
                            documents = new ArrayList<MTDocumentHeader>();
                            FilterModel.this.fireTreeStructureChanged(root);
                        }
                    };

                    if (SwingUtilities.isEventDispatchThread()) {
                        swingRunner.run();
                    } else {
                        SwingUtilities.invokeLater(swingRunner);
                    }
                }
            };
}
