/*
 * Deletes finished report jobs older than a day, once a day. A container timer fires at midnight
 * and asks ReportJobStatusBean for old jobs. For each one it removes the scratch file from disk
 * and then the database row. A row is removed only when its file is gone or no path was recorded,
 * so a file that cannot be deleted keeps its row and is tried again on the next run.
 */
package se.pelrabex.mt.backend.ejb.beans.reports;

import jakarta.ejb.Schedule;
import jakarta.ejb.Singleton;
import jakarta.ejb.Startup;
import jakarta.inject.Inject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.mt.backend.web.db.entities.ReportJobEntity;

@Singleton
@Startup
public class ReportCleanupBean {

    @Inject
    Logger logger;

    @Inject
    private ReportJobStatusBean statusBean;

    /**
     * The timer is non-persistent, so runs missed while the server is down are not replayed. With
     * the 24-hour cutoff, a job created at 23:00 survives the midnight run one hour later and is
     * purged at the following midnight, giving a lifetime between 24 and 48 hours.
     */
    @Schedule(hour = "0", minute = "0", second = "0", persistent = false)
    public void cleanupOldReports() {
        logger.info("Starting periodic database and scratch file cleanup processing loop...");

        Instant cutoffTime = Instant.now().minus(24, ChronoUnit.HOURS);

        List<ReportJobEntity> expiredJobs = statusBean.findJobsOlderThan(cutoffTime);

        long deletedCount = 0;
        long failedCount = 0;

        for (ReportJobEntity job : expiredJobs) {

            boolean fileDeleteSuccess = true;

            // In-flight jobs are left alone, so a file still being written is not removed from
            // under the generator.
            ReportJobEntity.Status status = job.getStatus();
            if (status == ReportJobEntity.Status.PENDING
                    || status == ReportJobEntity.Status.PROCESSING) {
                logger.info("Skipping report job " + job.getUuid() + " as it is still " + status.toString());
                continue;
            }

            // Only successful generation records a path, so failed jobs go straight to row
            // deletion.
            if (job.getFilePath() != null) {
                Path file = Paths.get(job.getFilePath());

                try {
                    if (Files.exists(file)) {
                        Files.delete(file);
                        logger.fine("Deleted expired scratch report file: " + file.getFileName());
                    }
                } catch (IOException e) {
                    fileDeleteSuccess = false;
                    failedCount++;
                    logger.log(Level.WARNING, "Failed to delete expired scratch file on disk: " + file, e);
                }
            }

            // failedCount counts file and row failures together, and one job adds at most one to
            // it.
            if (fileDeleteSuccess) {
                try {
                    statusBean.deleteJobRecord(job.getUuid());
                    deletedCount++;
                } catch (Exception e) {
                    failedCount++;
                    logger.log(Level.SEVERE, "Failed to delete database record for job: " + job.getUuid(), e);
                }
            }
        }

        logger.info("Scratch cleanup finished. Successfully purged: %d records. Failures: %d tracking entities.".formatted(deletedCount, failedCount));
    }
}
