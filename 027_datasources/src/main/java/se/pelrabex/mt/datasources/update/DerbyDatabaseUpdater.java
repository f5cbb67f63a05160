/*
 * Upgrades an embedded Derby repository database in place, one schema version at a time, from the
 * version stored in its VERSION table to the newest one this code knows. checkAndUpdate reads the
 * stored version and rejects versions it cannot handle. It then asks the user for consent and
 * copies the database files to a backup folder, after which doUpdate runs each version's SQL
 * script from the classpath in order. Some versions also get Java-side data migrations before or
 * after their script. The connection, the next-version cursor, the step counters and the interrupt
 * flag are shared fields that every step reads or updates. On any failure or cancel the backup is
 * copied back; the backup is deleted at the end unless restoring it failed.
 */
package se.pelrabex.mt.datasources.update;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.apache.derby.jdbc.EmbeddedDriver;

import se.pelrabex.extensions.datasources.LocalDataSource;
import se.pelrabex.mt.datasources.Babel;
import se.pelrabex.mt.server.Pair;

/**
 * Every per-run field is reset at the start of checkAndUpdate, so the same instance can run
 * another check later; the progress bar object is created once and reused.
 */
@Deprecated
public final class DerbyDatabaseUpdater {

    /**
     * Highest stored version accepted; checkCanUpdate answers NEWER for anything above it.
     */
    private static final int CURRENT_VERSION = 40;
    /**
     * Next versions at or below this value make checkRemoveFlexiteUpdate look for instance_type
     * rows and possibly warn the user.
     */
    private static final int REMOVE_FLEXITE_VERSION = 40;
    /**
     * These three constants let getNextVersion jump over unused version numbers: 27 goes to 28,
     * and 28 goes straight to 40.
     */
    private static final int VERSION_2_5 = 27;
    private static final int VERSION_2_9 = 28;
    private static final int VERSION_3_0 = 40;
    /**
     * create=false makes a missing database fail instead of creating an empty one, and
     * upgrade=true lets Derby upgrade the on-disk format. The relative name "data" is resolved
     * against derby.system.home, which connectToDB sets.
     */
    private static final String CONNECTION_STRING = "jdbc:derby:data;create=false;upgrade=true";
    /**
     * Maps a target version to the classpath resource of its SQL patch. The update loop stops at
     * the first version with no entry, so the key set defines the upgrade chain.
     */
    private static final Map<Integer, String> mVersionScripts = new HashMap<Integer, String>();
    /**
     * Progress steps a version adds beyond one. A version missing here counts as a single step,
     * its script only; starting from 24, the total is 2+2+2+1+1 = 8.
     */
    private static final Map<Integer, Integer> mVersionUpdateCount = new HashMap<Integer, Integer>();
    /**
     * The version whose script runs next; after the loop it is the first version with no script.
     */
    private int mNextVersion;
    /**
     * Null when the repository has no directory, or after shutDownDB has closed it.
     */
    private Connection mConnection;
    /**
     * Model id mapped to its old (breakdown type, breakdown id) pair. It is filled before the
     * version-3 script and read after it by createNewBreakDowns.
     */
    private final Map<Long, Pair<String, Long>> mOldBreakDowns = new HashMap<Long, Pair<String, Long>>();
    private UpdateProgressBar progressBar = new UpdateProgressBar(this);
    /**
     * mCurrentUpdate and mTotalUpdates feed the "update x of y" text; each step increments the
     * first, and the second comes from determineTotalUpdateCount.
     */
    private int mCurrentUpdate = 0;
    private int mTotalUpdates;
    /**
     * Set by cancelUpdate and polled between steps and inside long loops. Once set, doUpdate
     * treats the run as failed and restores the backup without an error dialog.
     */
    private boolean mInterrupted = false;
    /**
     * True only after a successful run that passed the version-20 step; it also keeps the
     * connection open at the end of doUpdate.
     */
    private boolean fixControlPoints = false;

    static {
        // Each script runs once, when the database moves to the version in its key.
        mVersionScripts.put(25, "/sql/2.2-patches/mt_derby_patch.sql");
        mVersionScripts.put(26, "/sql/2.3-patches/mt_derby_patch.sql");
        mVersionScripts.put(27, "/sql/2.4-patches/mt_derby_patch.sql");
        mVersionScripts.put(28, "/sql/2.9-patches/mt_derby_patch.sql");
        mVersionScripts.put(40, "/sql/3.0-patches/mt_derby_patch.sql");
        // Versions 25 to 27 each have a script plus one Java step run after it, hence a count of
        // 2.
        mVersionUpdateCount.put(25, 2);
        mVersionUpdateCount.put(26, 2);
        mVersionUpdateCount.put(27, 2);
    }

    /**
     * SUCCESSFUL is also used internally by checkCanUpdate to mean "may proceed". USER_CANCELED is
     * also returned after the blocking-version dialog, where the user had no choice.
     */
    public static enum UpdateResult {

        NOT_NEEDED, SUCCESSFUL, NEWER, FAILED, USER_CANCELED
    }

    public DerbyDatabaseUpdater() {

    }

    /**
     * Reset to false at the start of each doUpdate, so it reflects only the most recent update
     * run.
     */
    public boolean isFixControlPoints() {
        return fixControlPoints;
    }

