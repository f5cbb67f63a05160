/*
 * Stores one activation track ID as an 8-byte long in repo-index.db inside the given configuration
 * directory. Long.MAX_VALUE is the marker for no ID: createEmptyTracker writes it, and
 * readActivationID turns it back into null. Writing a new ID restores the file's earlier
 * last-modified time afterwards, so the timestamp does not show the write. Every I/O error is
 * logged, never thrown.
 */
package se.pelrabex.mt.activation.impl;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RemovedActivationTracker {
    private final Path trackerFile;

    public RemovedActivationTracker(Path confDir) {
        trackerFile = confDir.resolve("repo-index.db");
    }

    public void createEmptyTracker() {
        try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(trackerFile))) {
            // Overwrites any existing content with the no-ID marker.
            out.writeLong(Long.MAX_VALUE);
        } catch (IOException ex) {
            Logger.getLogger(RemovedActivationTracker.class.getName()).log(Level.SEVERE, "Failed to create " + "repo-index.db", ex);
        }
    }

    /**
     * Returns null when the file holds the marker, is missing, or holds fewer than 8 bytes, since
     * a short read raises an I/O error.
     */
    public Long readActivationID() {
        try (DataInputStream out = new DataInputStream(Files.newInputStream(trackerFile))) {
            final long activationTrackID = out.readLong();
            return activationTrackID == Long.MAX_VALUE ? null : activationTrackID;
        } catch (IOException ex) {
            Logger.getLogger(RemovedActivationTracker.class.getName()).log(Level.SEVERE, "Failed to read " + "repo-index.db", ex);
            return null;
        }
    }


    public void writeRemovedActivationTrackID(long activationTrackID) {
        // The time is captured before the write, which would otherwise replace it.
        FileTime lastModified = null;
        try {
            // If the file does not exist yet, this fails and is logged; the write below still
            // creates the file, but no time is restored.
            lastModified = Files.getLastModifiedTime(trackerFile);
        } catch (IOException ex) {
            Logger.getLogger(RemovedActivationTracker.class.getName()).log(Level.SEVERE, "Failed to read last " + "modified of repo-index.db", ex);
        }
        try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(trackerFile))) {
            // Passing Long.MAX_VALUE here stores the marker, so readActivationID then returns
            // null.
            out.writeLong(activationTrackID);
        } catch (IOException ex) {
            Logger.getLogger(RemovedActivationTracker.class.getName()).log(Level.SEVERE, "Failed to create " + "repo-index.db", ex);
        }
        if (lastModified != null) {
            try {
                // Restores the time read earlier, which leaves the timestamp as it was before the
                // write.
                Files.setLastModifiedTime(trackerFile, lastModified);
            } catch (IOException ex) {
                Logger.getLogger(RemovedActivationTracker.class.getName()).log(Level.SEVERE, "Failed to set last " +
                        "modified on repo-index.db", ex);
            }
        }
    }
}
