/*
 * Runs the downloads built by DownloadManagerBuilder on a fixed thread pool, with one Downloader
 * per file and one Tracker for progress and the final outcome. Each Downloader tries its file's
 * URLs in order and retries retryable failures. It streams the body to the target while hashing
 * it, and it accepts the file only when the hash matches. The workers and the tracker share the
 * status reference, the completed future, and a latch sized to the file count. A file counts the
 * latch down when it matches its hash or runs out of URLs, but a stopped run skips this. The
 * tracker polls once a second until the latch reaches zero or the run stops, then notifies
 * completed listeners and completes the future.
 */
package se.pelrabex.dlmgr;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.event.EventListenerList;

import se.pelrabex.launcher.common.hash.FileHashAlgorithm;

class DownloadManagerImpl implements DownloadManager {
    /**
     * Moves from RUNNING to ABORTED through abort, or to FAILED when a file gives up or the
     * tracker crashes. Any value other than RUNNING makes isStopped true for every worker.
     */
    private enum RunningStatus {
        RUNNING,
        ABORTED,
        FAILED,
    };
    private final int concurrentDownloads;
    private final int retryAttempts;
    private final Duration retryDelay;
    private final Optional<Duration> connectTimeout;
    private final Optional<Duration> readTimeout;
    private final EventListenerList listeners = new EventListenerList();
    /**
     * Sized to the number of files; it reaches zero once every file has either matched or run out
     * of URLs.
     */
    private final CountDownLatch countDown;
    private final List<Downloader> downloaders;
    private final AtomicReference<RunningStatus> status = new AtomicReference<>(RunningStatus.RUNNING);
    /**
     * Only the tracker completes this future, with the final result. A caller cancelling it counts
     * as a stop request, which isStopped checks.
     */
    private final CompletableFuture<CompletedEvent.Result> completed = new CompletableFuture<>();
    private final FileHashAlgorithm fileHashAlgorithm;

    
    DownloadManagerImpl(
            Collection<Downloadable> downloadables,
            int concurrentDownloads,
            int retryAttempts,
            Duration retryDelay,
            Optional<Duration> connectTimeout,
            Optional<Duration> readTimeout,
            FileHashAlgorithm algorithm) {
        this.countDown = new CountDownLatch(downloadables.size());
        this.downloaders = downloadables.stream().map(
                dl -> new Downloader(dl)).collect(Collectors.toList());
        this.concurrentDownloads = concurrentDownloads;
        this.retryAttempts = retryAttempts;
        this.retryDelay = retryDelay;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.fileHashAlgorithm = algorithm;
    }
    
    @Override
    public void start() {
        // One thread more than concurrentDownloads, because the tracker holds a pool thread for
        // the whole run. It is submitted first so it starts before the queued downloads.
        ExecutorService executor = Executors.newFixedThreadPool(concurrentDownloads + 1);
        try {
            executor.submit(new Tracker());
            downloaders.forEach(executor::submit);
        } finally {
            // shutdown lets the queued downloads and the tracker run to the end but accepts no new
            // tasks. start returns without waiting for them.
            executor.shutdown();
        }
    }
    @Override
    public void abort() {
        Logger.getLogger(DownloadManagerImpl.class.getName()).log(Level.INFO, "Aborting");
        // Only flags the status. Workers notice it between buffer reads and between URLs, and the
        // tracker ends on its next one-second poll.
        status.set(RunningStatus.ABORTED);
    }
    @Override
    public void addCompletedListener(CompletedListener l) {
        listeners.add(CompletedListener.class, l);
    }
    @Override
    public void removeCompletedListener(CompletedListener l) {
        listeners.remove(CompletedListener.class, l);
    }
    @Override
    public void addProgressListener(ProgressListener l) {
        listeners.add(ProgressListener.class, l);
    }
    @Override
    public void removeProgressListener(ProgressListener l) {
        listeners.remove(ProgressListener.class, l);
    }
    @Override
    public CompletableFuture<CompletedEvent.Result> onCompleted() {
        return completed;
    }
    