    /**
     * Opens the database only long enough to read the stored version, then closes it before any
     * dialog appears. It reconnects only after the user agrees, counts the steps and runs doUpdate
     * inside the progress dialog. If reading the version fails, for example because there is no
     * VERSION table or it has no row, version stays 0. Version 0 has no script for version 1, so
     * the result is NOT_NEEDED. Any other exception is logged and gives FAILED.
     */
    public UpdateResult checkAndUpdate(DerbyDataSource repository, boolean keepBackupOnSuccess) {
        // Clear everything left from a previous call so a reused updater starts from a clean
        // state.
        mNextVersion = 0;
        mConnection = null;
        mOldBreakDowns.clear();
        mCurrentUpdate = 0;
        mTotalUpdates = 0;
        progressBar.setProgress(0);
        try {
            mInterrupted = false;
            connectToDB(repository);
            Statement statement = mConnection.createStatement();
            int version = 0;
            // With no row, result.next() returns false and getInt throws, which lands here and
            // keeps version at 0.
            try {
                ResultSet result = statement.executeQuery(
                        "SELECT * FROM \"VERSION\"");
                result.next();
                version = result.getInt("DATABASE_VERSION");
                result.close();
            } catch (Exception ex) {
            }
            statement.close();
            shutDownDB(repository);

            // Anything other than SUCCESSFUL (NEWER or USER_CANCELED) is handed straight back to
            // the caller.
            UpdateResult canUpdate = checkCanUpdate(version);
            if (canUpdate != UpdateResult.SUCCESSFUL) {
                return canUpdate;
            }

            mNextVersion = getNextVersion(version);

            // An update is needed only if a script exists for the next version: stored 27 gives
            // next 28, which has a script; stored 40 gives 41, which has none, so the result is
            // NOT_NEEDED.
            if (mVersionScripts.containsKey(mNextVersion)) {
                JLabel message = new JLabel("<html><center>"
                        + Babel.getInstance().getString("galvovan.repository.update.createdWithOlderVersion") + "</html></center>");
                int answer = JOptionPane.showConfirmDialog(null, message,
                        Babel.getInstance().getString("galvovan.repository.update.updateRepository"), JOptionPane.YES_NO_OPTION);
                // 0 is JOptionPane.YES_OPTION.
                if (answer == 0) {
                    connectToDB(repository);
                    determineTotalUpdateCount(mNextVersion);
                    // Declining the warning closes the connection that was just opened, so nothing
                    // stays locked.
                    if (checkRemoveFlexiteUpdate()) {
                        progressBar.showDialog();
                        // The finally block hides the dialog even if doUpdate throws; doUpdate
                        // itself returns normally in its handled failure paths.
                        try {
                            return doUpdate(repository);
                        } finally {
                            progressBar.hideDialog();
                        }
                    } else {
                        shutDownDB(repository);
                        return UpdateResult.USER_CANCELED;
                    }
                } else {
                    return UpdateResult.USER_CANCELED;
                }
            } else {
                return UpdateResult.NOT_NEEDED;
            }

        } catch (Exception ex) {
            // Connection errors, SQL errors from the version query and dialog failures all end
            // here as FAILED.
            Logger.getLogger(DerbyDatabaseUpdater.class.getName()).log(Level.SEVERE, null, ex);
        }

        return UpdateResult.FAILED;
    }

    /**
     * Only raises the flag; the running update sees it at its next check and rolls back to the
     * backup.
     */
    public void cancelUpdate() {
        mInterrupted = true;
    }

    public boolean isInterrupted() {
        return mInterrupted;
    }

    /**
     * derby.system.home must be set before connecting so the relative database name in
     * CONNECTION_STRING resolves to the repository directory. Creating an EmbeddedDriver loads the
     * driver class so DriverManager can serve the jdbc:derby URL. A null directory leaves
     * mConnection null, so the next createStatement call throws and checkAndUpdate returns FAILED.
     */
    private void connectToDB(LocalDataSource repository) throws ClassNotFoundException, InstantiationException, IllegalAccessException, SQLException {
        if (repository.getDirectory() != null) {
            System.setProperty("derby.system.home", repository.getDirectory().getAbsolutePath());
            EmbeddedDriver driver = new EmbeddedDriver();
            mConnection = DriverManager.getConnection(CONNECTION_STRING, "pelrabex", "pelrabex");
        } else {
            mConnection = null;
        }
    }

    /**
     * A second call does nothing because the connection is set to null after closing.
     * repository.close() runs even if closing the JDBC connection threw, but only when a
     * connection existed.
     */
    private void shutDownDB(LocalDataSource repository) {
        if (mConnection != null) {
            try {
                mConnection.close();
                mConnection = null;
            } catch (SQLException ex) {
                Logger.getLogger(DerbyDatabaseUpdater.class.getName()).log(Level.SEVERE, null, ex);
            }
            repository.close();
        }
    }

    /**
     * Walks the same version chain as the update loop, so the total matches the number of
     * mCurrentUpdate increments in doUpdate.
     */
    private void determineTotalUpdateCount(int aVersion) {
        mTotalUpdates = 0;
        while (mVersionScripts.containsKey(aVersion)) {
            if (mVersionUpdateCount.containsKey(aVersion)) {
                mTotalUpdates += mVersionUpdateCount.get(aVersion);
            } else {
                mTotalUpdates++;
            }
            aVersion = getNextVersion(aVersion);
        }
    }

    /**
     * Indeterminate mode is for steps that report no percentage; the determinate branch restarts
     * the bar at 0 for steps that report through setProgress.
     */
    private void resetProgressBar(boolean aIndeterminate) {
        // The Object array fills the varargs parameter directly, so both placeholders receive the
        // two counters.
        String text = String.format(Babel.getInstance().getString("Running_update_x_of_x"),
                new Object[]{ mCurrentUpdate, mTotalUpdates });
        progressBar.setProgressText(text);
        progressBar.setUpdateCount(mCurrentUpdate, mTotalUpdates);
        if (aIndeterminate) {
            progressBar.setIndeterminate(true);
        } else {
            progressBar.setIndeterminate(false);
            progressBar.setProgress(0);
        }
    }

