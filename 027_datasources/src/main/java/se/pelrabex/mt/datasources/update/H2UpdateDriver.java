/*
 * Checks whether a local H2 repository needs an update, and runs that update behind a modal
 * progress dialog. needsUpdate reports true when repository.properties shows the repository was
 * created with a JDK older than 21, or when DatabaseUpdater requires a schema update. update
 * starts the Updater worker and then shows the dialog, which blocks until it is disposed. The
 * worker copies each .h2.db file to a .bak file, rebuilds the database through H2Cloner_MT8139
 * when needed and runs DatabaseUpdater, copying the backups back if any step fails or the run is
 * cancelled. done passes the outcome to update through the success field.
 */
package se.pelrabex.mt.datasources.update;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingWorker;

import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.datasources.Babel;
import se.pelrabex.mt.datasources.LocalDataSourceImpl;
import se.pelrabex.mt.server.DatabaseUpdater;

/**
 * Dialog that updates a local H2 database, backing up its files first and
 * restoring them if the update fails.
 */
public class H2UpdateDriver extends javax.swing.JDialog {

    /**
     * Repository being updated; its directory holds the .h2.db and .bak files that the worker
     * copies.
     */
    private final LocalDataSourceImpl h2;
    /**
     * Set by update before the dialog becomes visible; the Cancel handler calls cancel on it.
     */
    private Updater updater;
    /**
     * Written by done on the Swing event thread and returned by update once setVisible returns.
     */
    private boolean success = false;

    /**
     * Creates new form H2UpdateDriver
     */
    public H2UpdateDriver(Shell shell, LocalDataSourceImpl h2) {
        // Without a shell the dialog has no owner frame. The dialog is always modal, so setVisible
        // in update blocks.
        super(shell==null ? null : shell.getShellFrame(), true);
        this.h2 = h2;
        initComponents();
        okButton.setText(Babel.getInstance().getString("OK"));
        cancelButton.setText(Babel.getInstance().getString("Cancel"));
    }
    
    public static int getLatestVersion() {
        return DatabaseUpdater.getLatestVersion();
    }
    
    public static boolean isNewerVersion(LocalDataSourceImpl h2) throws SQLException {
        try (Connection connection = h2.createConnection()) {
            // The connection is closed on return, whatever the answer.
            return DatabaseUpdater.isTooNew(connection);
        }
    }
    
    public static boolean needsUpdate(LocalDataSourceImpl h2) throws SQLException {
        // A repository from an old JDK needs a rebuild whatever its schema version, so this check
        // runs before a connection is opened.
        if (needsRebuildForJdk(h2)) {
            return true;
        }
        try (Connection connection = h2.createConnection()) {
            return DatabaseUpdater.isUpdateRequired(connection);
        }
    }
    
    private static boolean needsRebuildForJdk(LocalDataSourceImpl h2) {
        // A missing file or key yields 0 and so forces a rebuild. For example, createdWithJdk=17
        // rebuilds and createdWithJdk=21 does not.
        return getCreatedWithJdk(h2) < 21;
    }

    private static int getCreatedWithJdk(LocalDataSourceImpl h2) {
        Path repoProperties = h2.getDirectory().toPath().resolve("repository.properties");
        if (Files.exists(repoProperties)) {
            try (BufferedReader reader = Files.newBufferedReader(repoProperties)) {
                Properties properties = new Properties();
                properties.load(reader);
                return Integer.parseInt(properties.getProperty("createdWithJdk", "0"));
            } catch (Exception ex) {
                // A value that is not an integer, or any read error, is rethrown unchecked.
                throw new RuntimeException(ex);
            }
        }
        return 0;
    }

    /**
     * Runs the update in a seperate thread and returns true if the execution
     * was successful.
     */
    public boolean update() {
        // A SwingWorker runs only once, so each call needs a new one.
        updater = new Updater();
        progressBar.setIndeterminate(true);
        pack();
        setResizable(false);
        setLocationRelativeTo(getOwner());
        // The worker must start before setVisible, because setVisible on this modal dialog does
        // not return until the dialog is disposed.
        updater.execute();
        setVisible(true);
        // Stays false unless done has already recorded a successful run.
        return success;
    }

    /**
     * Class that performs the actual work.
     */
    private class Updater extends SwingWorker<Void, String> {

        @Override
        protected void process(List<String> chunks) {
            // cheat... (we take the last entry to produce human-readable messages instead of just numbers. )
            if (!(isCancelled() || chunks.isEmpty())) {
                // Published messages can arrive here in batches, so only the newest one is shown.
                String chunk = chunks.get(chunks.size() - 1);
                progressBar.setString(chunk);
            }
        }

