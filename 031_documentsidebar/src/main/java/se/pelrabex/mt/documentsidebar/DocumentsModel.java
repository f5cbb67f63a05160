/*
 * Shows the current repository's document headers as a Swing tree under one localized title node.
 * A background load fetches the headers. It keeps them as one flat title-ordered list when there
 * are at most BATCH_SIZE ids, and otherwise splits them into batches. Each batch holds only its
 * first and last headers until its children are first asked for. Store listeners rebuild or clear
 * the tree when languages or the workspace change. Add, remove and update calls keep the lists and
 * the tree listeners in step, and store reads run in SwingWorker threads whose results are
 * installed in done on the event dispatch thread.
 */
package se.pelrabex.mt.documentsidebar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTVariableSubstitution;
import se.pelrabex.extensions.store.MTWorkspaceHeader;
import se.pelrabex.extensions.store.event.MTLanguageListener;
import se.pelrabex.extensions.store.event.MTRepositoryStateListener;

/**
 * At most one of batches and documents is non-null at a time; when both are null, the root shows a
 * single loading placeholder.
 */
public class DocumentsModel implements TreeModel {
    /**
     * Supplies the root title and the loading placeholder text.
     */
    private final ResourceBundle langBundle;
    /**
     * Volatile because the header load and batch loads read it from background threads.
     */
    private volatile MTStore store;
    private EventListenerList listeners = new EventListenerList();
    /**
     * The localized title string; tree methods recognize the root by identity, so an equal string
     * from elsewhere is not treated as the root.
     */
    private Object root;
    private List<DocumentBatch> batches;
    /**
     * The flat title-ordered list, used when the repository has at most BATCH_SIZE ids.
     */
    private List<MTDocumentHeader> documents;
    /**
     * Starts true, so isLoaded reports false until the first header load has installed its result.
     */
    private boolean loadingDocInfo = true;
    /**
     * The last header list load started; the lists of any other are stale.
     */
    private DocInfoWorker docInfoWorker;

    /**
     * Up to this many ids stay in one flat list. Above it, every batch holds this many ids except
     * the last, which may hold fewer or one more.
     */
    private static final int BATCH_SIZE = 1000;

    /**
     * Adding, removing or changing a language rebuilds the whole tree; an edit leaves it as it is.
     */
    private MTLanguageListener languageListener = new MTLanguageListener() {
        public void languageAdded(MTLanguage language) {
            reloadLater();
        }

        public void languageEdited(MTLanguage language) {
        }

        public void languageRemoved(MTLanguage language) {
            reloadLater();
        }

        @Override
        public void languageChanged(MTLanguage oldLanguage, MTLanguage newLanguage) {
            reloadLater();
        }
    };

    private MTRepositoryStateListener repositoryStateListener = new MTRepositoryStateListener() {
        @Override
        public void repositoryOpened(MTRepositoryHeader repository, MTWorkspaceHeader workspace) {
        }

        @Override
        public void workspaceOpened(MTWorkspaceHeader workspace) {
            reloadLater();
        }

        @Override
        public void repositoryClosing(MTRepositoryHeader repository, MTWorkspaceHeader workspace) {
            // Clears the tree without reloading it; dropping docInfoWorker makes a header load
            // that is still running discard its result in done.
            Runnable swingRunner = new Runnable() {
                @Override
                public void run() {
                    documents = null;
                    batches = null;
                    docInfoWorker = null;
                    fireTreeStructureChanged(root);
                }
            };
            // Store events may arrive off the event dispatch thread, so the clearing is moved onto
            // it unless it is already there.
            if (SwingUtilities.isEventDispatchThread())
                swingRunner.run();
            else
                SwingUtilities.invokeLater(swingRunner);
        }
    };

    /**
     * Registers on the store and starts the first header load, so the tree shows the loading
     * placeholder until that load finishes.
     */
    public DocumentsModel(MTStore store) {
        this.store = store;
        langBundle = ResourceBundle.getBundle("i18n");
        root = langBundle.getString("sidebar.title");
        store.addLanguageListener(languageListener);
        store.addRepositoryStateListener(repositoryStateListener);
        reload();
    }

    /**
     * Moves both listeners from the old store to the new one and reloads; a null argument only
     * unregisters and leaves the field on the old store.
     */
    public void setStore(MTStore store) {
        if (this.store != null) {
            this.store.removeRepositoryStateListener(repositoryStateListener);
            this.store.removeLanguageListener(languageListener);
        }
        if (store != null) {
            this.store = store;
            this.store.addRepositoryStateListener(repositoryStateListener);
            this.store.addLanguageListener(languageListener);
            reload();
        }
    }

