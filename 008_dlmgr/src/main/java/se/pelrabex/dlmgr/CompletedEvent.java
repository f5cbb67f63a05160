/*
 * Carries the outcome of a download run along with the manager that produced it. The manager's
 * tracker builds one, hands it to each completed listener, and then completes the manager's future
 * with the same result. Equality and hashing compare both the source and the result.
 */
package se.pelrabex.dlmgr;

import java.util.Objects;

public class CompletedEvent {
    
    /**
     * DOWNLOADED is reported only when the run ends without being stopped. ABORTED covers both an
     * abort call and a cancelled future.
     */
    public static enum Result {
        DOWNLOADED,
        FAILED,
        ABORTED
    }
    private final DownloadManager source;
    private final Result result;
    
    public CompletedEvent(DownloadManager source, Result result) {
        this.source = source;
        this.result = result;
    }
    
    public Result getResult() {
        return result;
    }
    
    public boolean isDownloaded() {
        return result == Result.DOWNLOADED;
    }

    @Override
    public String toString() {
        return "CompletedEvent{" + "source=" + source + ", result=" + result + '}';
    }

    @Override
    public int hashCode() {
        int hash = 5;
        hash = 41 * hash + Objects.hashCode(this.source);
        hash = 41 * hash + Objects.hashCode(this.result);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final CompletedEvent other = (CompletedEvent) obj;
        if (!Objects.equals(this.source, other.source)) {
            return false;
        }
        if (this.result != other.result) {
            return false;
        }
        return true;
    }
    

}
