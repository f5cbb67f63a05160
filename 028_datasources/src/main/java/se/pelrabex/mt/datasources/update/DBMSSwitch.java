package se.pelrabex.mt.datasources.update;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingWorker;

import se.pelrabex.extensions.datasources.LocalDataSource;
import se.pelrabex.mt.datasources.Babel;
import se.pelrabex.mt.datasources.LocalDataSourceImpl;
import se.pelrabex.mt.server.Pair;

/**
 * Background task that moves the contents of the Derby data source into the H2 data source and
 * then removes the Derby files. doInBackground does the work off the event thread and reports
 * progress as PublishResult values. Subclasses show progress in process and finish up in done and
 * cleanup. The Derby directory is copied into its "backup" subdirectory before anything else
 * happens.
 */
public abstract class DBMSSwitch extends SwingWorker<Object, DBMSSwitch.PublishResult> {

    /**
     * Source of every copied row. Its directory also holds the backup and the files removed after
     * a successful copy.
     */
    protected LocalDataSource derbyConn;
    /**
     * Target of every copied row. Its tables come from the script run in createH2Database, and the
     * INSERTs depend on their column order.
     */
    protected LocalDataSource h2Conn;
    /**
     * Always the "backup" child of the Derby directory. backup() skips this path while walking
     * that directory.
     */
    protected File backupFile;


    /**
     * One progress report. The class is not static, so each instance keeps a reference to the
     * enclosing switch.
     */
    public class PublishResult {

        /**
         * Index of the task that starts with this report, from 0 (backup) to 65 (deleting the old
         * database). The highest value equals getTaskCount().
         */
        public int step;
        /**
         * Localized label from Babel. The constructor's nextStepname ends up here; it names the
         * task starting now.
         */
        public String currentTaskName;

        public PublishResult(int step, String nextStepname) {
            this.step = step;
            this.currentTaskName = nextStepname;
        }
    }

    /**
     * Constructor
     *
     * @param oldSource The old derby datasource.
     * @param newSource The new h2 datasource.
     */
    public DBMSSwitch(LocalDataSource oldSource, LocalDataSource newSource) {
        derbyConn = oldSource;
        h2Conn = newSource;
        // Fixed once from the Derby directory, for example D/backup. It does not follow later
        // changes to that directory.
        backupFile = new File(oldSource.getDirectory(), "backup");
    }

    /**
     * Returns the number of tasks to perform.
     *
     * @return The task count
     */
    public int getTaskCount() {
        // Equals the last step number published in doInBackground, which is 65 for the deletion
        // step. Adding or removing a step means changing this value and the step numbers together.
        return 65;
    }

    
    /**
     * Runs the whole switch on the worker thread: backup, connect, create the schema, copy every
     * table, then delete the Derby files. Cancellation is checked only between steps, so a table
     * copy that has started runs to the end. Rows already inserted into H2 stay there after a
     * cancel, and cleanup is not called. Every path returns null; the outcome is carried by
     * cleanup's flag or by the SwitchException thrown.
     */
    @Override
    protected Object doInBackground() throws Exception {

        // Backup the old database
        publish(new PublishResult(0, Babel.getInstance().getString("Backup_old_database")));
        // The backup is taken before any connection is opened, so it holds the Derby files as they
        // were before this task. Its failures are thrown outside the try below and do not reach
        // cleanup.
        try {
            backup(derbyConn.getDirectory(), backupFile);
            if (isCancelled()) {
                return null;
            }
        } catch (FileNotFoundException ex) {
            // FileNotFoundException has to be caught before IOException, its superclass. Code 0
            // means a file could not be opened; code 1 means any other read or write failure
            // during the backup.
            throw new SwitchException(0, ex);
        } catch (IOException ex) {
            throw new SwitchException(1, ex);
        }
        
        // Stays false unless every step, including deletion of the old Derby files, has finished;
        // the finally block hands it to cleanup.
        boolean success = false;
        try {

            // Connect to both databases
            publish(new PublishResult(1, Babel.getInstance().getString("Connecting_to_database")));
            // try-with-resources closes both JDBC connections when the copy block ends, before the
            // data sources are closed and the files deleted. On an exception they are closed
            // before the catch blocks run.
            try (Connection from = derbyConn.createConnection(); Connection to = h2Conn.createConnection()) {
                if (isCancelled()) {
                    return null;
                }

                // Create database
                publish(new PublishResult(2, Babel.getInstance().getString("Creating_new_database")));
                // The schema must exist before the first INSERT. Every copy method inserts by
                // position into the tables this script creates.
                createH2Database(to);
                if (isCancelled()) {
                    return null;
                }
                
                // Copy contents of all tables
                publish(new PublishResult(3, Babel.getInstance().getString("Copying_database_tables")));
                // The copy order is part of the migration. Tables that other rows point at
                // generally come first: color_scheme before repository (fk_color_scheme),
                // repository before the many tables carrying fk_repository, and users before
                // user_roles. Move a step only if the H2 schema accepts its rows before the later
                // tables are filled.
                copyVersion(from, to);
                if (isCancelled()) {
                    return null;
                }

                // Every table step reuses the "Copying_database_tables" label; only the step
                // number tells the steps apart.
                publish(new PublishResult(4, Babel.getInstance().getString("Copying_database_tables")));
                copyColorScheme(from, to);
                if (isCancelled()) {
                    return null;
                }

                publish(new PublishResult(5, Babel.getInstance().getString("Copying_database_tables")));
                copyConfigTemplate(from, to);
                if (isCancelled()) {
                    return null;
                }

                publish(new PublishResult(6, Babel.getInstance().getString("Copying_database_tables")));
                copyRepository(from, to);
                if (isCancelled()) {
                    return null;
                }

                publish(new PublishResult(7, Babel.getInstance().getString("Copying_database_tables")));
                copyUsers(from, to);
                if (isCancelled()) {
                    return null;
                }

                publish(new PublishResult(8, Babel.getInstance().getString("Copying_database_tables")));
                copyUsersGroup(from, to);
                if (isCancelled()) {
                    return null;
                }

                publish(new PublishResult(9, Babel.getInstance().getString("Copying_database_tables")));
                copyDataObjectCategory(from, to);
                if (isCancelled()) {
                    return null;
                }

                publish(new PublishResult(10, Babel.getInstance().getString("Copying_database_tables")));
                copyDataObjectStatus(from, to);
                if (isCancelled()) {
                    return null;
                }

                publish(new PublishResult(11, Babel.getInstance().getString("Copying_database_tables")));
                copyDescriptionType(from, to);
                if (isCancelled()) {
                    return null;
                }

                publish(new PublishResult(12, Babel.getInstance().getString("Copying_database_tables")));
                copyDescriptionTypeEntry(from, to);
                if (isCancelled()) {
                    return null;
                }

                // Publishes step 33. Symbol rows are copied here, ahead of the tables whose rows
                // carry fk_symbol, such as description, vertex, symbol_property, language_symbol,
                // object_link and snapshot_symbol.
                publish(new PublishResult(33, Babel.getInstance().getString("Copying_database_tables")));
                copySymbol(from, to);
                if (isCancelled()) {
                    return null;
                }

                publish(new PublishResult(13, Babel.getInstance().getString("Copying_database_tables")));
                copyDocType(from, to);
                if (isCancelled()) {
                    return null;
                }

                publish(new PublishResult(14, Babel.getInstance().getString("Copying_database_tables")));
                copyExternalDoc(from, to);
                if (isCancelled()) {
                    return null;
                }

                publish(new PublishResult(15, Babel.getInstance().getString("Copying_database_tables")));
                copyExternalDocDocType(from, to);
                if (isCancelled()) {
                    return null;
                }

                publish(new PublishResult(16, Babel.getInstance().getString("Copying_database_tables")));
                copyExternalDocProperty(from, to);
                if (isCancelled()) {
                    return null;
                }

                publish(new PublishResult(17, Babel.getInstance().getString("Copying_database_tables")));
                copyIdGen(from, to);
                if (isCancelled()) {
                    return null;
                }

                publish(new PublishResult(18, Babel.getInstance().getString("Copying_database_tables")));
                copyKeyedValue(from, to);
                if (isCancelled()) {
                    return null;
                }

                publish(new PublishResult(19, Babel.getInstance().getString("Copying_database_tables")));
                copyList(from, to);
                if (isCancelled()) {
                    return null;
                }

                publish(new PublishResult(20, Babel.getInstance().getString("Copying_database_tables")));
                copyModel(from, to);
                if (isCancelled()) {
                    return null;
                }

                publish(new PublishResult(21, Babel.getInstance().getString("Copying_database_tables")));
                copyModelProperty(from, to);
                if (isCancelled()) {
                    return null;
                }

                publish(new PublishResult(22, Babel.getInstance().getString("Copying_database_tables")));
                copyPublishProfile(from, to);
                if (isCancelled()) {
                    return null;
                }

                publish(new PublishResult(23, Babel.getInstance().getString("Copying_database_tables")));
                // Counted and published like every other step, although the method copies nothing.
                copyQlikViewModelProperty(from, to);
                if (isCancelled()) {
                    return null;
                }

                publish(new PublishResult(24, Babel.getInstance().getString("Copying_database_tables")));
                copyRoles(from, to);
                if (isCancelled()) {
                    return null;
                }

                publish(new PublishResult(25, Babel.getInstance().getString("Copying_database_tables")));
                copyUserRoles(from, to);
                if (isCancelled()) {
                    return null;
                }

                publish(new PublishResult(26, Babel.getInstance().getString("Copying_database_tables")));
                copyRealmGroups(from, to);
                if (isCancelled()) {
                    return null;
                }

                publish(new PublishResult(27, Babel.getInstance().getString("Copying_database_tables")));
                copyRepositoryUsers(from, to);
                if (isCancelled()) {
                    return null;
                }

                publish(new PublishResult(28, Babel.getInstance().getString("Copying_database_tables")));
                // Snapshot rows go in before snapshot_model, removed_objects and snapshot_symbol,
                // whose rows carry fk_snapshot.
                copySnapshot(from, to);
                if (isCancelled()) {
                    return null;
                }

                publish(new PublishResult(29, Babel.getInstance().getString("Copying_database_tables")));
                copySnapshotModel(from, to);
                if (isCancelled()) {
                    return null;
                }

                publish(new PublishResult(30, Babel.getInstance().getString("Copying_database_tables")));
                copyStoredQuery(from, to);
                if (isCancelled()) {
                    return null;
                }

                publish(new PublishResult(31, Babel.getInstance().getString("Copying_database_tables")));
                copySwimlaneSettings(from, to);
                if (isCancelled()) {
                    return null;
                }

                publish(new PublishResult(32, Babel.getInstance().getString("Copying_database_tables")));
                copySwimlaneRelation(from, to);
                if (isCancelled()) {
                    return null;
                }

                publish(new PublishResult(34, Babel.getInstance().getString("Copying_database_tables")));
                copySymbolProperty(from, to);
                if (isCancelled()) {
                    return null;
                }

                publish(new PublishResult(35, Babel.getInstance().getString("Copying_database_tables")));
                copyThumbnail(from, to);
                if (isCancelled()) {
                    return null;
                }

                publish(new PublishResult(36, Babel.getInstance().getString("Copying_database_tables")));
                copyUsersGroupUser(from, to);
                if (isCancelled()) {
                    return null;
                }

                publish(new PublishResult(37, Babel.getInstance().getString("Copying_database_tables")));
                copyUserImage(from, to);
                if (isCancelled()) {
                    return null;
                }

                publish(new PublishResult(38, Babel.getInstance().getString("Copying_database_tables")));
                copyUserLanguage(from, to);
                if (isCancelled()) {
                    return null;
                }

                publish(new PublishResult(39, Babel.getInstance().getString("Copying_database_tables")));
                copyLayerType(from, to);
                if (isCancelled()) {
                    return null;
                }

                publish(new PublishResult(40, Babel.getInstance().getString("Copying_database_tables")));
                // Layers come after layer types and models, which they name through fk_layer_type
                // and fk_model. Vertex and edge rows, copied later, carry fk_layer.
                copyLayer(from, to);
                if (isCancelled()) {
                    return null;
                }

                publish(new PublishResult(41, Babel.getInstance().getString("Copying_database_tables")));
                copyLanguageLayer(from, to);
                if (isCancelled()) {
                    return null;
                }

                publish(new PublishResult(42, Babel.getInstance().getString("Copying_database_tables")));
                copyDescription(from, to);
                if (isCancelled()) {
                    return null;
                }

                publish(new PublishResult(43, Babel.getInstance().getString("Copying_database_tables")));
                // Vertices come after models, symbols and layers, which a vertex names through
                // fk_model, fk_symbol and fk_layer.
                copyVertex(from, to);
                if (isCancelled()) {
                    return null;
                }

                publish(new PublishResult(44, Babel.getInstance().getString("Copying_database_tables")));
                // Edges come after vertices because each edge names its ends through from_vertex
                // and to_vertex.
                copyEdge(from, to);
                if (isCancelled()) {
                    return null;
                }

                publish(new PublishResult(45, Babel.getInstance().getString("Copying_database_tables")));
                copyEdgeUserData(from, to);
                if (isCancelled()) {
                    return null;
                }

                publish(new PublishResult(46, Babel.getInstance().getString("Copying_database_tables")));
                copyEdgeControlPoint(from, to);
                if (isCancelled()) {
                    return null;
                }

                publish(new PublishResult(47, Babel.getInstance().getString("Copying_database_tables")));
                copyExtensionDocument(from, to);
                if (isCancelled()) {
                    return null;
                }

                publish(new PublishResult(48, Babel.getInstance().getString("Copying_database_tables")));
                copyLanguageDescription(from, to);
                if (isCancelled()) {
                    return null;
                }

                publish(new PublishResult(49, Babel.getInstance().getString("Copying_database_tables")));
                copyLanguageDescriptionType(from, to);
                if (isCancelled()) {
                    return null;
                }

                publish(new PublishResult(50, Babel.getInstance().getString("Copying_database_tables")));
                copyLanguageDocumentType(from, to);
                if (isCancelled()) {
                    return null;
                }

                publish(new PublishResult(51, Babel.getInstance().getString("Copying_database_tables")));
                copyLanguageExternalDoc(from, to);
                if (isCancelled()) {
                    return null;
                }

                publish(new PublishResult(52, Babel.getInstance().getString("Copying_database_tables")));
                // language_bounds comes after vertex and edge, which it names through fk_vertex
                // and fk_edge.
                copyLanguageBounds(from, to);
                if (isCancelled()) {
                    return null;
                }

                publish(new PublishResult(53, Babel.getInstance().getString("Copying_database_tables")));
                copyLanguageModel(from, to);
                if (isCancelled()) {
                    return null;
                }

                publish(new PublishResult(54, Babel.getInstance().getString("Copying_database_tables")));
                // Rows that repeat an (fk_edge, fk_language) pair are skipped, so language_edge in
                // H2 can hold fewer rows than in Derby.
                copyLanguageEdge(from, to);
                if (isCancelled()) {
                    return null;
                }

                publish(new PublishResult(55, Babel.getInstance().getString("Copying_database_tables")));
                copyLanguageDataObjectCategory(from, to);
                if (isCancelled()) {
                    return null;
                }

                publish(new PublishResult(56, Babel.getInstance().getString("Copying_database_tables")));
                copyLanguageDataObjectStatus(from, to);
                if (isCancelled()) {
                    return null;
                }

                publish(new PublishResult(57, Babel.getInstance().getString("Copying_database_tables")));
                copyLanguageSymbol(from, to);
                if (isCancelled()) {
                    return null;
                }

                publish(new PublishResult(58, Babel.getInstance().getString("Copying_database_tables")));
                copyLanguageList(from, to);
                if(isCancelled()) {
                    return null;
                }
                
                publish(new PublishResult(59, Babel.getInstance().getString("Copying_database_tables")));
                copyModelBreakdown(from, to);
                if(isCancelled()) {
                    return null;
                }
                
                publish(new PublishResult(60, Babel.getInstance().getString("Copying_database_tables")));
                copyObjectLink(from, to);
                if(isCancelled()) {
                    return null;
                }
                
                publish(new PublishResult(61, Babel.getInstance().getString("Copying_database_tables")));
                // Counted and published like every other step, although the method copies nothing.
                copyQlikViewSymbolProperty(from, to);
                if(isCancelled()) {
                    return null;
                }
                
                publish(new PublishResult(62, Babel.getInstance().getString("Copying_database_tables")));
                copyRemovedObjects(from, to);
                if(isCancelled()) {
                    return null;
                }
                
                publish(new PublishResult(63, Babel.getInstance().getString("Copying_database_tables")));
                copyRevisionLogItem(from, to);
                if(isCancelled()) {
                    return null;
                }
                
                publish(new PublishResult(64, Babel.getInstance().getString("Copying_database_tables")));
                copySnapshotSymbol(from, to);
                if(isCancelled()) {
                    return null;
                }
                
                // The last step number, equal to getTaskCount(). It is published while the
                // connections are still open; they close when this block ends.
                publish(new PublishResult(65, Babel.getInstance().getString("Deleting_old_database")));
            }
            
            //Followings: Delete old database
            derbyConn.close();
            h2Conn.close();
            
            //Delete the directory "data" first
            File oldDerbyDir = new File(derbyConn.getDirectory(), "data");
            // delete() ignores files it cannot remove, so leftovers here do not make the switch
            // fail.
            delete(oldDerbyDir);
            
            //Then delete the files "derby.log" and "derby.properties"
            File oldDerbyLog = new File(derbyConn.getDirectory(), "derby.log");
            // File.delete returns false when the file is absent. The result is not checked, so a
            // missing derby.log or derby.properties is not an error.
            oldDerbyLog.delete();
            File oldDerbyProps = new File(derbyConn.getDirectory(), "derby.properties");
            oldDerbyProps.delete();
            
            // Reached only after the deletions. Any exception earlier in the try leaves this
            // false.
            success = true;
        } catch (IOException ex) {
            // An exception after cancellation counts as part of the cancellation: null is returned
            // and no SwitchException is raised. An IOException here can come from createH2Database
            // and is reported with code 3.
            if (isCancelled()) {
                return null;
            }
            throw new SwitchException(3, ex);
        } catch(SQLException ex) {
            if(isCancelled()) {
                return null;
            }
            // SQL failures are logged at SEVERE before being wrapped with code 5. The I/O failures
            // above are wrapped without logging here.
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, "ERROR", ex);
            throw new SwitchException(5, ex);
        } finally {
            // Runs after normal completion with true, and after a failure inside the try with
            // false, before the SwitchException reaches SwingWorker. It is skipped after
            // cancellation, including the early returns inside the try, and it never runs for
            // backup failures, which are thrown before this try begins.
            if (!isCancelled()) {
                cleanup(success);
            }
        }