    /**
     * Unregisters both listeners and drops the store, so store events no longer rebuild or clear
     * the tree.
     */
    public void dispose() {
        store.removeLanguageListener(languageListener);
        store.removeRepositoryStateListener(repositoryStateListener);
        store = null;
    }

    /**
     * True once a header load's done has run, including after a failed load.
     */
    public boolean isLoaded() {
        return !loadingDocInfo;
    }

    /**
     * Creates the document under a random UUID string in the current repository; it only appears
     * in the tree after addDocument.
     */
    public MTDocument createDocument() {
        return store.getCurrentRepository().createDocument(UUID.randomUUID().toString());
    }

    /**
     * Managed content gives null; any other source yields the repository's variable substitution
     * applied to the header.
     */
    public String getURL(MTDocumentHeader doc) {
        if (doc.getContentSource().equals("MANAGED")) {
            return null;
        } else {
            MTVariableSubstitution subst = store.getCurrentRepository().createVariableSubstitution();
            return subst.substituteVariables(doc);
        }
    }

    /**
     * Inserts in case-insensitive title order, after any equal titles. In batch mode the target is
     * the first batch whose last title sorts after the new one, or the last batch if none does.
     * That batch is loaded in the background first if it is not loaded yet.
     */
    public void addDocument(MTDocumentHeader doc) {
        // Stops at the first title sorting strictly after the new one. For example, "beta"
        // inserted into [Alpha, Beta, Gamma] passes Beta, since equal is not less, and lands at
        // row 2.
        if (documents != null) {
            int row;
            for (row = 0; row < documents.size(); row++) {
                MTDocumentHeader other = documents.get(row);
                if (doc.getTitle().compareToIgnoreCase(other.getTitle()) < 0)
                    break;
            }
            documents.add(row, doc);
            fireDocumentInserted(null, doc);
        } else {
            if (batches != null) {
                DocumentBatch batch = null;
                for (int i = 0; i < batches.size(); i++) {
                    batch = batches.get(i);
                    if (doc.getTitle().compareToIgnoreCase(batch.getLast().getTitle()) < 0)
                        break;
                }
                // Copied into a local that is never reassigned, so the anonymous worker can use
                // it.
                DocumentBatch insertBatch = batch;
                new SwingWorker() {
                    @Override
                    protected Object doInBackground() throws Exception {
                        // Holding the batch lock waits for a load already started elsewhere.
                        synchronized (insertBatch) {
                            if (!insertBatch.isLoaded()) {
                                insertBatch.setLoadStarted();
                                insertBatch.loadBatch();
                            }
                        }
                        return null;
                    }

                    // Runs on the event dispatch thread, after the background load. A failed load
                    // is logged and leaves the batch to be loaded again when its children are asked.
                    protected void done() {
                        try {
                            get();
                        } catch (Exception ex) {
                            Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
                            insertBatch.loadStarted = false;
                            return;
                        }
                        // The load may have fetched an older header of the same document.
                        removeDocuments(Arrays.asList(doc));
                        insertBatch.addDocument(doc);
                        fireDocumentInserted(insertBatch, doc);
                    }
                }.execute();
            } else {
                // Reached when no header list is installed, while a load runs or after the
                // repository closed.
                throw new IllegalStateException("Document tree is not loaded.");
            }
        }
    }

    /**
     * Indices are collected before removal, since treeNodesRemoved takes the old positions;
     * headers not present are skipped, and nothing is fired when none match.
     */
    public void removeDocuments(Collection<MTDocumentHeader> removedDocs) {
        if (documents != null) {
            List<Integer> indexList = new ArrayList<Integer>();
            for (MTDocumentHeader doc : removedDocs) {
                int index = documents.indexOf(doc);
                if (index != -1)
                    indexList.add(index);
            }
            if (!indexList.isEmpty()) {
                documents.removeAll(removedDocs);
                Object[] path = {root};
                fireDocumentsRemoved(path, indexList);
            }
        } else if (batches != null) {
            // Only loaded batches are searched. A batch whose load has not started drops the ids
            // it would fetch between its first and last headers.
            for (DocumentBatch batch : batches) {
                if (batch.isLoaded()) {
                    List<Integer> indexList = new ArrayList<Integer>();
                    for (MTDocumentHeader doc : removedDocs) {
                        int index = batch.indexOf(doc);
                        if (index != -1)
                            indexList.add(index);
                    }
                    if (!indexList.isEmpty()) {
                        batch.removeDocuments(removedDocs);
                        Object[] path = {root, batch};
                        fireDocumentsRemoved(path, indexList);
                    }
                } else if (!batch.isLoadStarted()) {
                    // Boxed so remove works by value, not by position; the sub-list view leaves
                    // out the first and last ids, whose headers the batch already holds.
                    for (MTDocumentHeader doc : removedDocs)
                        batch.idList.subList(1, batch.idList.size() - 1).remove(Long.valueOf(doc.getID()));
                }
            }
        }
    }