    private boolean isStopped() {
        // Cancelling the future stops the run just as abort does; getStoppedResult reports that
        // case as ABORTED.
        return completed.isCancelled() || status.get() != RunningStatus.RUNNING;
    }

    /**
     * Success only counts down. The tracker reports DOWNLOADED when the latch reaches zero while
     * the status is still RUNNING.
     */
    private void completed(Downloadable downloadable) {
        countDown.countDown();
    }
    private void failed(Downloadable downloadable) {
        countDown.countDown();
        // One failed file stops the whole run, because every other worker then sees isStopped and
        // quits.
        status.set(RunningStatus.FAILED);
    }
    

    private class Downloader implements Runnable {
        private final Downloadable downloadable;
        /**
         * Only this worker's thread writes it, and the tracker reads it on each tick. It is reset
         * at the start of every attempt, so reported progress can drop back after a retry.
         */
        private volatile long downloaded = 0l;

        public Downloader(Downloadable downloadable) {
            this.downloadable = downloadable;
        }
        
        public long getDownloaded() {
            return downloaded;
        }
        
        public long getLength() {
            return downloadable.getLength();
        }
        
        @Override
        public void run() {
            try {
                // URLs are tried in the given order, and the first one that yields a matching hash
                // ends the worker.
                for (URL url : downloadable.getURLs()) {
                    if (isStopped()) {
                        return;
                    }
                    int attempts = 0;
                    boolean retry;
                    // With retryAttempts at 3, the first two retryable failures sleep and retry
                    // the same URL, and the third moves on to the next URL. Non-retryable errors
                    // leave retry false and move on at once.
                    do {
                        retry = false;
                        try {
                            tryDownload(url);
                            // Also reached when tryDownload returned early because the run
                            // stopped, in which case the latch is not counted down.
                            return;
                        } catch (RetryIOException ex) {
                            attempts++;
                            retry = attempts < retryAttempts;
                            if (retry) {
                                Logger.getLogger(Downloader.class.getName()).log(
                                        Level.WARNING,
                                        String.format("Retrying %s after error: %s", url, ex.getMessage()));
                                    try {
                                        Thread.sleep(retryDelay.toMillis());
                                    } catch (InterruptedException e) {
                                    }
                            } else {
                                Logger.getLogger(Downloader.class.getName()).log(
                                        Level.SEVERE, 
                                        String.format("To many tries. Failed to download %s", url));
                            }
                        } catch (IOException ex) {
                            Logger.getLogger(Downloader.class.getName()).log(
                                    Level.SEVERE, 
                                    String.format("Failed to download %s (not useful to retry): %s", url, ex.toString()));

                        } catch (Exception ex) {
                            Logger.getLogger(Downloader.class.getName()).log(
                                    Level.SEVERE, 
                                    String.format("Failed to download %s (not useful to retry)", url), 
                                    ex);
                        }
                        if (isStopped()) {
                            return;
                        }
                    } while (retry);
                }
            } catch (Exception ex) {
                Logger.getLogger(Downloader.class.getName()).log(Level.SEVERE, "Downloader failed (this should not happen)", ex);
            }
            Logger.getLogger(Downloader.class.getName()).log(
                    Level.SEVERE,
                    "Tried all urls and none of them worked, failed to download file");
            // Reached after every URL was exhausted or after an unexpected error, but not after a
            // stop, which returns earlier.
            failed(downloadable);
        }

        private void tryDownload(URL url) throws IOException {
            if (isStopped())
                return;
            
            boolean matched = false;
            // The matched flag defers completed until both streams are closed, so the file is
            // fully written when the latch counts down.
            try (InputStream input = openConnection(url)) {
                // Opened only after the response passed the status and length checks, so a
                // rejected response leaves the target untouched.
                try (OutputStream output = downloadable.createOutputStream()) {
                    String hash = download(input, output);
                    // download returns null when it stops early; returning here keeps that null
                    // from being reported as a hash mismatch.
                    if (isStopped())
                        return;
                    // A mismatch is retryable, so the same URL is fetched again up to the attempt
                    // limit.
                    if (!downloadable.getSHA2().equals(hash)) {
                        throw new RetryIOException(String.format("Hash failed, expected %s got %s",
                                downloadable.getSHA2(),
                                hash));
                    } else {
                        matched = true;
                    }
                }
            }
            if (matched) {
                completed(downloadable);
            }
        }
        