        @Override
        protected Void doInBackground() throws Exception {
            // The backup runs before the try, so if it fails no restore is attempted, and the
            // exception reaches done as a failure.
            backupDatabase();
            try {
                publish(Babel.getInstance().getString("Updating_Database"));
                // The rebuild runs before DatabaseUpdater so that the schema update works on the
                // recreated database.
                if (needsRebuildForJdk(h2)) {
                    H2Cloner_MT8139.recreateDb(h2);
                }
                try (Connection connection = h2.createConnection()) {
                    DatabaseUpdater updater = new DatabaseUpdater(connection);
                    updater.update();
                }
                // Cancel cannot stop the update under way, so a cancelled update is undone from
                // the backup below, as the caller is told it did not happen.
                if (isCancelled()) {
                    throw new CancellationException();
                }
            } catch (Exception ex) {
                // The data source is closed before its files are overwritten from the backups. The
                // exception is then rethrown, so get in done reports it as an ExecutionException.
                h2.close();
                restoreDatabase();
                throw ex;
            }
            // Backups are removed only after a completed run; after a failure they remain in the
            // directory once they have been copied back.
            deleteBackupFiles();
            return null;
        }

        @Override
        protected void done() {
            boolean failed = false;
            boolean cancelled = isCancelled();
            try {
                // get on a cancelled worker would throw CancellationException, which is not caught
                // here, so it is skipped for cancelled runs. For other runs, get surfaces any
                // exception from doInBackground.
                if (!cancelled) {
                    get();
                }
            } catch (InterruptedException | ExecutionException ex) {
                failed = true;
                Logger.getLogger(H2UpdateDriver.class.getName()).log(Level.SEVERE, null, ex);
            }
            // A cancelled run counts as unsuccessful. cancel(false) does not interrupt the thread;
            // done runs once doInBackground has undone the update.
            success = !cancelled && !failed;
            if (success) {
                // Disposing closes the modal dialog, letting update return true.
                H2UpdateDriver.this.dispose();
            } else {
                // After a failure or a cancel, the dialog stays open with OK enabled so the user
                // can read the outcome before closing it.
                okButton.setEnabled(true);
                cancelButton.setEnabled(false);
                progressBar.setIndeterminate(false);
                progressBar.setValue(100);
                if (failed) {
                    progressBar.setString(Babel.getInstance().getString("H2UpdateDriver.error"));
                } else {
                    progressBar.setString(Babel.getInstance().getString("Canceled"));
                }
            }
        }
        
        /**
         * Matches H2 data files such as data.h2.db.
         */
        private final Predicate<Path> h2DbFiles =
                path -> path.toString().endsWith(".h2.db");
        
        
        /**
         * Matches every file ending in .bak in the repository directory, not only those made by
         * backupDatabaseFile.
         */
        private final Predicate<Path> h2BakFiles =
                path -> path.toString().endsWith(".bak");
        
        /**
         * Copies each .h2.db file in the repository directory to a .bak file.
         */
        private void backupDatabase() throws IOException {
            publish(Babel.getInstance().getString("Creating_backup_files..."));
            try (Stream<Path> files = Files.list(h2.getDirectory().toPath())) {
                // The lambdas cannot throw IOException, so per-file errors leave as
                // RuntimeException and stop the stream.
                files.filter(h2DbFiles).forEach(this::backupDatabaseFile);
            }
        }