        // The same null as on the cancellation paths; callers learn the outcome from cleanup or
        // from the exception.
        return null;
    }

    /**
     * SwingWorker calls this on the event dispatch thread and may pass several published results
     * in one call. The last entry in the list is the most recent step.
     */
    @Override
    protected abstract void process(List<PublishResult> results);

    /**
     * SwingWorker calls this on the event dispatch thread when the task ends by return, exception
     * or cancellation. After a cancel it can run while doInBackground is still inside a step.
     */
    @Override
    protected abstract void done();

    /**
     * Performs cleanup operations after the switch in doInBackground().
     *
     * @param success Indicates whether this method is called due to success or not.
     */
    protected abstract void cleanup(boolean success);

    /**
     * Copy a file to a new Location.
     *
     * @param aFile The file to copy
     * @param aNewFile The new location
     * @throws FileNotFoundException If an error occurs while opening files
     * @throws IOException If an error occurs while reading or writing the
     * files.
     */
    private void backup(File aFile, File aNewFile) throws FileNotFoundException, IOException {
        // Recursive copy. Directories are created with mkdirs and files are copied byte for byte
        // in 1024-byte chunks. A file already present in the target is overwritten; files found
        // only in the target are left alone.
        if (aFile.isDirectory()) {
            aNewFile.mkdirs();
            for (File subFile : aFile.listFiles()) {
                // When the Derby directory is listed, the backup directory shows up as one of its
                // children. Copying it would copy the backup into itself. File.equals compares
                // abstract paths, and these match because both come from the same parent directory
                // object. Deeper in the tree the check never matches. Example: backing up D walks
                // D/data and D/derby.log but not D/backup, so repeated runs never produce
                // D/backup/backup.
                if (!subFile.equals(aNewFile)) {
                    backup(subFile, new File(aNewFile.getPath() + "/" + subFile.getName()));
                }
            }
        } else if (!aFile.getName().equals("db.lck")) {
            try (InputStream in = new FileInputStream(aFile);
                    // false means overwrite, not append, so a file from an earlier backup with the same
                    // name is replaced.
                    OutputStream out = new FileOutputStream(aNewFile, false)) {
                byte[] buf = new byte[1024];
                int length;
                // read returns -1 at end of file and, with a non-empty buffer, never 0, so the loop
                // stops exactly at end of file.
                while ((length = in.read(buf)) > 0) {
                    out.write(buf, 0, length);
                }
            }
        }
    }

    /**
    * Delete a (sub-) directory.
    * 
    * @param toDelete File
    */
    void delete(File toDelete) {
        // Children are removed first because File.delete removes a directory only when it is
        // empty. Example: data/a/b is deleted before data/a, and data/a before data. Return values
        // are ignored, so an entry that cannot be removed stays and the walk continues.
        if (toDelete.isDirectory()) {
            for (File child : toDelete.listFiles()) {
                delete(child);
            }
        }
        toDelete.delete();
    }

    /**
     * Copies all entries within the "version" table.
     *
     * @param from The source connection
     * @param to The destination connection
     * @throws SQLException if an error occurs.
     */
    private void copyVersion(Connection from, Connection to) throws SQLException {
        // Each version row becomes its own statement, executed at once. The int value is written
        // directly into the SQL text.
        Statement derby = from.createStatement();
        ResultSet result = derby.executeQuery("SELECT * FROM version");
        Statement h2 = to.createStatement();
        while (result.next()) {
            // Read by name from Derby; the H2 table receives it as its only value.
            int version = result.getInt("database_version");
            h2.execute("INSERT INTO version VALUES(" + version + ")");
        }
        h2.close();
        result.close();
        derby.close();
    }

    /**
     * Copies all entries within the "config_template" table.
     *
     * @param from The source connection
     * @param to The destination connection
     * @throws SQLException if an error occurs.
     */
    private void copyConfigTemplate(Connection from, Connection to) throws SQLException {
        Statement derby = from.createStatement();
        // The INSERT has no column list, so each index must follow the column order of the H2
        // table built by the setup script. The Derby side is read by column name, so its own
        // column order does not matter. When either schema changes, the index and the name in each
        // prepare call must change together. The statement is reused for every row and all
        // parameters are set again on each row; a parameter left unset would carry the previous
        // row's value.
        PreparedStatement h2 = to.prepareStatement(
                "INSERT INTO config_template VALUES(?, ?, ?, ?)");
        ResultSet result = derby.executeQuery("SELECT * FROM config_template");
        while (result.next()) {
            prepareLong(result, h2, 1, "id");
            prepareVarchar(result, h2, 2, "uuid");
            prepareVarchar(result, h2, 3, "title");
            prepareClob(result, h2, 4, "config");
            h2.execute();
        }
        h2.close();
        result.close();
        derby.close();
    }

    /**
     * Copies all entries within the "data_object_category" table.
     *
     * @param from The source connection
     * @param to The destination connection
     * @throws SQLException if an error occurs.
     */
    private void copyDataObjectCategory(Connection from, Connection to) throws SQLException {
        Statement derby = from.createStatement();
        PreparedStatement h2 = to.prepareStatement(
                "INSERT INTO data_object_category VALUES(?, ?, ?, ?, ?)");
        ResultSet result = derby.executeQuery("SELECT * FROM data_object_category");
        while (result.next()) {
            prepareLong(result, h2, 1, "id");
            prepareVarchar(result, h2, 2, "uuid");
            prepareVarchar(result, h2, 3, "object_type");
            prepareInt(result, h2, 4, "list_pos");
            prepareLong(result, h2, 5, "fk_repository");
            h2.execute();
        }
        h2.close();
        result.close();
        derby.close();
    }

    /**
     * Copies all entries within the "data_object_status" table.
     *
     * @param from The source connection
     * @param to The destination connection
     * @throws SQLException if an error occurs.
     */
    private void copyDataObjectStatus(Connection from, Connection to) throws SQLException {
        Statement derby = from.createStatement();
        PreparedStatement h2 = to.prepareStatement(
                "INSERT INTO data_object_status VALUES(?, ?, ?, ?)");
        ResultSet result = derby.executeQuery("SELECT * FROM data_object_status");
        while (result.next()) {
            prepareLong(result, h2, 1, "id");
            prepareVarchar(result, h2, 2, "uuid");
            prepareInt(result, h2, 3, "list_pos");
            prepareLong(result, h2, 4, "fk_repository");
            h2.execute();
        }
        h2.close();
        result.close();
        derby.close();
    }

    /**
     * Copies all entries within the "description_type" table.
     *
     * @param from The source connection
     * @param to The destination connection
     * @throws SQLException if an error occurs.
     */
    private void copyDescriptionType(Connection from, Connection to) throws SQLException {
        Statement derby = from.createStatement();
        PreparedStatement h2 = to.prepareStatement(
                "INSERT INTO description_type VALUES(?, ?, ?, ?)");
        ResultSet result = derby.executeQuery("SELECT * FROM description_type");
        while (result.next()) {
            prepareLong(result, h2, 1, "id");
            prepareVarchar(result, h2, 2, "uuid");
            prepareLong(result, h2, 3, "fk_repository");
            prepareClob(result, h2, 4, "data_type_descr_xml");
            h2.execute();
        }
        h2.close();
        result.close();
        derby.close();
    }

    /**
     * Copies all entries within the "description_type_entry" table.
     *
     * @param from The source connection
     * @param to The destination connection
     * @throws SQLException if an error occurs.
     */
    private void copyDescriptionTypeEntry(Connection from, Connection to) throws SQLException {
        Statement derby = from.createStatement();
        PreparedStatement h2 = to.prepareStatement(
                "INSERT INTO description_type_entry VALUES(?, ?, ?, ?)");
        ResultSet result = derby.executeQuery("SELECT * FROM description_type_entry");
        while (result.next()) {
            prepareLong(result, h2, 1, "id");
            prepareVarchar(result, h2, 2, "object_type");
            prepareInt(result, h2, 3, "list_pos");
            prepareLong(result, h2, 4, "fk_type");
            h2.execute();
        }
        h2.close();
        result.close();
        derby.close();
    }

    /**
     * Copies all entries within the "doc_type" table.
     *
     * @param from The source connection
     * @param to The destination connection
     * @throws SQLException if an error occurs.
     */
    private void copyDocType(Connection from, Connection to) throws SQLException {
        Statement derby = from.createStatement();
        PreparedStatement h2 = to.prepareStatement("INSERT INTO doc_type VALUES(?, ?, ?)");
        ResultSet result = derby.executeQuery("SELECT * FROM doc_type");
        while (result.next()) {
            prepareLong(result, h2, 1, "id");
            prepareVarchar(result, h2, 2, "uuid");
            prepareLong(result, h2, 3, "fk_repository");
            h2.execute();
        }
        h2.close();
        result.close();
        derby.close();
    }

    /**
     * Copies all entries within the "external_doc" table.
     *
     * @param from The source connection
     * @param to The destination connection
     * @throws SQLException if an error occurs.
     */
    private void copyExternalDoc(Connection from, Connection to) throws SQLException {
        Statement derby = from.createStatement();
        PreparedStatement h2 = to.prepareStatement(
                "INSERT INTO external_doc VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        // Fourteen placeholders, one per prepare call. fk_owner, fk_created_by and
        // fk_last_modified_by are text ids and use prepareVarchar, while fk_group and
        // fk_responsible are numeric.
        ResultSet result = derby.executeQuery("SELECT * FROM external_doc");
        while (result.next()) {
            prepareLong(result, h2, 1, "id");
            prepareVarchar(result, h2, 2, "uuid");
            prepareBoolean(result, h2, 3, "copy_on_publish");
            prepareBoolean(result, h2, 4, "is_application");
            prepareLong(result, h2, 5, "fk_repository");
            prepareVarchar(result, h2, 6, "fk_owner");
            prepareLong(result, h2, 7, "fk_group");
            prepareInt(result, h2, 8, "permissions");
            prepareTimestamp(result, h2, 9, "created");
            prepareVarchar(result, h2, 10, "fk_created_by");
            prepareTimestamp(result, h2, 11, "last_modified");
            prepareVarchar(result, h2, 12, "fk_last_modified_by");
            prepareLong(result, h2, 13, "fk_responsible");
            prepareVarchar(result, h2, 14, "document_data_type");
            h2.execute();
        }
        h2.close();
        result.close();
        derby.close();
    }

    /**
     * Copies all entries within the "external_doc_doc_type" table.
     *
     * @param from The source connection
     * @param to The destination connection
     * @throws SQLException if an error occurs.
     */
    private void copyExternalDocDocType(Connection from, Connection to) throws SQLException {
        Statement derby = from.createStatement();
        PreparedStatement h2 = to.prepareStatement("INSERT INTO external_doc_doc_type VALUES(?, ?)");
        ResultSet result = derby.executeQuery("SELECT * FROM external_doc_doc_type");
        while (result.next()) {
            prepareLong(result, h2, 1, "doc_id");
            prepareLong(result, h2, 2, "type_id");
            h2.execute();
        }
        h2.close();
        result.close();
        derby.close();
    }

    /**
     * Copies all entries within the "external_doc_property" table.
     *
     * @param from The source connection
     * @param to The destination connection
     * @throws SQLException if an error occurs.
     */
    private void copyExternalDocProperty(Connection from, Connection to) throws SQLException {
        Statement derby = from.createStatement();
        PreparedStatement h2 = to.prepareStatement(
                "INSERT INTO external_doc_property VALUES(?, ?, ?, ?)");
        ResultSet result = derby.executeQuery("SELECT * FROM external_doc_property");
        while (result.next()) {
            prepareLong(result, h2, 1, "fk_doc");
            prepareVarchar(result, h2, 2, "plugin_uuid");
            prepareVarchar(result, h2, 3, "property_name");
            prepareVarchar(result, h2, 4, "property_value");
            h2.execute();
        }
        h2.close();
        result.close();
        derby.close();
    }

    /**
     * Copies all entries within the "id_gen" table.
     *
     * @param from The source connection
     * @param to The destination connection
     * @throws SQLException if an error occurs.
     */
    private void copyIdGen(Connection from, Connection to) throws SQLException {
        Statement derby = from.createStatement();
        PreparedStatement h2 = to.prepareStatement("INSERT INTO id_gen VALUES(?, ?)");
        ResultSet result = derby.executeQuery("SELECT * FROM id_gen");
        while (result.next()) {
            prepareVarchar(result, h2, 1, "table_id");
            prepareLong(result, h2, 2, "id");
            h2.execute();
        }
        h2.close();
        result.close();
        derby.close();
    }

    /**
     * Copies all entries within the "keyed_value" table.
     *
     * @param from The source connection
     * @param to The destination connection
     * @throws SQLException if an error occurs.
     */
    private void copyKeyedValue(Connection from, Connection to) throws SQLException {
        Statement derby = from.createStatement();
        PreparedStatement h2 = to.prepareStatement("INSERT INTO keyed_value VALUES(?, ?, ?, ?, ?)");
        ResultSet result = derby.executeQuery("SELECT * FROM keyed_value");
        while (result.next()) {
            prepareVarchar(result, h2, 1, "id");
            prepareVarchar(result, h2, 2, "string");
            prepareBoolean(result, h2, 3, "bool");
            prepareLong(result, h2, 4, "long_value");
            prepareVarchar(result, h2, 5, "uuid");
            h2.execute();
        }
        h2.close();
        result.close();
        derby.close();
    }

    /**
     * Copies all entries within the "list" table.
     *
     * @param from The source connection
     * @param to The destination connection
     * @throws SQLException if an error occurs.
     */
    private void copyList(Connection from, Connection to) throws SQLException {
        Statement derby = from.createStatement();
        PreparedStatement h2 = to.prepareStatement("INSERT INTO list VALUES(?, ?, ?, ?, ?, ?, ?)");
        ResultSet result = derby.executeQuery("SELECT * FROM list");
        while (result.next()) {
            prepareLong(result, h2, 1, "id");
            prepareVarchar(result, h2, 2, "uuid");
            prepareVarchar(result, h2, 3, "action_object");
            prepareClob(result, h2, 4, "script");
            prepareBoolean(result, h2, 5, "ui_generated");
            prepareClob(result, h2, 6, "columns");
            prepareLong(result, h2, 7, "fk_repository");
            h2.execute();
        }
        h2.close();
        result.close();
        derby.close();
    }

    /**
     * Copies all entries within the "model" table.
     *
     * @param from The source connection
     * @param to The destination connection
     * @throws SQLException if an error occurs.
     */
    private void copyModel(Connection from, Connection to) throws SQLException {
        Statement derby = from.createStatement();
        PreparedStatement h2 = to.prepareStatement(
                "INSERT INTO model VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        // Twenty placeholders. The key column here is named model_id, not id, and it still goes
        // first.
        ResultSet result = derby.executeQuery("SELECT * FROM model");
        while (result.next()) {
            prepareLong(result, h2, 1, "model_id");
            prepareVarchar(result, h2, 2, "model_type");
            prepareVarchar(result, h2, 3, "uuid");
            prepareVarchar(result, h2, 4, "ikon");
            prepareVarchar(result, h2, 5, "discriminator");
            prepareTimestamp(result, h2, 6, "last_modified");
            prepareLong(result, h2, 7, "fk_object_status");
            prepareLong(result, h2, 8, "fk_category");
            prepareTimestamp(result, h2, 9, "created");
            prepareLong(result, h2, 10, "fk_repository");
            prepareVarchar(result, h2, 11, "fk_owner");
            prepareLong(result, h2, 12, "fk_group");
            prepareInt(result, h2, 13, "permissions");
            prepareVarchar(result, h2, 14, "fk_last_modified_by");
            prepareVarchar(result, h2, 15, "fk_created_by");
            prepareTimestamp(result, h2, 16, "locked_date");
            prepareInt(result, h2, 17, "rev");
            prepareInt(result, h2, 18, "rev_from");
            prepareBoolean(result, h2, 19, "rev_locked");
            prepareVarchar(result, h2, 20, "alt_id");
            h2.execute();
        }
        h2.close();
        result.close();
        derby.close();
    }

    /**
     * Copies all entries within the "model_property" table.
     *
     * @param from The source connection
     * @param to The destination connection
     * @throws SQLException if an error occurs.
     */
    private void copyModelProperty(Connection from, Connection to) throws SQLException {
        Statement derby = from.createStatement();
        PreparedStatement h2 = to.prepareStatement("INSERT INTO model_property VALUES(?, ?, ?, ?)");
        ResultSet result = derby.executeQuery("SELECT * FROM model_property");
        while (result.next()) {
            prepareLong(result, h2, 1, "fk_model");
            prepareVarchar(result, h2, 2, "plugin_uuid");
            prepareVarchar(result, h2, 3, "property_name");
            prepareVarchar(result, h2, 4, "property_value");
            h2.execute();
        }
        h2.close();
        result.close();
        derby.close();
    }

    /**
     * Copies all entries within the "publish_profile" table.
     *
     * @param from The source connection
     * @param to The destination connection
     * @throws SQLException if an error occurs.
     */
    private void copyPublishProfile(Connection from, Connection to) throws SQLException {
        Statement derby = from.createStatement();
        PreparedStatement h2 = to.prepareStatement(
                "INSERT INTO publish_profile VALUES(?, ?, ?, ?, ?, ?)");
        ResultSet result = derby.executeQuery("SELECT * FROM publish_profile");
        while (result.next()) {
            prepareLong(result, h2, 1, "id");
            prepareVarchar(result, h2, 2, "profile_type");
            prepareVarchar(result, h2, 3, "profile_name");
            prepareVarchar(result, h2, 4, "profile_description");
            prepareBlob(result, h2, 5, "profile_data");
            prepareLong(result, h2, 6, "fk_repository");
            h2.execute();
        }
        h2.close();
        result.close();
        derby.close();
    }

    /**
     * Does nothing; QlikView symbol properties are not copied.
     *
     * @param from The source connection
     * @param to The destination connection
     * @throws SQLException if an error occurs.
     */
    private void copyQlikViewSymbolProperty(Connection from, Connection to) throws SQLException {
        return;
    }

    /**
     * Does nothing; QlikView model properties are not copied.
     *
     * @param from The source connection
     * @param to The destination connection
     * @throws SQLException if an error occurs.
     */
    private void copyQlikViewModelProperty(Connection from, Connection to) throws SQLException {
        return;
    }

    /**
     * Copies all entries within the "roles" table.
     *
     * @param from The source connection
     * @param to The destination connection
     * @throws SQLException if an error occurs.
     */
    private void copyRoles(Connection from, Connection to) throws SQLException {
        Statement derby = from.createStatement();
        PreparedStatement h2 = to.prepareStatement("INSERT INTO roles VALUES(?, ?, ?, ?, ?)");
        ResultSet result = derby.executeQuery("SELECT * FROM roles");
        while (result.next()) {
            prepareLong(result, h2, 1, "id");
            prepareVarchar(result, h2, 2, "role_name");
            prepareVarchar(result, h2, 3, "uuid");
            prepareLong(result, h2, 4, "fk_repository");
            prepareLong(result, h2, 5, "privilege");
            h2.execute();
        }
        h2.close();
        result.close();
        derby.close();
    }

    /**
     * Copies all entries within the "user_roles" table.
     *
     * @param from The source connection
     * @param to The destination connection
     * @throws SQLException if an error occurs.
     */
    private void copyUserRoles(Connection from, Connection to) throws SQLException {
        Statement derby = from.createStatement();
        // fk_user is a text user id and fk_roles a numeric role id; users and roles have both been
        // copied before this step.
        PreparedStatement h2 = to.prepareStatement("INSERT INTO user_roles VALUES(?, ?)");
        ResultSet result = derby.executeQuery("SELECT * FROM user_roles");
        while (result.next()) {
            prepareVarchar(result, h2, 1, "fk_user");
            prepareLong(result, h2, 2, "fk_roles");
            h2.execute();
        }
        h2.close();
        result.close();
        derby.close();
    }

    /**
     * Copies all entries within the "realm_groups" table.
     *
     * @param from The source connection
     * @param to The destination connection
     * @throws SQLException if an error occurs.
     */
    private void copyRealmGroups(Connection from, Connection to) throws SQLException {
        Statement derby = from.createStatement();
        PreparedStatement h2 = to.prepareStatement("INSERT INTO realm_groups VALUES(?, ?)");
        ResultSet result = derby.executeQuery("SELECT * FROM realm_groups");
        while (result.next()) {
            prepareVarchar(result, h2, 1, "user_id");
            prepareVarchar(result, h2, 2, "group_id");
            h2.execute();
        }
        h2.close();
        result.close();
        derby.close();
    }

    /**
     * Copies all entries within the "repository_users" table.
     *
     * @param from The source connection
     * @param to The destination connection
     * @throws SQLException if an error occurs.
     */
    private void copyRepositoryUsers(Connection from, Connection to) throws SQLException {
        Statement derby = from.createStatement();
        PreparedStatement h2 = to.prepareStatement("INSERT INTO repository_users VALUES(?, ?, ?, ?, ?)");
        ResultSet result = derby.executeQuery("SELECT * FROM repository_users");
        while (result.next()) {
            prepareLong(result, h2, 1, "fk_repository");
            prepareVarchar(result, h2, 2, "fk_user");
            prepareLong(result, h2, 3, "privilege");
            prepareInt(result, h2, 4, "permissions");
            prepareLong(result, h2, 5, "fk_group");
            h2.execute();
        }
        h2.close();
        result.close();
        derby.close();
    }

    /**
     * Copies all entries within the "snapshot" table.
     *
     * @param from The source connection
     * @param to The destination connection
     * @throws SQLException if an error occurs.
     */
    private void copySnapshot(Connection from, Connection to) throws SQLException {
        Statement derby = from.createStatement();
        PreparedStatement h2 = to.prepareStatement("INSERT INTO snapshot VALUES(?, ?, ?, ?, ?, ?, ?)");
        // Rows are inserted in ascending id order, so a snapshot whose fk_parent holds a smaller
        // id finds its parent row already present. The other tables are read in whatever order
        // Derby returns.
        ResultSet result = derby.executeQuery("SELECT * FROM snapshot ORDER BY id"); //Order by ID
        while (result.next()) {
            prepareLong(result, h2, 1, "id");
            prepareVarchar(result, h2, 2, "title");
            prepareTimestamp(result, h2, 3, "creation_date");
            prepareBoolean(result, h2, 4, "locked");
            prepareLong(result, h2, 5, "fk_parent");
            prepareLong(result, h2, 6, "fk_repository");
            prepareClob(result, h2, 7, "config");
            h2.execute();
        }
        h2.close();
        result.close();
        derby.close();
    }

    /**
     * Copies all entries within the "snapshot_model" table.
     *
     * @param from The source connection
     * @param to The destination connection
     * @throws SQLException if an error occurs.
     */
    private void copySnapshotModel(Connection from, Connection to) throws SQLException {
        Statement derby = from.createStatement();
        PreparedStatement h2 = to.prepareStatement("INSERT INTO snapshot_model VALUES(?, ?, ?)");
        ResultSet result = derby.executeQuery("SELECT * FROM snapshot_model");
        while (result.next()) {
            prepareLong(result, h2, 1, "fk_snapshot");
            prepareLong(result, h2, 2, "fk_model");
            prepareVarchar(result, h2, 3, "model_uuid");
            h2.execute();
        }
        h2.close();
        result.close();
        derby.close();
    }

    /**
     * Copies all entries within the "stored_query" table.
     *
     * @param from The source connection
     * @param to The destination connection
     * @throws SQLException if an error occurs.
     */
    private void copyStoredQuery(Connection from, Connection to) throws SQLException {
        Statement derby = from.createStatement();
        PreparedStatement h2 = to.prepareStatement("INSERT INTO stored_query VALUES(?, ?, ?, ?)");
        ResultSet result = derby.executeQuery("SELECT * FROM stored_query");
        while (result.next()) {
            prepareLong(result, h2, 1, "id");
            prepareVarchar(result, h2, 2, "name");
            // query_string uses LONGVARCHAR only as the type for NULL; non-null text goes through
            // setString like any VARCHAR.
            prepareLongVarchar(result, h2, 3, "query_string");
            prepareVarchar(result, h2, 4, "uuid");
            h2.execute();
        }
        h2.close();
        result.close();
        derby.close();
    }

    /**
     * Copies all entries within the "swimlane_settings" table.
     *
     * @param from The source connection
     * @param to The destination connection
     * @throws SQLException if an error occurs.
     */
    private void copySwimlaneSettings(Connection from, Connection to) throws SQLException {
        Statement derby = from.createStatement();
        PreparedStatement h2 = to.prepareStatement("INSERT INTO swimlane_settings VALUES(?, ?, ?)");
        ResultSet result = derby.executeQuery("SELECT * FROM swimlane_settings");
        while (result.next()) {
            prepareLong(result, h2, 1, "id");
            prepareLong(result, h2, 2, "fk_model");
            prepareVarchar(result, h2, 3, "object_type");
            h2.execute();
        }
        h2.close();
        result.close();
        derby.close();
    }

    /**
     * Copies all entries within the "swimlane_relation" table.
     *
     * @param from The source connection
     * @param to The destination connection
     * @throws SQLException if an error occurs.
     */
    private void copySwimlaneRelation(Connection from, Connection to) throws SQLException {
        Statement derby = from.createStatement();
        PreparedStatement h2 = to.prepareStatement("INSERT INTO swimlane_relation VALUES(?, ?, ?, ?)");
        ResultSet result = derby.executeQuery("SELECT * FROM swimlane_relation");
        while (result.next()) {
            prepareLong(result, h2, 1, "id");
            prepareVarchar(result, h2, 2, "object_type");
            prepareVarchar(result, h2, 3, "edge_type");
            prepareLong(result, h2, 4, "fk_settings");
            h2.execute();
        }
        h2.close();
        result.close();
        derby.close();
    }

    /**
     * Copies all entries within the "symbol" table.
     *
     * @param from The source connection
     * @param to The destination connection
     * @throws SQLException if an error occurs.
     */
    private void copySymbol(Connection from, Connection to) throws SQLException {
        Statement derby = from.createStatement();
        PreparedStatement h2 = to.prepareStatement(
                "INSERT INTO symbol VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        ResultSet result = derby.executeQuery("SELECT * FROM symbol");
        while (result.next()) {
            prepareLong(result, h2, 1, "id");
            prepareVarchar(result, h2, 2, "uuid");
            prepareVarchar(result, h2, 3, "ikon");
            prepareVarchar(result, h2, 4, "alt_symbol");
            prepareInt(result, h2, 5, "bg_color");
            prepareInt(result, h2, 6, "border_color");
            prepareLong(result, h2, 7, "fk_object_status");
            prepareLong(result, h2, 8, "fk_category");
            prepareLong(result, h2, 9, "fk_repository");
            prepareVarchar(result, h2, 10, "discriminator");
            prepareVarchar(result, h2, 11, "fk_owner");
            prepareLong(result, h2, 12, "fk_group");
            prepareInt(result, h2, 13, "permissions");
            prepareTimestamp(result, h2, 14, "created");
            prepareTimestamp(result, h2, 15, "last_modified");
            prepareVarchar(result, h2, 16, "fk_last_modified_by");
            prepareTimestamp(result, h2, 17, "locked_date");
            prepareVarchar(result, h2, 18, "locked_by");
            prepareVarchar(result, h2, 19, "fk_created_by");
            prepareInt(result, h2, 20, "rev");
            prepareInt(result, h2, 21, "rev_from");
            prepareBoolean(result, h2, 22, "rev_locked");
            prepareVarchar(result, h2, 23, "alt_id");
            h2.execute();
        }
        h2.close();
        result.close();
        derby.close();
    }

    /**
     * Copies all entries within the "symbol_property" table.
     *
     * @param from The source connection
     * @param to The destination connection
     * @throws SQLException if an error occurs.
     */
    private void copySymbolProperty(Connection from, Connection to) throws SQLException {
        Statement derby = from.createStatement();
        PreparedStatement h2 = to.prepareStatement("INSERT INTO symbol_property VALUES(?, ?, ?, ?)");
        ResultSet result = derby.executeQuery("SELECT * FROM symbol_property");
        while (result.next()) {
            prepareLong(result, h2, 1, "fk_symbol");
            prepareVarchar(result, h2, 2, "plugin_uuid");
            prepareVarchar(result, h2, 3, "property_name");
            prepareVarchar(result, h2, 4, "property_value");
            h2.execute();
        }
        h2.close();
        result.close();
        derby.close();
    }

    /**
     * Copies all entries within the "thumbnail" table.
     *
     * @param from The source connection
     * @param to The destination connection
     * @throws SQLException if an error occurs.
     */
    private void copyThumbnail(Connection from, Connection to) throws SQLException {
        Statement derby = from.createStatement();
        // Keyed by model_id. Each row's image_data goes through prepareBlob, one whole byte array
        // per row.
        PreparedStatement h2 = to.prepareStatement("INSERT INTO thumbnail VALUES(?, ?)");
        ResultSet result = derby.executeQuery("SELECT * FROM thumbnail");
        while (result.next()) {
            prepareLong(result, h2, 1, "model_id");
            prepareBlob(result, h2, 2, "image_data");
            h2.execute();
        }
        h2.close();
        result.close();
        derby.close();
    }

    /**
     * Copies all entries within the "users_group_user" table.
     *
     * @param from The source connection
     * @param to The destination connection
     * @throws SQLException if an error occurs.
     */
    private void copyUsersGroupUser(Connection from, Connection to) throws SQLException {
        Statement derby = from.createStatement();
        PreparedStatement h2 = to.prepareStatement("INSERT INTO users_group_user VALUES(?, ?)");
        ResultSet result = derby.executeQuery("SELECT * FROM users_group_user");
        while (result.next()) {
            prepareVarchar(result, h2, 1, "fk_user");
            prepareLong(result, h2, 2, "fk_group");
            h2.execute();
        }
        h2.close();
        result.close();
        derby.close();
    }

    /**
     * Copies all entries within the "user_image" table.
     *
     * @param from The source connection
     * @param to The destination connection
     * @throws SQLException if an error occurs.
     */
    private void copyUserImage(Connection from, Connection to) throws SQLException {
        Statement derby = from.createStatement();
        PreparedStatement h2 = to.prepareStatement(
                "INSERT INTO user_image VALUES(?, ?, ?, ?, ?)");
        ResultSet result = derby.executeQuery("SELECT * FROM user_image");
        while (result.next()) {
            prepareLong(result, h2, 1, "id");
            prepareVarchar(result, h2, 2, "uuid");
            prepareVarchar(result, h2, 3, "image_name");
            prepareBlob(result, h2, 4, "image_data");
            prepareLong(result, h2, 5, "fk_repository");
            h2.execute();
        }
        h2.close();
        result.close();
        derby.close();
    }

    /**
     * Copies all entries within the "user_language" table.
     *
     * @param from The source connection
     * @param to The destination connection
     * @throws SQLException if an error occurs.
     */
    private void copyUserLanguage(Connection from, Connection to) throws SQLException {
        Statement derby = from.createStatement();
        PreparedStatement h2 = to.prepareStatement(
                "INSERT INTO user_language VALUES(?, ?, ?, ?, ?, ?, ?)");
        ResultSet result = derby.executeQuery("SELECT * FROM user_language");
        while (result.next()) {
            prepareLong(result, h2, 1, "id");
            prepareVarchar(result, h2, 2, "uuid");
            prepareVarchar(result, h2, 3, "language_name");
            prepareVarchar(result, h2, 4, "ikon");
            prepareBoolean(result, h2, 5, "is_default");
            prepareLong(result, h2, 6, "fk_repository");
            prepareVarchar(result, h2, 7, "hyphen_dict");
            h2.execute();
        }
        h2.close();
        result.close();
        derby.close();
    }

    /**
     * Copies all entries within the "vertex" table.
     *
     * @param from The source connection
     * @param to The destination connection
     * @throws SQLException if an error occurs.
     */
    private void copyVertex(Connection from, Connection to) throws SQLException {
        Statement derby = from.createStatement();
        PreparedStatement h2 = to.prepareStatement(
                "INSERT INTO vertex VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        ResultSet result = derby.executeQuery("SELECT * FROM vertex");
        while (result.next()) {
            prepareLong(result, h2, 1, "id");
            prepareInt(result, h2, 2, "bounds_x");
            prepareInt(result, h2, 3, "bounds_y");
            prepareInt(result, h2, 4, "bounds_width");
            prepareInt(result, h2, 5, "bounds_height");
            prepareBoolean(result, h2, 6, "do_owner");
            prepareLong(result, h2, 7, "fk_model");
            prepareInt(result, h2, 8, "z_order");
            prepareVarchar(result, h2, 9, "uuid");
            prepareVarchar(result, h2, 10, "txt_font");
            prepareInt(result, h2, 11, "txt_size");
            prepareInt(result, h2, 12, "txt_style");
            prepareInt(result, h2, 13, "txt_color");
            prepareBoolean(result, h2, 14, "is_breakdown_symbol");
            prepareVarchar(result, h2, 15, "image_name");
            prepareBoolean(result, h2, 16, "show_label");
            prepareBoolean(result, h2, 17, "lock_label");
            prepareInt(result, h2, 18, "transform_rgb");
            // getFloat reads these values as float, so they reach H2 with float precision.
            prepareFloat(result, h2, 19, "transform_hue");
            prepareFloat(result, h2, 20, "transform_sat");
            prepareFloat(result, h2, 21, "transform_br");
            prepareBoolean(result, h2, 22, "center_label");
            prepareBoolean(result, h2, 23, "manual_label_color");
            prepareBoolean(result, h2, 24, "lock_proportions");
            prepareFloat(result, h2, 25, "size_ratio");
            prepareLong(result, h2, 26, "fk_symbol");
            prepareBoolean(result, h2, 27, "elidable");
            prepareBoolean(result, h2, 28, "locked");
            prepareBoolean(result, h2, 29, "fold_surrounding");
            prepareBoolean(result, h2, 30, "foldable");
            prepareLong(result, h2, 31, "fk_layer");
            h2.execute();
        }
        h2.close();
        result.close();
        derby.close();
    }

    /**
     * Copies all entries within the "layer_type" table.
     *
     * @param from The source connection
     * @param to The destination connection
     * @throws SQLException if an error occurs.
     */
    private void copyLayerType(Connection from, Connection to) throws SQLException {
        Statement derby = from.createStatement();
        PreparedStatement h2 = to.prepareStatement("INSERT INTO layer_type VALUES(?, ?, ?, ?, ?, ?, ?)");
        ResultSet result = derby.executeQuery("SELECT * FROM layer_type");
        while (result.next()) {
            prepareLong(result, h2, 1, "id");
            prepareVarchar(result, h2, 2, "uuid");
            prepareInt(result, h2, 3, "zorder");
            prepareVarchar(result, h2, 4, "model_type");
            prepareClob(result, h2, 5, "object_types");
            prepareLong(result, h2, 6, "fk_repository");
            prepareVarchar(result, h2, 7, "ikon");
            h2.execute();
        }
        h2.close();
        result.close();
        derby.close();
    }

    /**
     * Copies all entries within the "layer" table.
     *
     * @param from The source connection
     * @param to The destination connection
     * @throws SQLException if an error occurs.
     */
    private void copyLayer(Connection from, Connection to) throws SQLException {
        Statement derby = from.createStatement();
        PreparedStatement h2 = to.prepareStatement("INSERT INTO layer VALUES(?, ?, ?, ?)");
        ResultSet result = derby.executeQuery("SELECT * FROM layer");
        while (result.next()) {
            prepareLong(result, h2, 1, "id");
            prepareVarchar(result, h2, 2, "uuid");
            prepareLong(result, h2, 3, "fk_model");
            prepareLong(result, h2, 4, "fk_layer_type");
            h2.execute();
        }
        h2.close();
        result.close();
        derby.close();
    }

    /**
     * Copies all entries within the "language_layer" table.
     *
     * @param from The source connection
     * @param to The destination connection
     * @throws SQLException if an error occurs.
     */
    private void copyLanguageLayer(Connection from, Connection to) throws SQLException {
        Statement derby = from.createStatement();
        PreparedStatement h2 = to.prepareStatement("INSERT INTO language_layer VALUES(?, ?, ?, ?)");
        ResultSet result = derby.executeQuery("SELECT * FROM language_layer");
        while (result.next()) {
            prepareLong(result, h2, 1, "id");
            prepareVarchar(result, h2, 2, "title");
            prepareLong(result, h2, 3, "fk_layer_type");
            prepareLong(result, h2, 4, "fk_language");
            h2.execute();
        }
        h2.close();
        result.close();
        derby.close();
    }

    /**
     * Copies all entries within the "description" table.
     *
     * @param from The source connection
     * @param to The destination connection
     * @throws SQLException if an error occurs.
     */
    private void copyDescription(Connection from, Connection to) throws SQLException {
        Statement derby = from.createStatement();
        PreparedStatement h2 = to.prepareStatement("INSERT INTO description VALUES(?, ?, ?, ?, ?, ?)");
        ResultSet result = derby.executeQuery("SELECT * FROM description");
        while (result.next()) {
            prepareLong(result, h2, 1, "id");
            prepareVarchar(result, h2, 2, "uuid");
            prepareLong(result, h2, 3, "fk_type");
            prepareLong(result, h2, 4, "fk_symbol");
            prepareLong(result, h2, 5, "fk_model");
            prepareLong(result, h2, 6, "fk_repository");
            h2.execute();
        }
        h2.close();
        result.close();
        derby.close();
    }

    /**
     * Copies all entries within the "edge" table.
     *
     * @param from The source connection
     * @param to The destination connection
     * @throws SQLException if an error occurs.
     */
    private void copyEdge(Connection from, Connection to) throws SQLException {
        Statement derby = from.createStatement();
        PreparedStatement h2 = to.prepareStatement(
                "INSERT INTO edge VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        ResultSet result = derby.executeQuery("SELECT * FROM edge");
        while (result.next()) {
            prepareLong(result, h2, 1, "id");
            prepareLong(result, h2, 2, "from_vertex");
            prepareLong(result, h2, 3, "to_vertex");
            prepareVarchar(result, h2, 4, "edge_type");
            prepareLong(result, h2, 5, "fk_model");
            prepareVarchar(result, h2, 6, "uuid");
            prepareVarchar(result, h2, 7, "txt_font");
            prepareInt(result, h2, 8, "txt_size");
            prepareInt(result, h2, 9, "txt_style");
            prepareInt(result, h2, 10, "txt_color");
            prepareInt(result, h2, 11, "z_order");
            prepareBoolean(result, h2, 12, "manual_label_color");
            prepareBoolean(result, h2, 13, "center_center");
            prepareLong(result, h2, 14, "fk_layer");
            h2.execute();
        }
        h2.close();
        result.close();
        derby.close();
    }

    /**
     * Copies all entries within the "edge_user_data" table.
     *
     * @param from The source connection
     * @param to The destination connection
     * @throws SQLException if an error occurs.
     */
    private void copyEdgeUserData(Connection from, Connection to) throws SQLException {
        Statement derby = from.createStatement();
        PreparedStatement h2 = to.prepareStatement("INSERT INTO edge_user_data VALUES(?, ?, ?, ?)");
        ResultSet result = derby.executeQuery("SELECT * FROM edge_user_data");
        while (result.next()) {
            prepareLong(result, h2, 1, "id");
            prepareVarchar(result, h2, 2, "uuid");
            prepareClob(result, h2, 3, "user_data");
            prepareLong(result, h2, 4, "fk_edge");
            h2.execute();
        }
        h2.close();
        result.close();
        derby.close();
    }

    /**
     * Copies all entries within the "edge_control_point" table.
     *
     * @param from The source connection
     * @param to The destination connection
     * @throws SQLException if an error occurs.
     */
    private void copyEdgeControlPoint(Connection from, Connection to) throws SQLException {
        Statement derby = from.createStatement();
        PreparedStatement h2 = to.prepareStatement(
                "INSERT INTO edge_control_point VALUES(?, ?, ?, ?, ?, ?)");
        ResultSet result = derby.executeQuery("SELECT * FROM edge_control_point");
        while (result.next()) {
            prepareLong(result, h2, 1, "id");
            prepareInt(result, h2, 2, "point_x");
            prepareInt(result, h2, 3, "point_y");
            prepareLong(result, h2, 4, "edge");
            prepareInt(result, h2, 5, "list_position");
            prepareVarchar(result, h2, 6, "uuid");
            h2.execute();
        }
        h2.close();
        result.close();
        derby.close();
    }

    /**
     * Copies all entries within the "extension_document" table.
     *
     * @param from The source connection
     * @param to The destination connection
     * @throws SQLException if an error occurs.
     */
    private void copyExtensionDocument(Connection from, Connection to) throws SQLException {
        Statement derby = from.createStatement();
        PreparedStatement h2 = to.prepareStatement(
                "INSERT INTO extension_document VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        ResultSet result = derby.executeQuery("SELECT * FROM extension_document");
        while (result.next()) {
            prepareLong(result, h2, 1, "id");
            prepareBoolean(result, h2, 2, "is_leaf");
            prepareVarchar(result, h2, 3, "name_");
            prepareVarchar(result, h2, 4, "provider");
            prepareInt(result, h2, 5, "list_position");
            prepareLong(result, h2, 6, "fk_repository");
            prepareVarchar(result, h2, 7, "href");
            prepareVarchar(result, h2, 8, "uuid");
            prepareTimestamp(result, h2, 9, "created");
            prepareBoolean(result, h2, 10, "is_new");
            prepareBlob(result, h2, 11, "icon");
            prepareLong(result, h2, 12, "fk_model");
            prepareLong(result, h2, 13, "fk_symbol");
            h2.execute();
        }
        h2.close();
        result.close();
        derby.close();
    }

    /**
     * Copies all entries within the "language_description" table.
     *
     * @param from The source connection
     * @param to The destination connection
     * @throws SQLException if an error occurs.
     */
    private void copyLanguageDescription(Connection from, Connection to) throws SQLException {
        Statement derby = from.createStatement();
        PreparedStatement h2 = to.prepareStatement(
                "INSERT INTO language_description VALUES(?, ?, ?, ?, ?)");
        ResultSet result = derby.executeQuery("SELECT * FROM language_description");
        while (result.next()) {
            prepareLong(result, h2, 1, "id");
            prepareClob(result, h2, 2, "description_text");
            prepareLong(result, h2, 3, "fk_description");
            prepareLong(result, h2, 4, "fk_language");
            prepareVarchar(result, h2, 5, "uuid");
            h2.execute();
        }
        h2.close();
        result.close();
        derby.close();
    }

    /**
     * Copies all entries within the "language_description_type" table.
     *
     * @param from The source connection
     * @param to The destination connection
     * @throws SQLException if an error occurs.
     */
    private void copyLanguageDescriptionType(Connection from, Connection to) throws SQLException {
        Statement derby = from.createStatement();
        PreparedStatement h2 = to.prepareStatement(
                "INSERT INTO language_description_type VALUES(?, ?, ?, ?, ?, ?)");
        ResultSet result = derby.executeQuery("SELECT * FROM language_description_type");
        while (result.next()) {
            prepareLong(result, h2, 1, "id");
            prepareVarchar(result, h2, 2, "title");
            prepareVarchar(result, h2, 3, "summary");
            prepareLong(result, h2, 4, "fk_description_type");
            prepareLong(result, h2, 5, "fk_language");
            prepareVarchar(result, h2, 6, "uuid");
            h2.execute();
        }
        h2.close();
        result.close();
        derby.close();
    }

    /**
     * Copies all entries within the "language_document_type" table.
     *
     * @param from The source connection
     * @param to The destination connection
     * @throws SQLException if an error occurs.
     */
    private void copyLanguageDocumentType(Connection from, Connection to) throws SQLException {
        Statement derby = from.createStatement();
        PreparedStatement h2 = to.prepareStatement(
                "INSERT INTO language_document_type VALUES(?, ?, ?, ?, ?)");
        ResultSet result = derby.executeQuery("SELECT * FROM language_document_type");
        while (result.next()) {
            prepareLong(result, h2, 1, "id");
            prepareVarchar(result, h2, 2, "title");
            prepareLong(result, h2, 3, "fk_document_type");
            prepareLong(result, h2, 4, "fk_language");
            prepareVarchar(result, h2, 5, "uuid");
            h2.execute();
        }
        h2.close();
        result.close();
        derby.close();
    }

    /**
     * Copies all entries within the "language_external_doc" table.
     *
     * @param from The source connection
     * @param to The destination connection
     * @throws SQLException if an error occurs.
     */
    private void copyLanguageExternalDoc(Connection from, Connection to) throws SQLException {
        Statement derby = from.createStatement();
        PreparedStatement h2 = to.prepareStatement(
                "INSERT INTO language_external_doc VALUES(?, ?, ?, ?, ?, ?)");
        ResultSet result = derby.executeQuery("SELECT * FROM language_external_doc");
        while (result.next()) {
            prepareLong(result, h2, 1, "id");
            prepareVarchar(result, h2, 2, "title");
            prepareLong(result, h2, 3, "fk_external_doc");
            prepareLong(result, h2, 4, "fk_language");
            prepareVarchar(result, h2, 5, "uuid");
            prepareClob(result, h2, 6, "xml_data");
            h2.execute();
        }
        h2.close();
        result.close();
        derby.close();
    }

    /**
     * Copies all entries within the "language_bounds" table.
     *
     * @param from The source connection
     * @param to The destination connection
     * @throws SQLException if an error occurs.
     */
    private void copyLanguageBounds(Connection from, Connection to) throws SQLException {
        Statement derby = from.createStatement();
        PreparedStatement h2 = to.prepareStatement(
                "INSERT INTO language_bounds VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        ResultSet result = derby.executeQuery("SELECT * FROM language_bounds");
        while (result.next()) {
            prepareLong(result, h2, 1, "id");
            prepareInt(result, h2, 2, "x");
            prepareInt(result, h2, 3, "y");
            prepareInt(result, h2, 4, "width");
            prepareInt(result, h2, 5, "height");
            prepareLong(result, h2, 6, "fk_language");
            prepareLong(result, h2, 7, "fk_vertex");
            prepareLong(result, h2, 8, "fk_edge");
            prepareVarchar(result, h2, 9, "uuid");
            prepareInt(result, h2, 10, "cpindex");
            h2.execute();
        }
        h2.close();
        result.close();
        derby.close();
    }

    /**
     * Copies all entries within the "language_model" table.
     *
     * @param from The source connection
     * @param to The destination connection
     * @throws SQLException if an error occurs.
     */
    private void copyLanguageModel(Connection from, Connection to) throws SQLException {
        Statement derby = from.createStatement();
        PreparedStatement h2 = to.prepareStatement("INSERT INTO language_model VALUES(?, ?, ?, ?, ?, ?)");
        ResultSet result = derby.executeQuery("SELECT * FROM language_model");
        while (result.next()) {
            prepareLong(result, h2, 1, "id");
            prepareVarchar(result, h2, 2, "title");
            prepareVarchar(result, h2, 3, "summary");
            prepareLong(result, h2, 4, "fk_model");
            prepareLong(result, h2, 5, "fk_language");
            prepareVarchar(result, h2, 6, "uuid");
            h2.execute();
        }
        h2.close();
        result.close();
        derby.close();
    }

    /**
     * Copies all entries within the "language_edge" table, skipping rows
     * whose (fk_edge, fk_language) combination was already copied.
     *
     * @param from The source connection
     * @param to The destination connection
     * @throws SQLException if an error occurs.
     */
    private void copyLanguageEdge(Connection from, Connection to) throws SQLException {
        Statement derby = from.createStatement();
        PreparedStatement h2 = to.prepareStatement("INSERT INTO language_edge VALUES(?, ?, ?, ?, ?)");
        ResultSet result = derby.executeQuery("SELECT * FROM language_edge");
        // Holds the (fk_edge, fk_language) keys already inserted during this call. The first row
        // the query returns for a key is kept and later ones are dropped without notice. The query
        // has no ORDER BY, so when several rows share a key, Derby's row order decides which one
        // survives. The check works only as far as Pair's equals and hashCode compare both longs.
        Set<Pair> existing = new HashSet<>();
        while (result.next()) {
            // getLong gives 0 for NULL, so a row with NULL fk_edge or fk_language gets the same
            // key as a row holding 0 there. Only the first of such rows is copied.
            long fk_edge = result.getLong("fk_edge");
            long fk_language = result.getLong("fk_language");
            Pair pair = new Pair(fk_edge, fk_language);
            if (!existing.contains(pair)) {
                existing.add(pair);
                prepareLong(result, h2, 1, "id");
                prepareVarchar(result, h2, 2, "title");
                prepareLong(result, h2, 3, "fk_edge");
                prepareLong(result, h2, 4, "fk_language");
                prepareVarchar(result, h2, 5, "uuid");
                h2.execute();
            }
        }
        h2.close();
        result.close();
        derby.close();
    }

    /**
     * Copies all entries within the "language_data_object_category" table.
     *
     * @param from The source connection
     * @param to The destination connection
     * @throws SQLException if an error occurs.
     */
    private void copyLanguageDataObjectCategory(Connection from, Connection to) throws SQLException {
        Statement derby = from.createStatement();
        PreparedStatement h2 = to.prepareStatement(
                "INSERT INTO language_data_object_category VALUES(?, ?, ?, ?, ?)");
        ResultSet result = derby.executeQuery("SELECT * FROM language_data_object_category");
        while (result.next()) {
            prepareLong(result, h2, 1, "id");
            prepareVarchar(result, h2, 2, "title");
            prepareLong(result, h2, 3, "fk_data_object_category");
            prepareLong(result, h2, 4, "fk_language");
            prepareVarchar(result, h2, 5, "uuid");
            h2.execute();
        }
        h2.close();
        result.close();
        derby.close();
    }

    /**
     * Copies all entries within the "language_data_object_status" table.
     *
     * @param from The source connection
     * @param to The destination connection
     * @throws SQLException if an error occurs.
     */
    private void copyLanguageDataObjectStatus(Connection from, Connection to) throws SQLException {
        Statement derby = from.createStatement();
        PreparedStatement h2 = to.prepareStatement(
                "INSERT INTO language_data_object_status VALUES(?, ?, ?, ?, ?)");
        ResultSet result = derby.executeQuery("SELECT * FROM language_data_object_status");
        while (result.next()) {
            prepareLong(result, h2, 1, "id");
            prepareVarchar(result, h2, 2, "title");
            prepareLong(result, h2, 3, "fk_data_object_status");
            prepareLong(result, h2, 4, "fk_language");
            prepareVarchar(result, h2, 5, "uuid");
            h2.execute();
        }
        h2.close();
        result.close();
        derby.close();
    }

    /**
     * Copies all entries within the "language_symbol" table.
     *
     * @param from The source connection
     * @param to The destination connection
     * @throws SQLException if an error occurs.
     */
    private void copyLanguageSymbol(Connection from, Connection to) throws SQLException {
        Statement derby = from.createStatement();
        PreparedStatement h2 = to.prepareStatement(
                "INSERT INTO language_symbol VALUES(?, ?, ?, ?, ?, ?, ?, ?)");
        ResultSet result = derby.executeQuery("SELECT * FROM language_symbol");
        while (result.next()) {
            prepareLong(result, h2, 1, "id");
            prepareVarchar(result, h2, 2, "title");
            prepareVarchar(result, h2, 3, "summary");
            prepareVarchar(result, h2, 4, "field1");
            prepareVarchar(result, h2, 5, "field2");
            prepareLong(result, h2, 6, "fk_symbol");
            prepareLong(result, h2, 7, "fk_language");
            prepareVarchar(result, h2, 8, "uuid");
            h2.execute();
        }
        h2.close();
        result.close();
        derby.close();
    }
    
    /**
     * Copies all entries within the language_list table.
     * 
     * @param from The source connection.
     * @param to The destination connection.
     * @throws SQLException if an error occurs.
     */
    private void copyLanguageList(Connection from, Connection to) throws SQLException {
        Statement derby = from.createStatement();
        PreparedStatement h2 = to.prepareStatement(
                "INSERT INTO language_list VALUES(?, ?, ?, ?, ?)");
        ResultSet result = derby.executeQuery("SELECT * FROM language_list");
        while (result.next()) {
            prepareLong(result, h2, 1, "id");
            prepareVarchar(result, h2, 2, "uuid");
            prepareVarchar(result, h2, 3, "title");
            prepareLong(result, h2, 4, "fk_list");
            prepareLong(result, h2, 5, "fk_language");
            h2.execute();
        }
        h2.close();
        result.close();
        derby.close();
    }
    
    /**
     * Copies all entries within the "model_breakdown" table.
     * 
     * @param from The source connection
     * @param to The destination connection
     * @throws SQLException if an error occurs
     */
    private void copyModelBreakdown(Connection from, Connection to) throws SQLException {
        Statement derby = from.createStatement();
        PreparedStatement h2 = to.prepareStatement(
                "INSERT INTO model_breakdown VALUES(?, ?, ?, ?, ?, ?)");
        ResultSet result = derby.executeQuery("SELECT * FROM model_breakdown");
        // The key column is named model_breakdown_id. fk_model, fk_edge and fk_symbol refer to
        // tables copied in earlier steps.
        while(result.next()) {
            prepareLong(result, h2, 1, "model_breakdown_id");
            prepareBoolean(result, h2, 2, "is_owning");
            prepareLong(result, h2, 3, "fk_model");
            prepareLong(result, h2, 4, "fk_edge");
            prepareVarchar(result, h2, 5, "uuid");
            prepareLong(result, h2, 6, "fk_symbol");
            h2.execute();
        }
        h2.close();
        result.close();
        derby.close();
    }
    
    /**
     * Copies all entries within the "object_link" table.
     * 
     * @param from The source connection
     * @param to The destination connection
     * @throws SQLException if an error occurs
     */
    private void copyObjectLink(Connection from, Connection to) throws SQLException {
        Statement derby = from.createStatement();
        PreparedStatement h2 = to.prepareStatement(
                "INSERT INTO object_link VALUES(?, ?, ?, ?, ?, ?)");
        ResultSet result = derby.executeQuery("SELECT * FROM object_link");
        while(result.next()) {
            prepareLong(result, h2, 1, "id");
            prepareInt(result, h2, 2, "link_pos");
            prepareVarchar(result, h2, 3, "uuid");
            prepareLong(result, h2, 4, "fk_doc");
            prepareLong(result, h2, 5, "fk_symbol");
            prepareLong(result, h2, 6, "fk_model");
            h2.execute();
        }
        h2.close();
        result.close();
        derby.close();
    }
    
    /**
     * Copies all entries within the "removed_objects" table.
     * 
     * @param from The source connection
     * @param to The destination connection
     * @throws SQLException if an error occurs
     */
    private void copyRemovedObjects(Connection from, Connection to) throws SQLException {
        Statement derby = from.createStatement();
        PreparedStatement h2 = to.prepareStatement(
                "INSERT INTO removed_objects VALUES(?, ?, ?)");
        ResultSet result = derby.executeQuery("SELECT * FROM removed_objects");
        while(result.next()) {
            prepareVarchar(result, h2, 1, "uuid");
            prepareTimestamp(result, h2, 2, "remove_time");
            prepareLong(result, h2, 3, "fk_snapshot");
            h2.execute();
        }
        h2.close();
        result.close();
        derby.close();
    }
    
    /**
     * Copies all entries within the "revision_log_item" table.
     * 
     * @param from The source connection
     * @param to The destination connection
     * @throws SQLException if an error occurs
     */
    private void copyRevisionLogItem(Connection from, Connection to) throws SQLException {
        Statement derby = from.createStatement();
        PreparedStatement h2 = to.prepareStatement(
                "INSERT INTO revision_log_item VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)");
        // Rows are inserted in ascending id order.
        ResultSet result = derby.executeQuery("SELECT * FROM revision_log_item ORDER BY id");
        while(result.next()) {
            prepareLong(result, h2, 1, "id");
            prepareLong(result, h2, 2, "fk_model");
            prepareLong(result, h2, 3, "fk_symbol");
            prepareLong(result, h2, 4, "fk_trigger");
            prepareVarchar(result, h2, 5, "fk_user");
            prepareVarchar(result, h2, 6, "log_message");
            prepareVarchar(result, h2, 7, "reason");
            prepareBoolean(result, h2, 8, "is_new_revision");
            prepareTimestamp(result, h2, 9, "rev_time");
            h2.execute();
        }
        h2.close();
        result.close();
        derby.close();
    }
    
    /**
     * Copies all entries within the "snapshot_symbol" table.
     * 
     * @param from The source connection
     * @param to The destination connection
     * @throws SQLException if an error occurs
     */
    private void copySnapshotSymbol(Connection from, Connection to) throws SQLException {
        Statement derby = from.createStatement();
        PreparedStatement h2 = to.prepareStatement(
                "INSERT INTO snapshot_symbol VALUES(?, ?, ?)");
        ResultSet result = derby.executeQuery("SELECT * FROM snapshot_symbol");
        while(result.next()) {
            prepareLong(result, h2, 1, "fk_snapshot");
            prepareLong(result, h2, 2, "fk_symbol");
            prepareVarchar(result, h2, 3, "symbol_uuid");
            h2.execute();
        }
        h2.close();
        result.close();
        derby.close();
    }
    
    /**
     * Copies all entries within the "users_group" table.
     *
     * @param from The source connection
     * @param to The destination connection
     * @throws SQLException if an error occurs.
     */
    private void copyUsersGroup(Connection from, Connection to) throws SQLException {
        Statement derby = from.createStatement();
        // The key column is named group_id. This table is copied in step 8, before the tables
        // whose rows carry fk_group.
        PreparedStatement h2 = to.prepareStatement("INSERT INTO users_group VALUES(?, ?, ?, ?, ?)");
        ResultSet result = derby.executeQuery("SELECT * FROM users_group");
        while (result.next()) {
            prepareLong(result, h2, 1, "group_id");
            prepareLong(result, h2, 2, "fk_repository");
            prepareVarchar(result, h2, 3, "group_name");
            prepareBoolean(result, h2, 4, "repo_default");
            prepareVarchar(result, h2, 5, "uuid");
            h2.execute();
        }
        h2.close();
        result.close();
        derby.close();
    }

    /**
     * Copies all entries within the "users" table.
     *
     * @param from The source connection
     * @param to The destination connection
     * @throws SQLException if an error occurs.
     */
    private void copyUsers(Connection from, Connection to) throws SQLException {
        Statement derby = from.createStatement();
        // user_id is a text key and is matched by the fk_user columns copied later. Every column,
        // password included, is copied as stored.
        PreparedStatement h2 = to.prepareStatement(
                "INSERT INTO users VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        ResultSet result = derby.executeQuery("SELECT * FROM users");
        while (result.next()) {
            prepareVarchar(result, h2, 1, "user_id");
            prepareVarchar(result, h2, 2, "password");
            prepareVarchar(result, h2, 3, "first_name");
            prepareVarchar(result, h2, 4, "last_name");
            prepareVarchar(result, h2, 5, "ikon");
            prepareBoolean(result, h2, 6, "administrator");
            prepareLong(result, h2, 7, "privilege");
            prepareBoolean(result, h2, 8, "disabled");
            prepareBoolean(result, h2, 9, "status");
            prepareVarchar(result, h2, 10, "uuid");
            h2.execute();
        }
        h2.close();
        result.close();
        derby.close();
    }

    /**
     * Copies all entries within the "color_scheme" table.
     *
     * @param from The source connection
     * @param to The destination connection
     * @throws SQLException if an error occurs.
     */
    private void copyColorScheme(Connection from, Connection to) throws SQLException {
        Statement derby = from.createStatement();
        PreparedStatement h2 = to.prepareStatement("INSERT INTO color_scheme VALUES(?, ?, ?)");
        ResultSet result = derby.executeQuery("SELECT * FROM color_scheme");
        while (result.next()) {
            prepareLong(result, h2, 1, "id");
            prepareVarchar(result, h2, 2, "scheme_name");
            prepareClob(result, h2, 3, "scheme_data");
            h2.execute();
        }
        h2.close();
        result.close();
        derby.close();
    }

    /**
     * Copies all entries within the "repository" table.
     *
     * @param from The source connection
     * @param to The destination connection
     * @throws SQLException if an error occurs.
     */
    private void copyRepository(Connection from, Connection to) throws SQLException {
        Statement derby = from.createStatement();
        // fk_color_scheme points at color_scheme, which is copied one step earlier. fk_owner is a
        // text user id.
        PreparedStatement h2 = to.prepareStatement(
                "INSERT INTO repository VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        ResultSet result = derby.executeQuery("SELECT * FROM repository");
        while (result.next()) {
            prepareLong(result, h2, 1, "id");
            prepareVarchar(result, h2, 2, "name");
            prepareVarchar(result, h2, 3, "uuid");
            prepareTimestamp(result, h2, 4, "creation_date");
            prepareTimestamp(result, h2, 5, "last_modified_date");
            prepareVarchar(result, h2, 6, "fk_owner");
            prepareLong(result, h2, 7, "fk_group");
            prepareLong(result, h2, 8, "fk_color_scheme");
            prepareInt(result, h2, 9, "permissions");
            prepareBoolean(result, h2, 10, "admin_lock");
            h2.execute();
        }
        h2.close();
        result.close();
        derby.close();
    }

    /**
     * Creates a new h2 database.
     *
     * @param conn The connection to the database.
     * @throws SQLException if something goes wrong while setting up the
     * database.
     * @throws IOException if the setup script cannot be loaded
     */
    private void createH2Database(Connection conn) throws SQLException, IOException {
        // Called once, on the fresh H2 connection, before any rows are copied.
        Statement statement = conn.createStatement();
        // An absolute classpath path. The script defines every table the copy methods fill, in the
        // column order their INSERTs assume.
        InputStream stream = getClass().getResourceAsStream("/sql/3.0-h2-empty.sql");
        // All statements of the script run through this one Statement before it is closed.
        LocalDataSourceImpl.executeBatchScript(statement, stream);
        statement.close();
    }

    /**
     * Prepares a Long field in the prepared statement.
     *
     * @param result The result containing the information.
     * @param statement The prepared statement.
     * @param index The index
     * @param colName The column id.
     * @throws SQLException if an error occurs.
     */
    private void prepareLong(ResultSet result, PreparedStatement statement, int index, String colName) throws SQLException {
        // getLong returns 0 for SQL NULL, so the value alone cannot tell NULL from a stored 0.
        // wasNull reports on the getter just called, so it has to come straight after it. For
        // example, a NULL fk_parent in Derby stays NULL in H2 instead of becoming 0.
        long value = result.getLong(colName);
        if (result.wasNull()) {
            statement.setNull(index, Types.BIGINT);
        } else {
            statement.setLong(index, value);
        }
    }

    /**
     * Prepares an Int field in the prepared statement.
     *
     * @param result The result containing the information.
     * @param statement The prepared statement.
     * @param index The index
     * @param colName The column id.
     * @throws SQLException if an error occurs.
     */
    private void prepareInt(ResultSet result, PreparedStatement statement, int index, String colName) throws SQLException {
        // getInt also returns 0 for NULL. Without the wasNull check, a NULL list_pos or
        // permissions value would arrive in H2 as 0.
        int value = result.getInt(colName);
        if (result.wasNull()) {
            statement.setNull(index, Types.INTEGER);
        } else {
            statement.setInt(index, value);
        }
    }

    /**
     * Prepares a Float field in the prepared statement.
     *
     * @param result The result containing the information.
     * @param statement The prepared statement.
     * @param index The index
     * @param colName The column id.
     * @throws SQLException if an error occurs.
     */
    private void prepareFloat(ResultSet result, PreparedStatement statement, int index, String colName) throws SQLException {
        // getFloat returns 0.0f for NULL. wasNull keeps a missing transform or ratio value NULL
        // instead of turning it into 0.0.
        float value = result.getFloat(colName);
        if (result.wasNull()) {
            statement.setNull(index, Types.FLOAT);
        } else {
            statement.setFloat(index, value);
        }
    }

    /**
     * Prepares a Timestamp field in the prepared statement.
     *
     * @param result The result containing the information.
     * @param statement The prepared statement.
     * @param index The index
     * @param colName The column id.
     * @throws SQLException if an error occurs.
     */
    private void prepareTimestamp(ResultSet result, PreparedStatement statement, int index, String colName) throws SQLException {
        // getTimestamp already returns null for NULL. The wasNull branch keeps the helpers uniform
        // and binds NULL with TIMESTAMP as the declared type.
        Timestamp timestamp = result.getTimestamp(colName);
        if (result.wasNull()) {
            statement.setNull(index, Types.TIMESTAMP);
        } else {
            statement.setTimestamp(index, timestamp);
        }
    }

    /**
     * Prepares a Boolean field in the prepared statement.
     *
     * @param result The result containing the information.
     * @param statement The prepared statement.
     * @param index The index
     * @param colName The column id.
     * @throws SQLException if an error occurs.
     */
    private void prepareBoolean(ResultSet result, PreparedStatement statement, int index, String colName) throws SQLException {
        // getBoolean returns false for NULL. Without wasNull, a NULL flag such as rev_locked would
        // silently become false.
        boolean value = result.getBoolean(colName);
        if (result.wasNull()) {
            statement.setNull(index, Types.BOOLEAN);
        } else {
            statement.setBoolean(index, value);
        }
    }

    /**
     * Prepares a VARCHAR field in the prepared statement.
     *
     * @param result The result containing the information.
     * @param statement The prepared statement.
     * @param index The index
     * @param colName The column id.
     * @throws SQLException if an error occurs.
     */
    private void prepareVarchar(ResultSet result, PreparedStatement statement, int index, String colName) throws SQLException {
        // getString returns null for NULL. Binding an explicit NULL with its SQL type keeps the
        // parameter typed for the target column.
        String value = result.getString(colName);
        if (result.wasNull()) {
            statement.setNull(index, Types.VARCHAR);
        } else {
            statement.setString(index, value);
        }
    }

    /**
     * Prepares a LONGVARCHAR field in the prepared statement.
     *
     * @param result The result containing the information.
     * @param statement The prepared statement.
     * @param index The index
     * @param colName The column id.
     * @throws SQLException if an error occurs.
     */
    private void prepareLongVarchar(ResultSet result, PreparedStatement statement, int index, String colName) throws SQLException {
        // Differs from prepareVarchar only in the type passed to setNull. Non-null text goes
        // through setString in both.
        String value = result.getString(colName);
        if (result.wasNull()) {
            statement.setNull(index, Types.LONGVARCHAR);
        } else {
            statement.setString(index, value);
        }
    }

    /**
     * Prepares a Clob field in the prepared statement.
     *
     * @param result The result containing the information.
     * @param statement The prepared statement.
     * @param index The index
     * @param colName The column id.
     * @throws SQLException if an error occurs.
     */
    private void prepareClob(ResultSet result, PreparedStatement statement, int index, String colName) throws SQLException {
        // The whole CLOB is read as one String and written with setString, so each value is held
        // in memory in full while its row is copied. NULL is bound with CLOB as the type.
        String value = result.getString(colName);
        if (result.wasNull()) {
            statement.setNull(index, Types.CLOB);
        } else {
            statement.setString(index, value);
        }
    }

    /**
     * Prepares a Blob field in the prepared statement.
     *
     * @param result The result containing the information.
     * @param statement The prepared statement.
     * @param index The index
     * @param colName The column id.
     * @throws SQLException if an error occurs.
     */
    private void prepareBlob(ResultSet result, PreparedStatement statement, int index, String colName) throws SQLException {
        // The whole BLOB is read into one byte array per row, for example a thumbnail's
        // image_data. NULL is bound with BLOB as the type.
        byte[] bytes = result.getBytes(colName);
        if (result.wasNull()) {
            statement.setNull(index, Types.BLOB);
        } else {
            statement.setBytes(index, bytes);
        }
    }
}