        private InputStream openConnection(URL url) throws IOException {
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            connectTimeout.ifPresent(timeout -> conn.setConnectTimeout((int)timeout.toMillis()));
            readTimeout.ifPresent(timeout -> conn.setReadTimeout((int)timeout.toMillis()));
                
            int code = conn.getResponseCode();
            // 5xx responses count as temporary and are retried on the same URL. Any other code
            // besides 200 moves straight to the next URL.
            if (code >= 500 && code < 600) {
                conn.disconnect();
                throw new RetryIOException(String.format("Got response code %s", code));
            }
            
            if (code != HttpURLConnection.HTTP_OK) {
                conn.disconnect();
                throw new IOException(String.format("Got response code %s", code));
            }
            int reportedLength = conn.getContentLength();
            // getContentLength gives -1 when the length is unknown or beyond int range, and a
            // length of 0 is skipped too. For example, an expected 1000 bytes against a
            // Content-Length of 999 fails without a retry.
            if (reportedLength > 0) {
                if (downloadable.getLength() != reportedLength) {
                    conn.disconnect();
                    throw new IOException(String.format(
                            "Invalid length. Specified as %s but the server reported %s",
                            downloadable.getLength(),
                            reportedLength));
                }
            }
            return conn.getInputStream();
        }

        private String download(InputStream input, OutputStream output) throws IOException {
                // A fresh digest per attempt keeps bytes from an earlier try out of the hash.
                MessageDigest digest = fileHashAlgorithm.createDigest();
                downloaded = 0l;
                byte[] buffer = new byte[1024];
                try {
                    while (true) {
                        int read = input.read(buffer);
                        if (read == -1)
                            break;
                        downloaded += read;
                        digest.update(buffer, 0, read);
                        output.write(buffer, 0, read);
                        // Checked after each chunk of up to 1024 bytes, so a stop takes effect
                        // within one read.
                        if (isStopped())
                            return null;
                    }
                } catch (IOException ex) {

                    /*
                    If some data was read before the exception, the download
                    is worth trying again.
                    */
                    if (downloaded > 0) {

                        throw new RetryIOException(ex);
                    } else {
                        // A failure before any byte arrives is not retried, and the worker moves
                        // to the next URL.
                        throw ex;
                    }
                }

                // tryDownload compares this text with the expected hash using exact string
                // equality.
                return fileHashAlgorithm.toString(digest);
        }
    }

    private class Tracker implements Runnable {
        /**
         * The poll period, which is also the longest delay between the run ending or stopping and
         * the final event.
         */
        private final Duration SLEEP_INTERVAL = Duration.ofSeconds(1);
        /**
         * Weight of the newest sample in the moving average of speed. For example, an old estimate
         * of 800 B/s and a new sample of 1600 B/s give 700 + 200 = 900 B/s.
         */
        private static final double ALPHA = 1/8.0;
        private long prevDownloaded = 0;
        /**
         * Set when start builds the tracker, so the first speed sample covers the time since
         * start.
         */
        private long prevTimestamp = System.currentTimeMillis();
        private long estimatedBps = 0; //bytes per second

