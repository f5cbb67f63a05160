/*
 * Collects files to download, checks each one against the local file system, and turns the
 * collected set and its settings into a DownloadManagerImpl. Callers create a builder with
 * newInstance, adjust settings, call addFile once per target, and then call build. addFile
 * validates its arguments and rejects a target path that was already added. It confirms that the
 * target, or its parent directory, can be written. It also keeps a running byte total per
 * file-system root, so the sizes queued on one root can be checked against that root's usable
 * space. Set the hash algorithm before adding files, because each hash is validated with the
 * algorithm in effect at that call.
 */
package se.pelrabex.dlmgr;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.FileStore;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.launcher.common.hash.FileHashAlgorithm;

public class DownloadManagerBuilder {
    private DownloadManagerBuilder() {
    }
    
    public static DownloadManagerBuilder newInstance() {
        return new DownloadManagerBuilder();
    }
    
    /**
     * Downloadable equality looks only at the target path, so this set holds at most one entry per
     * path whatever its hash, size or URLs.
     */
    private final Set<Downloadable> downloadables = new HashSet<>();
    /**
     * Holds the bytes already queued on each file-system root. Each addFile adds its size here, so
     * the free-space check covers every file headed for the same root, not just the latest one.
     */
    private final Map<Path, Long> rootToUsedDiskSpace = new HashMap<>();
    private FileHashAlgorithm fileHashAlgorithm = new FileHashAlgorithm("SHA-256");
    /**
     * Sets the number of download worker threads; the manager adds one more thread for progress
     * tracking.
     */
    private int concurrentDownloads = 2;
    /**
     * Counts tries per URL on retryable errors, including the first. With 3, a URL failing that
     * way is tried at most three times; a value of 1 or less means a single try.
     */
    private int downloadAttempts = 3;
    private Duration retryDelay = Duration.ofSeconds(1);
    private Optional<Duration> connectTimeout = Optional.empty();
    private Optional<Duration> readTimeout = Optional.empty();
    
    public void setConcurrentDownloads(int threads) {
        if (threads < 1)
            throw new IllegalArgumentException("concurrentDownloads can not be less than 1: " + threads);
        this.concurrentDownloads = threads;
    }
    
    public void setFileHashAlgorithm(FileHashAlgorithm algorithm) {
        if (algorithm == null)
            throw new IllegalArgumentException("algorithm can not be null");
        this.fileHashAlgorithm = algorithm;
    }
    
    public void setRetryAttempts(int attemps) {
        this.downloadAttempts = attemps;
    }
    
    public void setRetryDelay(Duration waitTime) {
        this.retryDelay = waitTime;
    }
    
    /**
     * The manager casts the milliseconds to int for HttpURLConnection, so larger values are
     * rejected here. Null clears the setting and leaves the connection's own default.
     */
    public void setConnectTimeout(Duration timeout) {
        if (timeout != null && timeout.toMillis() > Integer.MAX_VALUE)
            throw new IllegalArgumentException("timeout too large");
        this.connectTimeout = Optional.ofNullable(timeout);
    }
    
    public void setReadTimeout(Duration timeout) {
        if (timeout != null && timeout.toMillis() > Integer.MAX_VALUE)
            throw new IllegalArgumentException("timeout too large");
        this.readTimeout = Optional.ofNullable(timeout);
    }
    
    public boolean isEmpty() {
        return downloadables.isEmpty();
    }
    
