package se.pelrabex.mt.datasources.update;

import java.sql.Connection;

/**
 * Update step of version 19 of the old Derby repositories, run after the language entries were
 * created. What this step converts is not known to this code base, and the update scripts of
 * these old versions are not shipped either; rather than leave a repository half converted, the
 * step stops the update, which DerbyDatabaseUpdater then rolls back from its backup.
 */
public class AttributeUpdater {

    private final DerbyDatabaseUpdater updater;
    private final Connection connection;
    private final UpdateProgressBar progressBar;

    public AttributeUpdater(DerbyDatabaseUpdater updater, Connection connection, UpdateProgressBar progressBar) {
        this.updater = updater;
        this.connection = connection;
        this.progressBar = progressBar;
    }

    public void run() throws Exception {
        progressBar.setProgressText("Updating attributes...");
        if (updater.isInterrupted()) {
            throw new InterruptedException("Update cancelled");
        }
        throw new UnsupportedOperationException(
                "Repositories from before version 19 cannot be updated: the attribute update is not available");
    }
}