    /**
     * Each header is removed and added again, so a changed title moves it to its new sorted place;
     * in batch mode the add completes later on a worker.
     */
    public void updateDocuments(Map<Long, MTDocumentHeader> newData) {
        for (MTDocumentHeader doc : newData.values()) {
            removeDocuments(Arrays.asList(doc));
            addDocument(doc);
        }

    }

    /**
     * Clears and fires at once so the tree shows the placeholder, then records the new worker,
     * which makes any earlier load's done ignore its result.
     */
    public final void reload() {
        loadingDocInfo = true;
        documents = null;
        batches = null;
        fireTreeStructureChanged(root);
        docInfoWorker = new DocInfoWorker();
        docInfoWorker.execute();
    }

    /**
     * Store callbacks may run off the event dispatch thread; the reload runs at once when already
     * on it, otherwise it is queued there.
     */
    private void reloadLater() {
        Runnable swingRunner = new Runnable() {
            @Override
            public void run() {
                reload();
            }
        };
        if (SwingUtilities.isEventDispatchThread())
            swingRunner.run();
        else
            SwingUtilities.invokeLater(swingRunner);
    }

    public void addTreeModelListener(TreeModelListener l) {
        listeners.add(TreeModelListener.class, l);
    }

    public void removeTreeModelListener(TreeModelListener l) {
        listeners.remove(TreeModelListener.class, l);
    }

    /**
     * Placeholder strings stand in while the root's list or a batch loads; asking for a child of
     * an unloaded batch starts its BatchWorker, once, guarded by loadStarted.
     */
    public Object getChild(Object parent, int index) {
        if (parent == root) {
            if (batches == null && documents == null) {
                return langBundle.getString("Loading...");
            } else {
                if (batches == null)
                    return documents.get(index);
                else
                    return batches.get(index);
            }
        } else if (parent instanceof DocumentBatch) {
            DocumentBatch batch = (DocumentBatch) parent;
            if (batch.isLoaded()) {
                return batch.getDocument(index);
            } else {
                String ret = langBundle.getString("Loading...");
                if (!batch.isLoadStarted()) {
                    batch.setLoadStarted();
                    new BatchWorker(batch).execute();
                }
                return ret;
            }
        } else {
            throw new IllegalStateException("Documents should not have children");
        }
    }

    /**
     * Counts one child for each placeholder, matching getChild; documents and placeholders have
     * none.
     */
    public int getChildCount(Object parent) {
        if (parent == root) {
            if (batches == null && documents == null) {
                return 1;
            } else {
                if (batches == null)
                    return documents.size();
                else
                    return batches.size();
            }
        } else if (parent instanceof DocumentBatch) {
            DocumentBatch batch = (DocumentBatch) parent;
            return batch.isLoaded() ? batch.size() : 1;
        } else {
            return 0;
        }
    }

    /**
     * A placeholder is always at index 0; under a leaf nothing is found, giving -1.
     */
    public int getIndexOfChild(Object parent, Object child) {
        if (parent == root) {
            if (batches == null && documents == null) {
                return 0;
            } else {
                if (batches == null)
                    return documents.indexOf(child);
                else
                    return batches.indexOf(child);
            }
        } else if (parent instanceof DocumentBatch) {
            DocumentBatch batch = (DocumentBatch) parent;
            return batch.isLoaded() ? batch.indexOf(child) : 0;
        } else {
            return -1;
        }
    }

    public Object getRoot() {
        return root;
    }

    /**
     * Documents and placeholder strings are leaves; the root, though also a string, is excluded,
     * and batches are never leaves.
     */
    public boolean isLeaf(Object node) {
        return (node instanceof MTDocumentHeader) || ((node != root) && (node instanceof String));
    }

    /**
     * Edits made through the tree are ignored and change nothing.
     */
    public void valueForPathChanged(TreePath path, Object newValue) {
    }