    public void addFile(Path target, String fileHash, long size, URL... urls)  throws IOException {
        if (target == null)
            throw new IllegalArgumentException("target can not be null");
        if (fileHash == null)
            throw new IllegalArgumentException("sha2 can not be null");
        // Hashes already added are not rechecked if the algorithm changes later.
        if (!fileHashAlgorithm.validate(fileHash))
            throw new IllegalArgumentException(String.format("invalid hash: '%s'", fileHash));
        if (size < 0)
            throw new IllegalArgumentException("size positive: " + size);
        if (urls == null)
            throw new IllegalArgumentException("urls can not be null");
        if (urls.length == 0)
            throw new IllegalArgumentException("urls can not be empty");

        for (URL url : urls) {
            if (url == null)
                throw new IllegalArgumentException("urls can not contain null value");
        }
        Downloadable dl = new Downloadable(target, fileHash, size, urls);
        // Matches by target path only, so the same path with a different hash or URLs is still a
        // duplicate.
        if (downloadables.contains(dl)) {
            throw new IllegalArgumentException(String.format("File already added: '%s'", target));
        }
        // Both branches below end by opening the target for writing, which creates it if it is
        // missing and leaves existing contents in place.
        Path absolute = target.toAbsolutePath();
        if (Files.exists(absolute)) {
            if (!Files.isRegularFile(absolute)) {
                throw new IOException("not a file: " + absolute);
            }
            if (!isFileWritable(absolute)) {
                throw new IOException("file not writable: " + absolute);
            }
        } else {
            Path parent = absolute.getParent();
            // The path was made absolute above, so a null parent means the target is itself a
            // root.
            if (parent == null ) {
                throw new IllegalArgumentException("path does not have a parent");
            }
            if (!Files.exists(parent)) {
                throw new IOException("no such directory: " + parent);
            } else if (!Files.isDirectory(parent)) {
                throw new IOException("not a directory: " + parent);
            } else if (!Files.isWritable(parent)) {
                throw new IOException("directory not writable: " + parent);
            }
            // This probe creates an empty target file, and the file stays even if the space check
            // below throws.
            if (!isFileWritable(absolute)) {
                throw new IOException("file not writable: " + absolute);
            }
        }
        // Free-space accounting is skipped when the path has no root component.
        Path root = absolute.getRoot();
        if (root != null) {
            Long willDownload = rootToUsedDiskSpace.get(root);
            if (willDownload == null)
                willDownload = 0l;
            // Summing as a boxed Long still wraps around. For example, a total of Long.MAX_VALUE -
            // 10 plus a size of 20 turns negative and compares below old.
            long old = willDownload;
            willDownload += size;
            if (willDownload < old) {
                // the summed size overflowed
                throw new IllegalStateException("");
            }
            // A FileSystemException here is only logged, and the file is accepted without a space
            // check. Any other IOException from getFileStore reaches the caller.
            FileStore store = null; 
            try {
                store = Files.getFileStore(root);
            } catch (FileSystemException ex) {
                Logger.getLogger(DownloadManagerBuilder.class.getName()).log(
                        Level.SEVERE,
                        String.format("Failed to get free disk space for '%s'", root),
                        ex);
            }
            if (store != null) {
                long usableSpace = store.getUsableSpace();
                // Compares the running total for this root, not just this file, with the space
                // left right now. An existing target is counted at its full size even though it
                // will be overwritten.
                if (willDownload > usableSpace) {
                    throw new IOException(String.format(
                            "not enough space on %s (%s bytes left)",
                            root,
                            usableSpace));
                }
            }
            // Recorded only after the space check passes, so a rejected file does not inflate the
            // total.
            rootToUsedDiskSpace.put(root, willDownload);
        }
        // Added last, so a throw anywhere above leaves both the set and the byte totals unchanged.
        downloadables.add(dl);
    }
    
    /**
     * The manager turns the set into its own list of workers in its constructor. Files added after
     * build therefore reach only later builds, each of which gets every file added so far.
     */
    public DownloadManager build() throws IllegalStateException {
        if (downloadables.isEmpty())
           throw  new IllegalStateException("no files added");
        
        return new DownloadManagerImpl(
                downloadables,
                concurrentDownloads,
                downloadAttempts,
                retryDelay,
                connectTimeout,
                readTimeout,
                fileHashAlgorithm);
    }
    
    /**
     * The open options create a missing file but do not truncate an existing one, so this check
     * may create an empty file.
     */
    private static boolean isFileWritable(Path path) {
        // Any IOException, such as a permission error or the path being a directory, is reported
        // as not writable.
        try (OutputStream out = Files.newOutputStream(path, StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
            return true;
        } catch (IOException ex) {
            return false;
        }
    }
}
