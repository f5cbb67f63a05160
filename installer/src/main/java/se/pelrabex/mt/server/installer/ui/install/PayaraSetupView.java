/*
 * Runs PayaraInstaller on a SwingWorker started in the constructor, with this view as its log
 * callback, so install messages appear in the log area. Three flags track progress: working from
 * construction until done, completed once done has run whatever the outcome, and installed only on
 * success. done() records the outcome and calls fireChange so listeners can read the flags again.
 * Next follows installed, and Previous follows completed.
 */
package se.pelrabex.mt.server.installer.ui.install;

import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import se.pelrabex.mt.server.installer.DatabaseConfig;
import se.pelrabex.mt.server.installer.PayaraConfig;
import se.pelrabex.mt.server.installer.PayaraInstaller;

/**
 * Step that installs the application server in the background as soon as it is constructed and
 * shows the log. Previous and Next stay off until the worker finishes; Next leads to the update
 * check when the database is being updated, otherwise to the documentation.
 */
public class PayaraSetupView extends LogView {

    private final InstallView previousView;
    private final DatabaseConfig dbConfig;
    private final PayaraConfig payaraConfig;
    private boolean installed = false;
    private boolean completed = false;
    private boolean working;

    public PayaraSetupView(InstallView previousView,
            DatabaseConfig dbConfig,
            PayaraConfig payaraConfig) {
        this.previousView = previousView;
        this.dbConfig = dbConfig;
        this.payaraConfig = payaraConfig;

        // Set before execute, so isWorking already reports true when the constructor returns.
        working = true;
        new SetupWorker().execute();
    }

    @Override
    public String getTitle() {
        return "Step 7: Application server setup";
    }

    @Override
    public boolean isPreviousEnabled() {
        // Previous is also allowed after a failure, so the user can go back and change the
        // settings.
        return completed;
    }

    @Override
    public InstallView getPreviousView() {
        return previousView;
    }

    @Override
    public boolean isNextEnabled() {
        return installed;
    }

    @Override
    public InstallView getNextView() {
        if (!installed) {
            return null;
        }
        // The update flag of the database settings decides whether an update check comes before
        // the documentation step.
        if (dbConfig.isUpdate()) {
            return new ValidateUpdateView(this, dbConfig, payaraConfig);
        }
        return new DocumentationView(this, dbConfig, payaraConfig);
    }

    @Override
    public boolean isWorking() {
        return working;
    }

    private class SetupWorker extends SwingWorker<Void, Void> {

        @Override
        protected Void doInBackground() throws Exception {
            new PayaraInstaller(payaraConfig, dbConfig, PayaraSetupView.this).install();
            return null;
        }

        @Override
        protected void done() {
            try {
                get();
                // Reached only when get() returns without throwing, that is, when install()
                // completed normally.
                installed = true;
            } catch (ExecutionException ex) {
                // The cause is passed on, so the log shows the installer's own exception and
                // message rather than the wrapper.
                error("\n[FAILED] Application server setup failed:", ex.getCause());
            } catch (InterruptedException ex) {
                error("\n[FAILED] Application server setup was interrupted.", ex);
            } finally {
                // The flags are updated and listeners notified after success and failure alike, so
                // the wizard never stays busy.
                working = false;
                completed = true;
                fireChange();
            }
        }
    }
}