    /**
     * Finds the first document whose title starts with the search string, ignoring case. In batch
     * mode only the one batch picked by findBatch is searched, and only when it is loaded, so
     * unloaded batches never match and null is returned.
     */
    public Object[] getSearchPath(String searchString) {
        if (!loadingDocInfo && (batches != null || documents != null)) {
            if (batches == null) {
                for (MTDocumentHeader doc : documents) {
                    if (doc.getTitle().toLowerCase().startsWith(searchString.toLowerCase()))
                        return new Object[]{root, doc};
                }
            } else {
                DocumentBatch batch = findBatch(searchString);
                if (batch != null && batch.isLoaded()) {
                    MTDocumentHeader doc = batch.findDocument(searchString);
                    if (doc != null)
                        return new Object[]{root, batch, doc};
                }
            }
        }
        return null;
    }

    /**
     * Cuts each batch's first and last lowercased titles to the search length and checks the
     * search lies between them. For example, "ba" against "apple" to "banana" compares with "ap"
     * and "ba", which matches.
     */
    private DocumentBatch findBatch(String searchString) {
        if (!loadingDocInfo) {
            for (DocumentBatch batch : batches) {
                String first = batch.getFirst().getTitle().toLowerCase();
                if (first.length() > searchString.length())
                    first = first.substring(0, searchString.length());
                String last = batch.getLast().getTitle().toLowerCase();
                if (last.length() > searchString.length())
                    last = last.substring(0, searchString.length());
                if (searchString.compareToIgnoreCase(first) >= 0 &&
                        searchString.compareToIgnoreCase(last) <= 0)
                    return batch;
            }
        }
        return null;
    }

    /**
     * Reports that the subtree at the given path was rebuilt.
     */
    private void fireTreeStructureChanged(Object... path) {
        TreeModelEvent evt = new TreeModelEvent(this, path);
        for (TreeModelListener l : listeners.getListeners(TreeModelListener.class)) {
            l.treeStructureChanged(evt);
        }
    }

    /**
     * The index is looked up after the insert; a null batch means the flat list directly under the
     * root.
     */
    private void fireDocumentInserted(DocumentBatch batch, MTDocumentHeader doc) {
        Object[] path = batch == null ? new Object[]{root} : new Object[]{root, batch};
        Object[] children = new Object[]{doc};
        int[] indices = batch == null ? new int[]{documents.indexOf(doc)} : new int[]{batch.indexOf(doc)};
        TreeModelEvent evt = new TreeModelEvent(this, path, indices, children);
        for (TreeModelListener l : listeners.getListeners(TreeModelListener.class)) {
            l.treeNodesInserted(evt);
        }
    }

    /**
     * Indices are sorted ascending, as TreeModelEvent expects; the removed children are passed as
     * null.
     */
    private void fireDocumentsRemoved(Object[] parentPath, List<Integer> indexList) {
        Collections.sort(indexList);
        int[] indices = new int[indexList.size()];
        for (int i = 0; i < indexList.size(); i++)
            indices[i] = indexList.get(i);
        TreeModelEvent evt = new TreeModelEvent(this, parentPath, indices, null);
        for (TreeModelListener l : listeners.getListeners(TreeModelListener.class)) {
            l.treeNodesRemoved(evt);
        }
    }

    /**
     * Returns headers or DocumentBatch objects in one raw list; done tells them apart by the type
     * of the first element.
     */
    private class DocInfoWorker extends SwingWorker<List, Object> {
        @Override
        protected List doInBackground() throws Exception {
            // With no open repository, an empty list is returned, which done installs as an empty
            // flat list.
            MTRepository repo = store.getCurrentRepository();
            if (repo == null)
                return new ArrayList<MTDocumentHeader>();

            List<Long> idList = repo.findDocumentIDs();
            if (idList.size() <= BATCH_SIZE) {
                return store.getDocumentStore().findDocumentHeaders(idList);
            } else {
                List<DocumentBatch> list = new ArrayList<DocumentBatch>();
                List<Long> titleIDList = new ArrayList<Long>();
                List<Long> batchIds = new ArrayList<Long>();
                // The first id of each batch and the closing id go into titleIDList as pairs. For
                // 2001 ids, index 999 closes a batch of 1000. At index 1999 the batch is full but
                // second to last, so it stays open and index 2000 closes it with 1001 ids.
                for (int i = 0; i < idList.size(); i++) {
                    if (batchIds.isEmpty())
                        titleIDList.add(idList.get(i));
                    batchIds.add(idList.get(i));
                    if (batchIds.size() == BATCH_SIZE || (i == idList.size() - 1)) {
                        // Keeps the last batch from holding a single id, whose first and last
                        // would be the same header.
                        if (i != idList.size() - 2) {
                            list.add(new DocumentBatch(batchIds));
                            titleIDList.add(idList.get(i));
                            batchIds = new ArrayList<Long>();
                        }
                    }
                }
                // One call fetches every batch's first and last header; the pairs are read back
                // two at a time in batch order, so the result must follow the request order.
                List<MTDocumentHeader> firstAndLast = store.getDocumentStore().findDocumentHeaders(titleIDList);
                for (int i = 0; i < firstAndLast.size(); i += 2) {
                    DocumentBatch batch = list.get(i / 2);
                    batch.setFirstAndLast(firstAndLast.get(i), firstAndLast.get(i + 1));
                }
                // Each label is worked out against the neighbouring batches' edge titles.
                for (int i = 0; i < list.size(); i++) {
                    DocumentBatch batch = list.get(i);
                    MTDocumentHeader previous = i == 0 ? null : list.get(i - 1).getLast();
                    MTDocumentHeader next = i == list.size() - 1 ? null : list.get(i + 1).getFirst();
                    batch.calculateTitles(previous, next);
                }
                return (List) list;
            }
        }

