/*
 * Wizard step that connects to and prepares the database as soon as it is built. The constructor
 * starts SetupWorker, which creates a DatabaseInstaller from dbConfig and the server WAR path,
 * connects, and runs it, passing this view to both calls. While it works, Previous and Next stay
 * off. done() records the result on the event thread, marks the step completed and calls
 * fireChange so both buttons are checked again. Next leads to DataDirectoryView only when setup
 * returned true.
 */
package se.pelrabex.mt.server.installer.ui.install;

import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import se.pelrabex.mt.server.installer.DatabaseConfig;
import se.pelrabex.mt.server.installer.DatabaseInstaller;
import se.pelrabex.mt.server.installer.DatabaseSession;
import se.pelrabex.mt.server.installer.PayaraConfig;

public class DatabaseSetupView extends LogView {

    private final InstallView previousView;
    private final DatabaseConfig dbConfig;
    private final PayaraConfig payaraConfig;
    private boolean dbOK = false;
    private boolean completed;
    private boolean working = false;

    public DatabaseSetupView(InstallView previousView,
            DatabaseConfig dbConfig,
            PayaraConfig payaraConfig) {
        this.previousView = previousView;
        this.dbConfig = dbConfig;
        this.payaraConfig = payaraConfig;

        // Set before execute so isWorking reports true from the start.
        working = true;
        new SetupWorker().execute();
    }

    @Override
    public String getTitle() {
        return "Step 2: Database setup";
    }

    @Override
    public boolean isPreviousEnabled() {
        return completed;
    }

    @Override
    public InstallView getPreviousView() {
        return previousView;
    }

    @Override
    public boolean isNextEnabled() {
        return dbOK;
    }

    @Override
    public InstallView getNextView() {
        if (dbOK) {
            return new DataDirectoryView(this, dbConfig, payaraConfig);
        }
        return null;
    }

    @Override
    public boolean isWorking() {
        return working;
    }

    private class SetupWorker extends SwingWorker<Boolean, Void> {

        @Override
        protected Boolean doInBackground() throws Exception {
            var dbValidator = new DatabaseInstaller(dbConfig,
                    payaraConfig.getMTServerWarPath());
            DatabaseSession session = dbValidator.connect(DatabaseSetupView.this);
            if (session != null) {
                return dbValidator.run(session, DatabaseSetupView.this);
            } else {
                // A null session means the connection failed, which counts as a failed setup.
                return false;
            }
        }

        @Override
        protected void done() {
            try {
                dbOK = get();
            } catch (InterruptedException | ExecutionException ex) {
                // Exceptions go to the inherited error method and leave dbOK false.
                error(ex.getMessage(), ex);
            } finally {
                // Kept in finally so the step always leaves the working state, even on failure.
                working = false;
                completed = true;
                fireChange();
            }

        }
    };

}