        @Override
        public void run() {
            try {
                // Completion is noticed up to one interval after the last file counts down.
                while (!isStopped() && countDown.getCount() > 0) {
                    tick(false);
                    Thread.sleep(SLEEP_INTERVAL.toMillis());
                }
                // One last tick with finished set, so listeners see the final totals. Like any
                // tick, it sends nothing if no bytes were read.
                tick(true);

            } catch (Exception ex) {
                Logger.getLogger(Tracker.class.getName()).log(Level.SEVERE, "Tracker failed", ex);
                // A tracker failure, including an interrupted sleep, marks the run FAILED. Workers
                // then stop and the result below becomes FAILED.
                status.set(RunningStatus.FAILED);
            }

            CompletedEvent.Result result;
            if (isStopped()) {
                result = getStoppedResult();
            } else {
               result = CompletedEvent.Result.DOWNLOADED;
            }

            CompletedEvent evt = new CompletedEvent(DownloadManagerImpl.this, result);
            // Each listener's exceptions are caught, so one that throws does not keep later
            // listeners or the future from being notified.
            for (CompletedListener listener : listeners.getListeners(CompletedListener.class)) {
                try {
                    listener.completed(evt);
                } catch (Exception ex) {
                    Logger.getLogger(Tracker.class.getName()).log(Level.SEVERE, "Listener failed", ex);
                }
            }
            // Completed after the listeners, so work chained on the future runs after they have
            // all returned. If the caller already cancelled the future, complete has no effect.
            completed.complete(result);
        }
        
        private CompletedEvent.Result getStoppedResult() {
            RunningStatus stat = status.get();
            switch (stat) {
                case ABORTED: return CompletedEvent.Result.ABORTED;
                case FAILED: return CompletedEvent.Result.FAILED;
                // With the status still RUNNING, a stopped run can only come from a cancelled
                // future.
                case RUNNING:
                    if (completed.isCancelled()) {
                        return CompletedEvent.Result.ABORTED;
                    } else {
                        throw new IllegalStateException("download is not stopped");
                    }
                default:
                    throw new IllegalStateException();
            }
        }
        
        private void tick(boolean finished) {
            long total = 0l;
            long downloaded = 0l;
            for (Downloader downloader : downloaders) {
                total += downloader.getLength();
                downloaded += downloader.getDownloaded();
            }
            // Nothing is reported until some bytes have arrived.
            if (downloaded > 0) {

                // For example, 250 of 1000 bytes gives 25.
                int percent = Math.round(downloaded / (float)total * 100);
                // The speed over the time since the last event. max keeps the delta from going
                // negative when a retry resets a worker's count. For example, 2048 new bytes over
                // 1000 ms gives about 2 bytes per ms, or 2048 B/s.
                double bpms = Math.max(0l, downloaded - prevDownloaded) / (double)(System.currentTimeMillis() - prevTimestamp);
                long bps = Math.round(bpms * 1000);
                // The first sample seeds the average directly, and an estimate of zero is reseeded
                // the same way.
                estimatedBps = estimatedBps == 0 ? bps : Math.round((1 - ALPHA) * estimatedBps + ALPHA * bps);
                long bytesLeft = total - downloaded;
                // For example, 9000 bytes left at 900 B/s gives 10 seconds.
                long estimatedSeconds = Math.round(bytesLeft / (double)estimatedBps);

                Duration estimatedTime = Duration.ofSeconds(estimatedSeconds);    
                // Updated only when an event is sent, so the first sample spans all the time since
                // the tracker was created.
                prevDownloaded = downloaded;
                prevTimestamp = System.currentTimeMillis();
                ProgressEvent evt = new ProgressEvent(
                        DownloadManagerImpl.this,
                        total,
                        downloaded,
                        percent,
                        estimatedBps,
                        finished,
                        estimatedTime);
                for (ProgressListener listener : listeners.getListeners(ProgressListener.class)) {
                    try {
                        listener.progressChanged(evt);
                    } catch (Exception ex) {
                        Logger.getLogger(Tracker.class.getName()).log(Level.SEVERE, "Listener failed", ex);
                    }
                }
            }
        }
    }

    /**
     * Marks failures worth repeating against the same URL: 5xx responses, hash mismatches, and
     * read errors after some data arrived. A plain IOException sends the worker on to the next
     * URL.
     */
    private static class RetryIOException extends IOException {
        public RetryIOException(String message) {
            super(message);
        }
        public RetryIOException(Throwable cause) {
            super(cause);
        }
    }
}