        @Override
        protected void done() {
            // A superseded load, or one dropped by repositoryClosing, leaves the model untouched.
            if (this != docInfoWorker)
                return;
            try {
                batches = null;
                documents = null;
                List loadedList = get();
                if (loadedList.isEmpty()) {
                    documents = new ArrayList<MTDocumentHeader>();
                } else if (loadedList.get(0) instanceof MTDocumentHeader) {
                    documents = (List<MTDocumentHeader>) loadedList;
                } else {
                    batches = (List<DocumentBatch>) loadedList;
                }
            } catch (Exception ex) {
                // A failed load is logged and shown as an empty flat list rather than a lasting
                // placeholder.
                Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
                batches = null;
                documents = new ArrayList<MTDocumentHeader>();
            } finally {
                // Always ends loading and rebuilds the tree from the root, whatever the outcome.
                loadingDocInfo = false;
                fireTreeStructureChanged(root);
            }
        }
    }

    /**
     * Loads one batch's middle headers; started by getChild when the batch's placeholder is first
     * requested.
     */
    private class BatchWorker extends SwingWorker<Void, Object> {
        private DocumentBatch batch;

        public BatchWorker(DocumentBatch batch) {
            this.batch = batch;
        }

        protected Void doInBackground() throws Exception {
            // Same lock as addDocument's worker, so a batch is loaded only once even when both ask
            // for it.
            synchronized (batch) {
                if (!batch.isLoaded())
                    batch.loadBatch();
            }
            return null;
        }

        protected void done() {
            try {
                get();
            } catch (Exception ex) {
                // The placeholder stays, and the next request for the batch's children tries
                // again; telling the tree now would retry at once, over and over while it fails.
                Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
                batch.loadStarted = false;
                return;
            }
            // Rebuilds only this batch's subtree, replacing its placeholder with the loaded
            // headers.
            fireTreeStructureChanged(root, batch);
        }
    }

    /**
     * Before loading, holds only its first and last headers, which give its label and the title
     * range used by addDocument and findBatch; after loading, holds all its headers in order.
     */
    private class DocumentBatch {
        /**
         * Written on a background thread and read on the event dispatch thread.
         */
        private volatile boolean loaded = false;
        private boolean loadStarted = false;
        /**
         * The batch's ids in list order; removeDocuments may drop middle ids before the batch
         * loads.
         */
        private List<Long> idList;
        private volatile List<MTDocumentHeader> batchDocuments = new ArrayList<MTDocumentHeader>();
        /**
         * HTML label shown through toString; empty until calculateTitles runs.
         */
        private String title = "";

        DocumentBatch(List<Long> idList) {
            this.idList = idList;
        }

        boolean isLoaded() {
            return loaded;
        }

        boolean isLoadStarted() {
            return loadStarted;
        }

        void setLoadStarted() {
            loadStarted = true;
        }