    /**
     * Backs up the files first; if the backup fails, nothing has been changed and FAILED is
     * returned at once. Each loop pass runs, in order: pre-script steps for that version, the
     * script, then post-script steps. After that, mNextVersion advances. A script error, an
     * exception in a step or a cancel sets success to false, which closes the database and copies
     * the backup back over it.
     */
    private UpdateResult doUpdate(LocalDataSource repository) {

        boolean success = true;
        fixControlPoints = false;

        progressBar.setDBBackupMode();
        try {
            // copyDatabase reports failure by returning false, so it is turned into an exception
            // to share the handler below.
            if (!copyDatabase(repository, false)) {
                throw new IOException();
            }
        } catch (Exception ex) {
            // The connection is closed before the error dialog so the database is not left open.
            shutDownDB(repository);
            progressBar.hideDialog();
            String msg = String.format(Babel.getInstance().getString("Could_not_write_backup_files_to_x"),
                    repository.getName());
            JOptionPane.showMessageDialog(null, msg, Babel.getInstance().getString("Error"), JOptionPane.ERROR_MESSAGE);
            return UpdateResult.FAILED;
        }

        try {

            // Runs as long as the next version has a script, applying versions one after another.
            while (mVersionScripts.containsKey(mNextVersion)) {

                // The interrupt flag is checked before, between and after the script, so a cancel
                // is seen at the next step boundary.
                if (mInterrupted) throw (new InterruptedException());

                // These steps run before the version's script, so they see the schema from before
                // the change.
                switch (mNextVersion) {
                    case 3:
                        collectBreakDownInfo();
                        break;
                    case 8:
                        mCurrentUpdate++;
                        resetProgressBar(false);
                        addGUID();
                        break;
                    case 19:
                        dropQlikViewConstraintIfExists();
                        break;
                }

                if (mInterrupted) throw (new InterruptedException());

                // Every script counts as one progress step, in addition to any Java steps of the
                // same version.
                mCurrentUpdate++;
                resetProgressBar(false);
                String path = mVersionScripts.get(mNextVersion);
                // A missing resource makes getResourceAsStream return null; the InputStreamReader
                // constructor then throws, and the run is rolled back like any other failure.
                InputStream in = getClass().getResourceAsStream(path);
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                List<String> commands;
                try {
                    // The whole script is parsed before the reader closes; the finally block
                    // closes it even if parsing throws.
                    commands = parseSQL(reader);
                } finally {
                    reader.close();
                }

                // runSQL returns false only on interrupt; a failing statement throws and is logged
                // in the catch below.
                if (!runSQL(commands)) {
                    success = false;
                    break;
                }

                if (mInterrupted) throw (new InterruptedException());

                // These steps run after the script and rely on the new schema. Each one increments
                // mCurrentUpdate, and their count per version must match mVersionUpdateCount for
                // the totals to line up.
                switch (mNextVersion) {
                    case 3:
                        mCurrentUpdate++;
                        resetProgressBar(false);
                        createNewBreakDowns();
                        break;
                    case 8:
                        fixStatuses();
                        mCurrentUpdate++;
                        resetProgressBar(false);
                        convertToRunnableModels();
                        changeToProcedure();
                        break;
                    case 12:
                        mCurrentUpdate++;
                        resetProgressBar(false);
                        convertExternalLinks();
                        break;
                    case 16:
                        mCurrentUpdate++;
                        resetProgressBar(true);
                        addDescriptionTypeEntriesForQlikView();
                        break;
                    case 18:
                        mCurrentUpdate++;
                        resetProgressBar(false);
                        updateDocTypes();
                        fixDescriptionTypeEntryIdGen();
                        break;
                    case 19:
                        mCurrentUpdate++;
                        resetProgressBar(true);
                        new ConvertToSymbolUpdater(this, mConnection, progressBar).run();
                        addRepositoryUUID();

                        mCurrentUpdate++;
                        resetProgressBar(true);
                        new LanguageUpdater(this, mConnection, progressBar).run();

                        mCurrentUpdate++;
                        resetProgressBar(true);
                        new AttributeUpdater(this, mConnection, progressBar).run();

                        mCurrentUpdate++;
                        resetProgressBar(false);
                        createUUIDForUsersAndGroups();
                        break;
                    case 20:
                        mCurrentUpdate++;
                        // Version 20 does no work here beyond counting a step and raising the flag
                        // the caller reads through isFixControlPoints.
                        fixControlPoints = true;
                        break;
                    case 25:
                        mCurrentUpdate++;
                        resetProgressBar(true);
                        new ProblemUpdater(mConnection).run();
                        break;
                    case 26:
                        mCurrentUpdate++;
                        resetProgressBar(true);
                        new SnapshotUpdater(mConnection).run();
                        break;
                    case 27:
                        mCurrentUpdate++;
                        resetProgressBar(true);
                        new FlexiteUpdater(mConnection, progressBar).removeDuplicateFlowRules();
                        break;
                }

                // Advances through getNextVersion so the 27→28→40 jumps are taken.
                mNextVersion = getNextVersion(mNextVersion);
            }

        } catch (InterruptedException ex) {
            // A cancel counts as a failure, but mInterrupted stays true, which suppresses the
            // error dialog below.
            success = false;
        } catch (Exception ex) {
            Logger.getLogger(DerbyDatabaseUpdater.class.getName()).log(Level.SEVERE, null, ex);
            success = false;
        }

        // The database is closed before its files are overwritten with the backup copy. Files that
        // exist only in the database directory and not in the backup are left in place.
        if (!success) {
            try {
                shutDownDB(repository);
                progressBar.setDBRestoreMode(mInterrupted);
                if (!copyDatabase(repository, true)) {
                    throw new IOException();
                }
                progressBar.setDeleteBackupMode(mInterrupted);
                deleteBackup(repository);
                progressBar.hideDialog();
                // A user cancel restores silently; only real errors are reported.
                if (!mInterrupted) {
                    JOptionPane.showMessageDialog(null,
                            Babel.getInstance().getString("An_error_occurred_while_trying_to_update_the_database._") +
                            Babel.getInstance().getString("The_database_has_been_restored_to_its_original_state"),
                            Babel.getInstance().getString("Error"),
                            JOptionPane.ERROR_MESSAGE);
                }
            } catch (Exception ex) {
                // In this path the backup is not deleted, so its files remain in the backup
                // folder.
                progressBar.hideDialog();
                String msg = String.format(Babel.getInstance().getString("Could_not_restore_backup_files_from_x"),
                        repository.getName());
                JOptionPane.showMessageDialog(null, msg, Babel.getInstance().getString("Error"), JOptionPane.ERROR_MESSAGE);
            }
        } else {
            // When the version-20 step ran, the connection is left open here; otherwise it is
            // closed before the backup is deleted.
            if (!fixControlPoints) {
                shutDownDB(repository);
            }
            progressBar.setDeleteBackupMode(mInterrupted);
            deleteBackup(repository);
        }

        return success ? UpdateResult.SUCCESSFUL : UpdateResult.FAILED;
    }

    public static List<String> parseSQL(BufferedReader aReader) throws Exception {
        String line = null;
        String currentCommand = "";
        boolean isComment = false;

        List<String> commands = new Vector<String>();
        while ((line = aReader.readLine()) != null) {
            if (line.trim().isEmpty()) continue;
            if (line.trim().startsWith("/*")) {
                isComment = true;
            }
            if (!isComment) {
                currentCommand += line + " ";
                if (line.trim().endsWith(";")) {
                    commands.add(currentCommand.replaceAll(";", ""));
                    currentCommand = "";
                }
            }
            if (line.trim().endsWith("*/")) {
                isComment = false;
            }
        }
        return commands;
    }

    /**
     * Runs the statements in order on one Statement, so they depend on each other in script order.
     * After each one, progress moves to its share of the total: four commands give 25, 50, 75 and
     * 100. A failing statement is rethrown with its SQL text as the message so the log shows which
     * one failed. An interrupt stops after the current statement and returns false; an empty list
     * returns true without touching the progress bar.
     */
    private boolean runSQL(List<String> aCommands) throws Exception {
        Statement stat = mConnection.createStatement();
        float totalCount = aCommands.size();
        int current = 1;
        for (String command : aCommands) {
            try {
                stat.execute(command);
            } catch (Exception ex) {
                throw new Exception(command, ex);
            }
            progressBar.setProgress((int) (((float) current++ / totalCount) * 100.0f));
            if (mInterrupted) {
                return false;
            }
        }
        stat.close();
        return true;
    }