        private void backupDatabaseFile(Path dbFile) {
            Logger.getLogger(H2UpdateDriver.Updater.class.getName()).log(Level.INFO, "backing up database " + dbFile);
            try {
                // For example, data.h2.db is copied to data.h2.db.bak in the same directory.
                String bakName = dbFile.getFileName() + ".bak";
                Path bakFile = dbFile.getParent().resolve(bakName);
                // Files.copy without REPLACE_EXISTING fails when the target exists, so a leftover
                // backup is deleted first.
                if (Files.exists(bakFile)) {
                    Files.delete(bakFile);
                }
                Files.copy(dbFile, bakFile);
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        }
        
        private void deleteBackupFiles() throws IOException {
            try (Stream<Path> files = Files.list(h2.getDirectory().toPath())) {
                files.filter(h2BakFiles).forEach(this::deleteBackupFile);
            }
        }
        
        private void deleteBackupFile(Path path) {
            Logger.getLogger(H2UpdateDriver.Updater.class.getName()).log(Level.INFO, "deleting backup file " + path);
            try{
                Files.delete(path);
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        }

        /**
         * Restores the database files from their .bak copies.
         */
        private void restoreDatabase() throws SQLException, IOException {
            publish(Babel.getInstance().getString("Restoring_backup_files..."));
            try (Stream<Path> files = Files.list(h2.getDirectory().toPath())) {
                // Each backup overwrites its data file, while a data file with no backup is left
                // as the update changed it.
                files.filter(h2BakFiles).forEach(this::restoreDatabase);
            }
        }

        private void restoreDatabase(Path bakFile) {
            Logger.getLogger(H2UpdateDriver.Updater.class.getName()).log(Level.INFO, "restoring database " + bakFile);
            try{
                String bakName = bakFile.getFileName().toString();
                // Strips the four-character .bak suffix, so data.h2.db.bak becomes data.h2.db.
                String dbName = bakName.substring(0, bakName.length() - ".bak".length());
                Path dbFile = bakFile.getParent().resolve(dbName);
                Files.copy(bakFile, dbFile, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        progressBar = new javax.swing.JProgressBar();
        okButton = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        progressBar.setString("0 / Max : Starting");
        progressBar.setStringPainted(true);

        okButton.setText("OK");
        // OK stays disabled while the worker runs, and done enables it after a failed or cancelled
        // run.
        okButton.setEnabled(false);
        okButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(progressBar, javax.swing.GroupLayout.DEFAULT_SIZE, 432, Short.MAX_VALUE)
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(okButton)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(cancelButton, javax.swing.GroupLayout.PREFERRED_SIZE, 80, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );

        // Gives OK and Cancel the same width.
        layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {cancelButton, okButton});

        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(progressBar, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 13, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(cancelButton)
                    .addComponent(okButton))
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void okButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_okButtonActionPerformed
        dispose();
    }//GEN-LAST:event_okButtonActionPerformed

    private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cancelButtonActionPerformed
        // The button is disabled at once so cancel is requested only once. cancel(false) does not
        // interrupt the running thread, and doInBackground checks isCancelled after the update
        // finishes.
        cancelButton.setEnabled(false);
        updater.cancel(false);
    }//GEN-LAST:event_cancelButtonActionPerformed

    /**
     * Recreates a database created with an earlier JDK by dumping it to a SQL
     * script and running that script into a fresh database.
     */
    private static class H2Cloner_MT8139 {
        private static final Logger LOG = Logger.getLogger(H2Cloner_MT8139.class.getName());

        /**
         * Closes the data source, dumps the whole database to a temporary SQL script and deletes
         * the .h2.db files. It then replays the script through a second connection to the same
         * connection string, so the data ends up in newly written files. The temporary script is
         * deleted even when a step fails, and a failed dump leaves the data files in place.
         */
        public static void recreateDb(LocalDataSourceImpl h2) throws IOException, SQLException {
            LOG.info("The database was created with an earlier JDK, will recreate it...");
            h2.close();
            Path sqlFile = Files.createTempFile("h2-clone", ".sql");
            try {
                try (Connection conn = DriverManager.getConnection(h2.getConnectionString(), "pelrabex", "pelrabex")) {
                    // The dumping connection is closed before the data files are removed.
                    dump(conn, sqlFile);
                }
                removeDbFiles(h2.getDirectory());
                try (Connection conn = DriverManager.getConnection(h2.getConnectionString(), "pelrabex", "pelrabex")) {
                    restore(conn, sqlFile);
                }
                LOG.info("Database has been recreated");
            } finally {
                Files.deleteIfExists(sqlFile);
            }
        }

        private static void removeDbFiles(File repoDir) throws IOException {
            for (File file : repoDir.listFiles()) {
                // Only H2 data files are removed, so the .bak files made by backupDatabase remain
                // for a restore.
                if (file.getName().endsWith(".h2.db")) {
                    Files.delete(file.toPath());
                }
            }
        }

        private static void dump(Connection conn, Path sqlFile) throws SQLException {
            try (Statement stmt = conn.createStatement()) {
                // quotes in the path are doubled to keep the SQL string literal intact
                stmt.executeQuery("SCRIPT TO '%s'".formatted(sqlFile.toString().replace("'", "''")));
            }
        }

        private static void restore(Connection conn, Path sqlFile) throws SQLException {
            try (Statement stmt = conn.createStatement()) {
                // RUNSCRIPT executes each statement of the dump against the new database.
                stmt.executeUpdate("RUNSCRIPT FROM '%s'".formatted(sqlFile.toString().replace("'", "''")));
            }
        }
    }

    private javax.swing.JButton cancelButton;
    private javax.swing.JButton okButton;
    private javax.swing.JProgressBar progressBar;
}