        /**
         * Takes the held first and last headers and puts the fetched middle headers between them.
         * A two-id batch has no middle ids and skips the store call. Both callers hold the batch's
         * lock, so loads of one batch cannot overlap.
         */
        void loadBatch() {
            if (isLoaded())
                throw new IllegalStateException("Batch is already loaded.");
            else {
                List<Long> middleIDList = new ArrayList<Long>(idList);
                middleIDList.remove(0);
                middleIDList.remove(middleIDList.size() - 1);
                // Built in a copy and swapped in whole, as the event dispatch thread may read the
                // list meanwhile.
                List<MTDocumentHeader> loadedDocuments = new ArrayList<MTDocumentHeader>(batchDocuments);
                MTDocumentHeader last = loadedDocuments.remove(loadedDocuments.size() - 1);
                if (!middleIDList.isEmpty())
                    loadedDocuments.addAll(store.getDocumentStore().findDocumentHeaders(middleIDList));
                loadedDocuments.add(last);
                batchDocuments = loadedDocuments;
                loaded = true;
            }
        }

        /**
         * Same ordering as the flat list: the new header goes after any equal titles.
         */
        void addDocument(MTDocumentHeader doc) {
            int row;
            for (row = 0; row < batchDocuments.size(); row++) {
                MTDocumentHeader other = batchDocuments.get(row);
                if (doc.getTitle().compareToIgnoreCase(other.getTitle()) < 0)
                    break;
            }
            batchDocuments.add(row, doc);
        }

        MTDocumentHeader getFirst() {
            return batchDocuments.get(0);
        }

        MTDocumentHeader getLast() {
            return batchDocuments.get(batchDocuments.size() - 1);
        }

        String getCompoundTitle() {
            return title;
        }

        /**
         * Called right after construction, while the list is still empty, so these become indexes
         * 0 and 1.
         */
        void setFirstAndLast(MTDocumentHeader first, MTDocumentHeader last) {
            batchDocuments.add(first);
            batchDocuments.add(last);
        }

        /**
         * Uses the shortest prefix that sets this batch apart from its neighbour. For example, a
         * first title "Banana" after "Bandit" gives "Bana", and a last title "Carrot" before
         * "Cherry" gives "Ca", shown as "Bana — Ca" in small caps. The outer batches use their
         * bare first letter.
         */
        void calculateTitles(MTDocumentHeader previous, MTDocumentHeader next) {
            MTDocumentHeader firstDoc = batchDocuments.get(0);
            MTDocumentHeader lastDoc = batchDocuments.get(batchDocuments.size() - 1);
            String first = "", last = "";
            if (previous == null) {
                String docTitle = firstDoc.getTitle();
                first = docTitle.isEmpty() ? "" : "" + docTitle.charAt(0);
            } else {
                first = leastDifference(firstDoc.getTitle(), previous.getTitle());
            }
            if (next == null) {
                String docTitle = lastDoc.getTitle();
                last = docTitle.isEmpty() ? "" : "" + docTitle.charAt(0);
            } else {
                last = leastDifference(lastDoc.getTitle(), next.getTitle());
            }
            title = "<html><span style='font-variant: small-caps;'>" + DocumentTreeCellRenderer.escapeHtml(first) +
                    " \u2014 " + DocumentTreeCellRenderer.escapeHtml(last) + "</span></html>";  // &mdash;
        }

        public String toString() {
            return title;
        }

        /**
         * Only valid after loading; before that the list holds just the two edge headers.
         */
        MTDocumentHeader getDocument(int index) {
            if (!isLoaded())
                throw new IllegalStateException("Batch is not loaded.");
            else
                return batchDocuments.get(index);
        }

        int size() {
            return batchDocuments.size();
        }

        int indexOf(Object obj) {
            return batchDocuments.indexOf(obj);
        }

        /**
         * Returns the first header whose title starts with the search string, ignoring case, or
         * null when none does or the batch is not loaded.
         */
        MTDocumentHeader findDocument(String searchString) {
            if (loaded) {
                for (MTDocumentHeader doc : batchDocuments) {
                    if (doc.getTitle().toLowerCase().startsWith(searchString.toLowerCase()))
                        return doc;
                }
            }
            return null;
        }

        void removeDocuments(Collection<MTDocumentHeader> removedDocuments) {
            batchDocuments.removeAll(removedDocuments);
        }

        /**
         * Grows a prefix of target one character at a time until it differs from other's prefix of
         * the same length, or either string runs out. The comparison is case-sensitive, and both
         * strings must be non-empty, as each first character is read.
         */
        private String leastDifference(String target, String other) {
            String s1 = target.charAt(0) + "";
            String s2 = other.charAt(0) + "";
            int idx = 1;
            while (s1.equals(s2) && idx < target.length() && idx < other.length()) {
                s1 += target.charAt(idx);
                s2 += other.charAt(idx);
                idx++;
            }
            return s1;
        }
    }
}