    /**
     * The backup lives in a fixed folder under the user's home directory, named after the
     * repository. aRestore only swaps source and target, so backup and restore use the same copy
     * routine. Errors are logged and reported as false.
     */
    private boolean copyDatabase(LocalDataSource repository, boolean aRestore) throws Exception {
        try {

            File repDir = repository.getDirectory();
            String backupPath = System.getProperty("user.home") + "/.2conciliate/backup/" +
                    repository.getName();
            if (!aRestore) {
                copyDatabase(repDir, new File(backupPath));
            } else {
                copyDatabase(new File(backupPath), repDir);
            }

            return true;
        } catch (Exception ex) {
            Logger.getLogger(DerbyDatabaseUpdater.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
    }

    /**
     * Recursive copy that creates target directories as needed and overwrites existing target
     * files. Derby's db.lck lock file is skipped, so neither the backup nor the restore carries
     * over a lock file. The loop ends when read returns -1; with a 1024-byte buffer it never
     * returns 0.
     */
    private void copyDatabase(File aFile, File aNewFile) throws Exception {
        if (aFile.isDirectory()) {
            aNewFile.mkdirs();
            for (File subFile : aFile.listFiles()) {
                copyDatabase(subFile, new File(aNewFile.getPath() + "/" + subFile.getName()));
            }
        } else {
            if (!aFile.getName().equals("db.lck")) {
                InputStream in = new FileInputStream(aFile);
                try {
                    OutputStream out = new FileOutputStream(aNewFile, false);
                    try {
                        byte[] buf = new byte[1024];
                        int len;
                        while ((len = in.read(buf)) > 0) {
                            out.write(buf, 0, len);
                        }
                    } finally {
                        out.close();
                    }
                } finally {
                    in.close();
                }
            }
        }
    }

    /**
     * A failed delete only shows an information message; it does not change the update result.
     */
    private void deleteBackup(LocalDataSource repository) {
        String backupPath = System.getProperty("user.home") + "/.2conciliate/backup/" +
                repository.getName();
        try {
            if (!deleteFile(new File(backupPath))) {
                throw new RuntimeException();
            }
        } catch (Exception e) {
            progressBar.hideDialog();
            JOptionPane.showMessageDialog(null, "Could not delete backup files in %USER_HOME%/backup/" + repository.getName() +
                    ".\nMake sure no files in this directory\n      are being used by another process.", "Error",
                    JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Children are deleted first because File.delete fails on a non-empty directory. The returned
     * value is that of the top-level delete, which also fails if any child could not be removed.
     */
    private boolean deleteFile(File aFile) throws IOException {
        if (aFile.isDirectory()) {
            for (File file : aFile.listFiles()) {
                deleteFile(file);
            }
        }
        return aFile.delete();
    }

    /**
     * Captures the old breakdown columns of every model with a positive breakdown id, so
     * createNewBreakDowns can rebuild them after the version-3 script.
     */
    private void collectBreakDownInfo() throws Exception {
        if (mInterrupted) return;

        Statement stat = mConnection.createStatement();
        String query = "SELECT MODEL.MODEL_ID, MODEL.DO_BRK_TYPE, MODEL.DO_BRK_ID FROM MODEL WHERE MODEL.DO_BRK_ID > 0";
        ResultSet rs = stat.executeQuery(query);
        while (rs.next()) {
            mOldBreakDowns.put(rs.getLong(1), new Pair<String, Long>(rs.getString(2), rs.getLong(3)));
        }
        rs.close();
        stat.close();
    }

    /**
     * Inserts one MODEL_BREAKDOWN row per collected model, with ids 1..n, after first setting the
     * ID_GEN counter to n+1 so later allocations follow on. For example, three models give rows 1,
     * 2 and 3 and a counter of 4. The ids follow HashMap iteration order, not model id order. With
     * an empty map no rows are inserted and the division is never reached.
     */
    private void createNewBreakDowns() throws Exception {
        if (mInterrupted) return;
        String idGen = "UPDATE ID_GEN SET ID=" + (mOldBreakDowns.size() + 1) +
                " WHERE TABLE_ID='MODEL_BREAKDOWN'";

        Statement stat = mConnection.createStatement();
        stat.execute(idGen);
        stat.close();

        float totalCount = mOldBreakDowns.size();
        int current = 1;

        PreparedStatement ps = mConnection.prepareStatement(
                "INSERT INTO MODEL_BREAKDOWN VALUES(?, ?, ?, 1, ?, NULL)");
        long currentId = 1;
        for (Map.Entry<Long, Pair<String, Long>> entry : mOldBreakDowns.entrySet()) {
            ps.setLong(1, currentId++);
            ps.setString(2, entry.getValue().getFirst());
            ps.setLong(3, entry.getValue().getSecond());
            ps.setLong(4, entry.getKey());
            ps.execute();
            progressBar.setProgress((int) (((float) current++ / totalCount) * 100.0f));
        }
        ps.close();

    }

    /**
     * Adds a UUID column to each user table (TABLETYPE 'T') that is not in the excluded list,
     * fills every row with its own random UUID and indexes the column. Progress advances once per
     * table. An interrupt returns after the current table finishes, and the flag check in doUpdate
     * then triggers the restore.
     */
    private void addGUID() throws Exception {
        if (mInterrupted) return;

        String[] excludedTables = {"VERSION", "ATTR_ABOOL", "ATTR_AUTH_LIST",
            "ATTR_BEVEL", "ATTR_BOOL", "ATTR_CB",
            "ATTR_CLB", "ATTR_DATE", "INSTANCE_ACTIVITY_ROLES",
            "ATTR_EMAIL", "ATTR_EXTDATA", "ATTR_FEMAIL",
            "ATTR_FILE", "ATTR_IMAGE", "ATTR_LABEL", "ATTR_MAP", "ATTR_NUMBER",
            "ATTR_OBJ", "ATTR_PERSON", "ATTR_PUNIT", "ATTR_RG", "ATTR_RLB",
            "ATTR_SHOW_MULTILINE_VALUE", "ATTR_SHOW_VALUE", "ATTR_SIMAGE",
            "ATTR_STRING", "ATTR_TEXT", "ATTR_TIME", "ATTR_TREE", "ATTR_UNIT",
            "ATTR_USERNAME", "ID_GEN"};
        List<String> tableNames = new Vector<String>();

        List<String> excluded = Arrays.asList(excludedTables);
        Statement stat = mConnection.createStatement();
        Statement stat2 = mConnection.createStatement(ResultSet.TYPE_FORWARD_ONLY,
                ResultSet.CONCUR_UPDATABLE);
        ResultSet rs = stat.executeQuery("SELECT TABLENAME FROM SYS.SYSTABLES WHERE TABLETYPE='T'");
        while (rs.next()) {
            String table = rs.getString(1);
            if (!excluded.contains(table)) {
                tableNames.add(table);
            }
        }
        rs.close();

        float tableCount = tableNames.size();
        int currentTable = 1;

        for (String table : tableNames) {
            // The '' default lets a NOT NULL column be added to tables that already hold rows; the
            // loop below then replaces it.
            stat.execute("ALTER TABLE \"" + table + "\" ADD COLUMN UUID varchar(36) NOT NULL DEFAULT ''");
            // stat2 is updatable, so each row is rewritten in place through updateString and
            // updateRow.
            rs = stat2.executeQuery("SELECT UUID FROM \"" + table + "\"");
            while (rs.next()) {
                String uuid = UUID.randomUUID().toString();
                rs.updateString(1, uuid);
                rs.updateRow();
            }
            rs.close();
            stat.execute("CREATE INDEX UUID_" + table + " ON \"" + table + "\" (UUID)");

            progressBar.setProgress((int) (((float) currentTable++ / tableCount) * 100.0f));
            if (mInterrupted) {
                stat.close();
                stat2.close();
                return;
            }
        }
        stat.close();
        stat2.close();
    }

    /**
     * Builds a map from status id to instance type using INSTANCE_ACTIVITY, then copies that
     * instance type into every INSTANCE_TYPE_STATUS row whose ID appears as a key. If several
     * activities share a status, the last one read wins; a NULL FK_STATUS is read as 0 by getLong.
     */
    private void fixStatuses() throws Exception {
        if (mInterrupted) return;

        Statement stat1 = mConnection.createStatement();
        Statement stat2 = mConnection.createStatement(ResultSet.TYPE_FORWARD_ONLY,
                ResultSet.CONCUR_UPDATABLE);
        Map<Long, Long> statusMap = new HashMap<Long, Long>();
        String query = "Select FK_STATUS, FK_INSTANCE_TYPE From INSTANCE_ACTIVITY";
        ResultSet rs = stat1.executeQuery(query);
        while (rs.next()) {
            statusMap.put(rs.getLong(1), rs.getLong(2));
        }
        rs.close();
        stat1.close();

        query = "Select ID, FK_INSTANCE_TYPE From INSTANCE_TYPE_STATUS";
        rs = stat2.executeQuery(query);
        while (rs.next()) {
            long statusId = rs.getLong(1);
            if (statusMap.containsKey(statusId)) {
                rs.updateLong(2, statusMap.get(statusId));
                rs.updateRow();
            }
        }
        rs.close();
        stat2.close();
    }

    /**
     * RunnableConverter shares this connection, the progress bar and the interrupt flag.
     */
    private void convertToRunnableModels() throws Exception {
        if (mInterrupted) return;
        new RunnableConverter().convertModels();
    }

    /**
     * Renames both PROCESS and ACTIVITY object types to PROCEDURE in all four tables that store an
     * object type.
     */
    private void changeToProcedure() throws Exception {
        if (mInterrupted) return;
        Statement stat = mConnection.createStatement();
        stat.executeUpdate("UPDATE MODEL_BREAKDOWN SET DO_TYPE='PROCEDURE' WHERE DO_TYPE='PROCESS' OR DO_TYPE='ACTIVITY'");
        stat.executeUpdate("UPDATE VERTEX SET DO_TYPE='PROCEDURE' WHERE DO_TYPE='PROCESS' OR DO_TYPE='ACTIVITY'");
        stat.executeUpdate("UPDATE DESCRIPTION SET OBJECT_TYPE='PROCEDURE' WHERE OBJECT_TYPE='PROCESS' OR OBJECT_TYPE='ACTIVITY'");
        stat.executeUpdate("UPDATE EXTERNAL_LINK SET OBJECT_TYPE='PROCEDURE' WHERE OBJECT_TYPE='PROCESS' OR OBJECT_TYPE='ACTIVITY'");
        stat.close();
    }

    /**
     * Copies each EXTERNAL_LINK row into EXTERNAL_DOC, keeping its id, and into an OBJECT_LINK row
     * numbered 1..n that refers back to that id. It then creates the OBJECT_LINK id counter and
     * drops the old table. An interrupt returns before the drop, and the backup restore follows.
     */
    private void convertExternalLinks() throws Exception {
        if (mInterrupted) return;
        Statement stat = mConnection.createStatement();
        PreparedStatement pStat = mConnection.prepareStatement("INSERT INTO EXTERNAL_DOC VALUES(?,?,?,?,?,?,?,?)");
        PreparedStatement pStat2 = mConnection.prepareStatement("INSERT INTO OBJECT_LINK VALUES(?,?,?,?,?,?)");
        ResultSet rs = stat.executeQuery("SELECT COUNT(*) FROM EXTERNAL_LINK");
        rs.next();
        float total = rs.getInt(1);
        int current = 0;
        rs.close();
        rs = stat.executeQuery("SELECT * FROM EXTERNAL_LINK");
        while (rs.next()) {
            pStat.setLong(1, rs.getLong("ID"));
            pStat.setString(2, rs.getString("TITLE"));
            String href = rs.getString("HREF");
            boolean isFile = href.startsWith("file:///");
            if (isFile) {
                href = href.substring(8, href.length());
            }
            pStat.setString(3, href);
            pStat.setString(4, rs.getString("UUID"));
            pStat.setInt(5, rs.getInt("COPY_ON_PUBLISH"));
            pStat.setInt(6, rs.getInt("IS_APPLICATION"));
            pStat.setInt(7, (isFile ? 1 : 0));
            long docType = rs.getLong("FK_DOC_TYPE");
            // wasNull tells a stored NULL from id 0, so a missing document type stays NULL instead
            // of becoming 0.
            if (rs.wasNull()) {
                pStat.setNull(8, Types.BIGINT);
            } else {
                pStat.setObject(8, docType);
            }
            pStat.execute();
            pStat2.setLong(1, current + 1);
            pStat2.setLong(2, rs.getLong("OBJECT_ID"));
            pStat2.setString(3, rs.getString("OBJECT_TYPE"));
            pStat2.setInt(4, rs.getInt("LINK_POS"));
            pStat2.setString(5, UUID.randomUUID().toString());
            pStat2.setLong(6, rs.getLong("ID"));
            pStat2.execute();
            if (mInterrupted) {
                rs.close();
                pStat.close();
                pStat2.close();
                return;
            }
            // The value shown is current before the increment, so the first row reports 0% and the
            // last reports (n-1)/n.
            progressBar.setProgress((int) (((float) current++ / total) * 100.0f));
        }
        rs.close();
        pStat.close();
        pStat2.close();
        // After n rows current equals n, so the counter starts at n+1, right after the last
        // OBJECT_LINK id used above.
        stat.execute("INSERT INTO ID_GEN VALUES('OBJECT_LINK', " + (current + 1) + ")");
        stat.execute("DROP TABLE EXTERNAL_LINK");
        stat.close();
    }

    /**
     * Sets the same new random UUID on every REPOSITORY row.
     */
    private void addRepositoryUUID() throws SQLException {
        String uuid = UUID.randomUUID().toString();
        Statement stat = mConnection.createStatement();
        stat.executeUpdate("UPDATE REPOSITORY SET UUID='" + uuid + "'");
    }

    /**
     * Reads the next free id for DESCRIPTION_TYPE_ENTRY from ID_GEN and finds the description type
     * with the fixed uuid. It then inserts a TARGET and an INDICATOR entry and stores the next
     * free id back. For example, a counter of 10 gives entries 10 and 11 and a new counter of 12.
     * If either lookup finds no row, getLong throws and the run is rolled back.
     */
    private void addDescriptionTypeEntriesForQlikView() throws SQLException {
        Statement stat = mConnection.createStatement();
        ResultSet rs = stat.executeQuery("SELECT id FROM ID_GEN WHERE \"TABLE\"='DESCRIPTION_TYPE_ENTRY'");
        rs.next();
        long nextID = rs.getLong(1);
        rs.close();
        String uuid = "f21aef69-9772-49bd-b6c1-4f3e55fc3887";
        rs = stat.executeQuery("SELECT id FROM DESCRIPTION_TYPE WHERE uuid='" + uuid + "'");
        rs.next();
        long descriptionTypeID = rs.getLong(1);
        rs.close();
        stat.executeUpdate("INSERT INTO DESCRIPTION_TYPE_ENTRY VALUES (" + (nextID) + ", 'TARGET', 1, " + descriptionTypeID + ")");
        stat.executeUpdate("INSERT INTO DESCRIPTION_TYPE_ENTRY VALUES (" + ++nextID + ", 'INDICATOR', 1, " + descriptionTypeID + ")");
        stat.executeUpdate("UPDATE ID_GEN SET id = " + ++nextID + " WHERE \"TABLE\"='DESCRIPTION_TYPE_ENTRY'");
        stat.close();
    }

    /**
     * Moves each document's single FK_DOC_TYPE into the EXTERNAL_DOC_DOC_TYPE link table, skipping
     * NULL types by checking wasNull, and then clears the old column for all rows. The inserts are
     * batched and run only after the query is closed.
     */
    private void updateDocTypes() throws SQLException {
        Statement stat = mConnection.createStatement();
        Statement stat2 = mConnection.createStatement();
        ResultSet rs = stat.executeQuery("SELECT ID, FK_DOC_TYPE FROM EXTERNAL_DOC");
        while (rs.next()) {
            long docId = rs.getLong(1);
            long typeId = rs.getLong(2);
            if (!rs.wasNull()) {
                stat2.addBatch("INSERT INTO EXTERNAL_DOC_DOC_TYPE VALUES(" + docId + "," + typeId + ")");
            }
        }
        rs.close();
        stat.close();
        stat2.executeBatch();
        stat2.executeUpdate("UPDATE EXTERNAL_DOC SET FK_DOC_TYPE=NULL");
        stat2.close();
    }

    /**
     * Resets the id counter to the highest existing id plus one. On an empty table MAX returns
     * NULL, getLong gives 0 and the counter becomes 1.
     */
    private void fixDescriptionTypeEntryIdGen() throws SQLException {
        Statement stat = mConnection.createStatement();
        ResultSet rs = stat.executeQuery("SELECT MAX(ID) FROM DESCRIPTION_TYPE_ENTRY");
        rs.next();
        long id = rs.getLong(1);
        rs.close();
        stat.executeUpdate("UPDATE ID_GEN SET ID=" + (id + 1) + " WHERE \"TABLE\"='DESCRIPTION_TYPE_ENTRY'");
    }

    /**
     * Any error is ignored so a database without this constraint still proceeds to the version-19
     * script.
     */
    private void dropQlikViewConstraintIfExists() throws Exception {
        Statement stat = mConnection.createStatement();
        try {
            stat.executeUpdate("ALTER TABLE QLIK_VIEW_SYMBOL_PROPERTY DROP CONSTRAINT FK_INDICATOR_QLIK_VIEW_SYMBOL_PROPERTY");
        } catch (Exception ex) {
        }
        stat.close();
    }

    /**
     * Gives every users and users_group row its own random UUID through an updatable result set.
     */
    private void createUUIDForUsersAndGroups() throws Exception {
        Statement stat = mConnection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
        ResultSet rs = stat.executeQuery("SELECT uuid FROM users");
        while(rs.next()) {
            String uuid = UUID.randomUUID().toString();
            rs.updateString(1, uuid);
            rs.updateRow();
        }
        rs.close();
        rs = stat.executeQuery("SELECT uuid FROM users_group");
        while(rs.next()) {
            String uuid = UUID.randomUUID().toString();
            rs.updateString(1, uuid);
            rs.updateRow();
        }
        rs.close();
        stat.close();
    }

    /**
     * Versions above CURRENT_VERSION show a message and return NEWER. Versions strictly between 28
     * and 40, for example 35, show a dialog and return USER_CANCELED without any choice.
     * Everything else, including 0, returns SUCCESSFUL.
     */
    private UpdateResult checkCanUpdate(int version) throws Exception {

        if (version > CURRENT_VERSION) {
            JOptionPane.showMessageDialog(null,
                    Babel.getInstance().getString("galvovan.repository.update.createdWithNewerVersion"),
                    Babel.getInstance().getString("galvovan.repository.update.invalidVersionNumber"),
                    JOptionPane.INFORMATION_MESSAGE);
            return UpdateResult.NEWER;
        }

        if (version > VERSION_2_9 && version < VERSION_3_0) {
            FlexiteUpgradeDialog dlg = new FlexiteUpgradeDialog(null, true);
            dlg.setLocationRelativeTo(null);
            dlg.setVisible(true);
            return UpdateResult.USER_CANCELED;
        }

        return UpdateResult.SUCCESSFUL;
    }

    /**
     * Shows the warning only if the next version is at or below 40 and instance_type has at least
     * one row. Option 0 means continue; an empty table skips the dialog and returns true.
     */
    private boolean checkRemoveFlexiteUpdate() throws Exception {

        boolean retVal = true;
        if (mNextVersion <= REMOVE_FLEXITE_VERSION) {
            Statement stat = mConnection.createStatement();
            ResultSet rs = stat.executeQuery("SELECT id FROM instance_type");
            if (rs.next()) {
                RemoveFlexiteWarningDialog dialog = new RemoveFlexiteWarningDialog(null, true);
                dialog.setLocationRelativeTo(null);
                dialog.setVisible(true);
                retVal = (dialog.getUserOption() == 0);
            }
            rs.close();
            stat.close();
        }

        return retVal;
    }

    /**
     * Skips the gaps in the numbering: 27 goes to 28 and 28 goes to 40; any other version goes to
     * version+1, for example 26 to 27.
     */
    private int getNextVersion(int version) {
        if (version == VERSION_2_5) return VERSION_2_9;
        if (version == VERSION_2_9) return VERSION_3_0;
        return version + 1;
    }

    /**
     * Rewrites process models so their vertices, descriptions and links point to instance objects
     * instead of the shared objects they were built from. It then deletes shared objects that no
     * other model still uses. mUpdateStat is updatable and used to rewrite rows in place;
     * mQueryStat is for plain reads and deletes. Progress gives each model an equal share of 100%,
     * and mPreviousProgress is the share already completed.
     */
    private class RunnableConverter {

        private Statement mUpdateStat;
        private Statement mQueryStat;
        private float mPreviousProgress = 0;
        private float mProgressPerModel;

        /**
         * Both statements stay open for the whole conversion and are closed at the end of
         * convertModels, including when it returns early on interrupt.
         */
        public RunnableConverter() throws Exception {
            mUpdateStat = mConnection.createStatement(ResultSet.TYPE_FORWARD_ONLY,
                    ResultSet.CONCUR_UPDATABLE);
            mQueryStat = mConnection.createStatement();
        }

        /**
         * Sets DISCRIMINATOR to RUNNABLE_MODEL on every model that has an instance type. Only
         * PROCESS_MODEL rows are collected, as model id mapped to instance type, and then
         * converted one by one. With four such models each one adds 25%. With none, the per-model
         * share is infinite, but the loop never runs.
         */
        public void convertModels() throws Exception {
            Map<Long, Long> processModels = new HashMap<Long, Long>();
            String query = "Select MODEL_ID, MODEL_TYPE, DISCRIMINATOR, FK_INSTANCE_TYPE "
                    + "From MODEL Where FK_INSTANCE_TYPE IS NOT NULL";
            ResultSet rs = mUpdateStat.executeQuery(query);

            while (rs.next()) {
                long modelId = rs.getLong(1);
                String mt = rs.getString(2);
                long instanceType = rs.getLong(4);
                if (mt.equals("PROCESS_MODEL")) {
                    processModels.put(modelId, instanceType);
                }
                rs.updateString(3, "RUNNABLE_MODEL");
                rs.updateRow();
            }

            rs.close();

            float totalCount = processModels.size();
            mProgressPerModel = 100.0f / totalCount;
            int current = 1;

            for (Map.Entry<Long, Long> entry : processModels.entrySet()) {

                convertModel(entry.getKey(), entry.getValue());
                mPreviousProgress = (float) current++ * mProgressPerModel;
                if (mInterrupted) {
                    mUpdateStat.close();
                    mQueryStat.close();
                    return;
                }
            }

            mUpdateStat.close();
            mQueryStat.close();
        }

        /**
         * Builds three maps from original object id to instance object id: procedures to instance
         * activities, endpoints to instance activities, and roles to instance roles. It then
         * rewrites this model's vertices and all matching descriptions and links. The order
         * matters: changeVertices fills the removal lists, checkForRemoval then keeps ids still
         * used by other models, and only after that are the rest deleted. Progress advances a
         * tenth of the model's share at each stage.
         */
        private void convertModel(long aModel, long aInstanceType) throws Exception {
            Map<Long, Long> activityMap = new HashMap<Long, Long>();
            Map<Long, Long> endpointMap = new HashMap<Long, Long>();
            Map<Long, Long> roleMap = new HashMap<Long, Long>();
            Collection<Long> removedActivities = new ArrayList<Long>();
            Collection<Long> removedEndpoints = new ArrayList<Long>();
            Collection<Long> removedRoles = new ArrayList<Long>();

            String query = "Select INSTANCE_ACTIVITY.INSTANCE_ACTIVITY_ID, \"PROCEDURE\".ID "
                    + "From INSTANCE_ACTIVITY, \"PROCEDURE\" "
                    + "Where INSTANCE_ACTIVITY.FK_ACTIVITY=\"PROCEDURE\".ID And "
                    + "INSTANCE_ACTIVITY.FK_INSTANCE_TYPE=" + aInstanceType;
            collectChanges(query, activityMap);
            setModelProgress(0.1);

            query = "Select INSTANCE_ACTIVITY.INSTANCE_ACTIVITY_ID, ENDPOINT.ENDPOINT_ID "
                    + "From INSTANCE_ACTIVITY, ENDPOINT "
                    + "Where INSTANCE_ACTIVITY.FK_ENDPOINT=ENDPOINT.ENDPOINT_ID And "
                    + "INSTANCE_ACTIVITY.FK_INSTANCE_TYPE=" + aInstanceType;
            collectChanges(query, endpointMap);
            setModelProgress(0.2);

            query = "Select INSTANCE_ROLE.INSTANCE_ROLE_ID, \"ROLE\".ID "
                    + "From INSTANCE_ROLE, \"ROLE\" "
                    + "Where INSTANCE_ROLE.FK_SRC_ROLE=\"ROLE\".ID And "
                    + "INSTANCE_ROLE.FK_INSTANCE_TYPE=" + aInstanceType;
            collectChanges(query, roleMap);
            setModelProgress(0.3);

            changeVertices(aModel, "ACTIVITY", "INSTANCE_ACTIVITY", activityMap, removedActivities);
            setModelProgress(0.4);
            changeVertices(aModel, "ENDPOINT", "INSTANCE_ACTIVITY", endpointMap, removedEndpoints);
            setModelProgress(0.5);
            changeVertices(aModel, "ROLE", "INSTANCE_ROLE", roleMap, removedRoles);
            setModelProgress(0.6);
            changeDescriptions("ACTIVITY", "INSTANCE_ACTIVITY", activityMap);
            changeDescriptions("ENDPOINT", "INSTANCE_ACTIVITY", endpointMap);
            changeDescriptions("ROLE", "INSTANCE_ROLE", roleMap);

            setModelProgress(0.7);
            changeLinks("ACTIVITY", "INSTANCE_ACTIVITY", activityMap);
            changeLinks("ENDPOINT", "INSTANCE_ACTIVITY", endpointMap);
            changeLinks("ROLE", "INSTANCE_ROLE", roleMap);

            setModelProgress(0.8);
            checkForRemoval(aModel, "ACTIVITY", removedActivities);
            checkForRemoval(aModel, "ENDPOINT", removedEndpoints);
            checkForRemoval(aModel, "ROLE", removedRoles);

            setModelProgress(0.9);
            removeObjects("PROCEDURE", "ID", removedActivities);
            removeObjects("ENDPOINT", "ENDPOINT_ID", removedEndpoints);
            removeObjects("ROLE", "ID", removedRoles);
            setModelProgress(1.0);
        }

        /**
         * For example, with four models (25% each) and one already done, 0.5 gives 25 + 12.5,
         * shown as 37.
         */
        private void setModelProgress(double aPercentage) {
            progressBar.setProgress((int) (mPreviousProgress + (aPercentage * mProgressPerModel)));
        }

        /**
         * Column 2 (the original object id) becomes the key and column 1 (the instance id) the
         * value. If two instance rows share an original id, the last one read wins.
         */
        private void collectChanges(String aQuery, Map<Long, Long> aIdMap) throws Exception {
            ResultSet rs = mQueryStat.executeQuery(aQuery);
            while (rs.next()) {
                Long srcId = rs.getLong(2);
                Long newId = rs.getLong(1);
                aIdMap.put(srcId, newId);
            }
            rs.close();
        }

        /**
         * Limited to vertices of this model that still have the old type, with ids given as an IN
         * list such as "5,9" built from the map keys. Each matching vertex is switched to the new
         * type and instance id in place, and its old id is added once to the removal list. An
         * empty map does nothing, which also avoids an empty IN list.
         */
        private void changeVertices(long aModel, String aType, String aNewType, Map<Long, Long> aIdMap,
                Collection<Long> aRemovalList) throws Exception {

            StringBuffer buffer = new StringBuffer();
            if (aIdMap.size() > 0) {
                for (Long obj : aIdMap.keySet()) {
                    buffer.append(obj + ",");
                }
                buffer.deleteCharAt(buffer.length() - 1);

                String query = "Select DO_TYPE, DO_ID From VERTEX Where FK_MODEL="
                        + aModel + " And DO_TYPE='" + aType + "' And DO_ID In(" +
                        buffer.toString() + ")";

                ResultSet rs = mUpdateStat.executeQuery(query);
                while (rs.next()) {
                    rs.updateString(1, aNewType);
                    long oldId = rs.getLong(2);
                    rs.updateLong(2, aIdMap.get(oldId));
                    rs.updateRow();
                    if (!aRemovalList.contains(oldId)) {
                        aRemovalList.add(oldId);
                    }
                }
                rs.close();
            }
        }

        /**
         * Drops from the list any id that vertices of other models still reference with the old
         * type, so those shared objects are not deleted. Because aList is declared as a
         * Collection, remove boxes the long and removes by value, not by index.
         */
        private void checkForRemoval(Long aModel, String aType, Collection<Long> aList) throws Exception {
            StringBuffer buffer = new StringBuffer();
            if (aList.size() > 0) {
                for (Long id : aList) {
                    buffer.append(id + ",");
                }
                buffer.deleteCharAt(buffer.length() - 1);

                String query = "Select Distinct VERTEX.DO_ID From VERTEX Where VERTEX.FK_MODEL<>"
                        + aModel + " And VERTEX.DO_TYPE='" + aType +
                        "' And VERTEX.DO_ID In (" + buffer.toString() + ")";

                ResultSet rs = mQueryStat.executeQuery(query);
                while (rs.next()) {
                    aList.remove(rs.getLong(1));
                }
                rs.close();
            }
        }

        /**
         * The table name is quoted so names such as PROCEDURE and ROLE are accepted as
         * identifiers; an empty list issues no statement.
         */
        private void removeObjects(String aTable, String aIdColumn, Collection<Long> aIdList) throws Exception {
            StringBuffer buffer = new StringBuffer();
            if (aIdList.size() > 0) {
                for (Long id : aIdList) {
                    buffer.append(id + ",");
                }
                buffer.deleteCharAt(buffer.length() - 1);

                String query = "DELETE FROM \"" + aTable + "\" Where " + aIdColumn + " In ("
                        + buffer.toString() + ")";
                mQueryStat.executeUpdate(query);
            }
        }

        /**
         * Unlike changeVertices, this is not limited to one model: every description of the old
         * type whose object id is in the map is moved to the instance object.
         */
        private void changeDescriptions(String aType, String aNewType, Map<Long, Long> aIdMap) throws Exception {
            StringBuffer buffer = new StringBuffer();
            if (aIdMap.size() > 0) {
                for (Long id : aIdMap.keySet()) {
                    buffer.append(id + ",");
                }
                buffer.deleteCharAt(buffer.length() - 1);

                String query = "Select OBJECT_TYPE, OBJECT_ID From DESCRIPTION "
                        + "Where OBJECT_TYPE='" + aType + "' And OBJECT_ID In("
                        + buffer.toString() + ")";

                ResultSet rs = mUpdateStat.executeQuery(query);
                while (rs.next()) {
                    rs.updateString(1, aNewType);
                    long oldId = rs.getLong(2);
                    rs.updateLong(2, aIdMap.get(oldId));
                    rs.updateRow();
                }
                rs.close();
            }
        }

        /**
         * Same in-place rewrite as changeDescriptions, applied to EXTERNAL_LINK rows, again across
         * all models.
         */
        private void changeLinks(String aType, String aNewType, Map<Long, Long> aIdMap) throws Exception {
            StringBuffer buffer = new StringBuffer();
            if (aIdMap.size() > 0) {
                for (Long id : aIdMap.keySet()) {
                    buffer.append(id + ",");
                }
                buffer.deleteCharAt(buffer.length() - 1);

                String query = "Select OBJECT_TYPE, OBJECT_ID From EXTERNAL_LINK "
                        + "Where OBJECT_TYPE='" + aType + "' And OBJECT_ID In("
                        + buffer.toString() + ")";

                ResultSet rs = mUpdateStat.executeQuery(query);
                while (rs.next()) {
                    rs.updateString(1, aNewType);
                    long oldId = rs.getLong(2);
                    rs.updateLong(2, aIdMap.get(oldId));
                    rs.updateRow();
                }
                rs.close();
            }
        }
    }
}
