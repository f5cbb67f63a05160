package se.pelrabex.dlmgr;

import java.util.concurrent.CompletableFuture;

/**
 * Downloads a batch of files built by DownloadManagerBuilder. start() returns at once and the work
 * runs on background threads.
 */
public interface DownloadManager {
    
    public void start();
    /**
     * Only requests a stop. Running downloads stop at their next status check.
     */
    public void abort();
    /**
     * Returns a CompletableFuture that get completed when the download is over
     * or stopped.
     * If the returned CompletableFuture is cancelled, the download will be
     * aborted
     * @return the future completed with the download result
     */
    public CompletableFuture<CompletedEvent.Result> onCompleted();

    
    public void addCompletedListener(CompletedListener l);
    public void removeCompletedListener(CompletedListener l);
    
    public void addProgressListener(ProgressListener l);
    public void removeProgressListener(ProgressListener l);
}
