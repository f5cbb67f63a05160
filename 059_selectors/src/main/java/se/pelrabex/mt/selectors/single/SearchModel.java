/*
 * Runs a search for a single-item selector on a SwingWorker and puts the result back into the
 * selector. Each call takes a snapshot of the selector's unfiltered content and hands it, with the
 * search string and context, to the subclass's search method off the event thread. When the worker
 * completes, it sets the selector's content and notifies listeners. Starting a new search or a
 * reset marks the running worker as aborted so its result is dropped, though that worker still
 * runs to its end.
 */
package se.pelrabex.mt.selectors.single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingWorker;
import javax.swing.event.EventListenerList;

import se.pelrabex.mt.ui.search.UISearchListener;
import se.pelrabex.mt.ui.search.UISearchModel;

public abstract class SearchModel<T, U> implements UISearchModel<U> {
    
    private final EventListenerList listeners;
    private final AbstractSingleSelector<T> selector;
    private SearchLoader loader;

    public SearchModel(AbstractSingleSelector<T> selector) {
        this.listeners = new EventListenerList();
        this.selector = selector;
    }
    
    /**
     * Called on the worker thread with a private copy of the unfiltered content; it must return
     * the list to show.
     */
    abstract List<T> search(List<T> unfiltered, String searchString, U context);
    
    @Override
    public void addSearchListener(UISearchListener listener) {
        listeners.add(UISearchListener.class, listener);
    }

    @Override
    public void removeSearchListener(UISearchListener listener) {
        listeners.remove(UISearchListener.class, listener);
    }

    @Override
    public void search(String searchString, U context) {
        if (loader != null) {
            // The old worker keeps running; abort only stops it from overwriting the newer result.
            loader.abort();
        }
        fireSearchStarted();
        loader = new SearchLoader(selector.getUnfilteredContent(), searchString, context);
        loader.execute();
    }

    @Override
    public void reset() {
        if (loader != null) {
            loader.abort();
        }
        // Restores the full content at once, without a worker.
        selector.setContent(selector.getUnfilteredContent());
        fireSearchReset();
    }
    
    private void fireSearchStarted() {
        for (UISearchListener l : listeners.getListeners(UISearchListener.class)) {
            l.searchStarted();
        }
    }
    
    private void fireSearchFinished() {
        for (UISearchListener l : listeners.getListeners(UISearchListener.class)) {
            l.searchFinished();
        }
    }
    
    private void fireSearchReset() {
        for (UISearchListener l : listeners.getListeners(UISearchListener.class)) {
            l.searchReset();
        }
    }
    
    
    private class SearchLoader extends SwingWorker<List<T>, Void> {
        
        private final List<T> unfiltered;
        private final String searchString;
        private final U context;
        private boolean aborted;
        
        public SearchLoader(List<T> unfiltered, String searchString, U context) {
            // Snapshot taken on the calling thread, so later changes to the selector's content
            // don't reach the background search.
            this.unfiltered = new ArrayList<>(unfiltered);
            this.searchString = searchString;
            this.context = context;
        }
        
        @Override
        protected List<T> doInBackground() throws Exception {
            return search(unfiltered, searchString, context);
        }
        
        @Override
        protected void done() {
            try {
                if (!aborted) {
                    selector.setContent(get());
                }
            }
            catch (InterruptedException | ExecutionException ex) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            }
            finally {
                // Fired even for aborted or failed runs, so each searchStarted gets a matching
                // searchFinished, which may arrive after a reset.
                fireSearchFinished();
            }
        }
        
        public void abort() {
            aborted = true;
        }
        
    }

    
}
