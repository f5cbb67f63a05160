/*
 * Runs once at deployment to record the deployed server version and bring the database schema up
 * to date. init first compares the version stored in server_settings with
 * StoreService.SERVER_VERSION and writes the deployed one. It then runs DatabaseUpdater on a fresh
 * connection. A failure in either step throws a RuntimeException out of init, which fails the
 * deployment.
 */
package se.pelrabex.mt.web.beans.store;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.Resource;
import jakarta.ejb.Singleton;
import jakarta.ejb.Startup;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.inject.Inject;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

import se.pelrabex.mt.server.DatabaseUpdater;
import se.pelrabex.mt.server.StoreService;
import se.pelrabex.mt.web.injection.ServerMode;

@Singleton
@Startup
public class MTUpdateBean {

    @Resource(mappedName = "jdbc/mt-server")
    private DataSource dataSource;
    @Inject ServerMode serverMode;

    /**
     * The version in effect after checkServerVersion: the deployed one when it changed or was
     * missing, otherwise the stored one.
     */
    private String currentVersion = null;

    @PostConstruct
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void init() {
        // Runs before the updater, so the version row is already rewritten when the schema update
        // starts.
        checkServerVersion();

        // Update database
        Logger.getLogger(MTUpdateBean.class.getName()).log(Level.INFO, "Running database updater...");
        try (Connection conn = dataSource.getConnection()) {
            DatabaseUpdater updater = new DatabaseUpdater(conn);
            updater.update();
        } catch (Exception ex) {
            Logger.getLogger(MTUpdateBean.class.getName()).log(Level.SEVERE, "FAILED TO UPDATE DATABASE", ex);
            Logger.getLogger(MTUpdateBean.class.getName()).log(Level.SEVERE, "Rethrowing exception to make the deployment fail.", ex);
            throw new RuntimeException(ex);
        }

        Logger.getLogger(MTUpdateBean.class.getName()).log(Level.INFO, "Database updater completed");
    }

    private enum UpdateAction {
        NEW_DEPLOYMENT, UPDATE_VERSION, NO_ACTION;
    }

    /**
     * Returns NEW_DEPLOYMENT when no version row exists, UPDATE_VERSION when the stored version
     * differs from the deployed one, and NO_ACTION when they match.
     */
    private UpdateAction checkServerVersion() {
        Logger.getLogger(MTUpdateBean.class.getName()).log(Level.INFO, "Running version check...");

        String versionSettingId = "server.version";
        String publicKeySettingId = "auth.public-key";
        UpdateAction updateAction = UpdateAction.NO_ACTION;

        try (Connection conn = dataSource.getConnection()) {
            Statement stat = conn.createStatement();

            String sql = String.format("select setting_value from server_settings where setting_id = '%s'", versionSettingId);
            ResultSet rs = stat.executeQuery(sql);

            // This local shadows the field of the same name; the field is assigned separately in
            // each branch below.
            String currentVersion = null;
            String deployedVersion = StoreService.SERVER_VERSION.toString();

            if (rs.next()) {
                currentVersion = rs.getString(1);
            }
            rs.close();

            if (currentVersion == null || !currentVersion.equals(deployedVersion)) {
                // Only in PRODUCTION mode does a changed or missing version delete the
                // auth.public-key setting, which the log calls deactivating the server.
                if (serverMode == ServerMode.PRODUCTION) {
                    Logger.getLogger(MTUpdateBean.class.getName()).log(Level.INFO, "Detected new version {0}, deactivating server...", deployedVersion);
                    sql = String.format("delete from server_settings where setting_id = '%s'", publicKeySettingId);
                    stat.executeUpdate(sql);
                }

                if (currentVersion == null) {
                    updateAction = UpdateAction.NEW_DEPLOYMENT;

                    // Set persistance ID for new settings entry
                    rs = stat.executeQuery("select id from id_gen where table_id = 'SERVER_SETTING'");
                    rs.next();
                    long settingId = rs.getLong(1);
                    sql = String.format("update id_gen set id = %s where table_id = 'SERVER_SETTING'", settingId + 1);
                    stat.executeUpdate(sql);

                    sql = String.format("insert into server_settings (id, uuid, setting_id, setting_value) values (%s, '%s', '%s', '%s')", settingId, UUID.randomUUID(), versionSettingId, deployedVersion);
                } else {
                    updateAction = UpdateAction.UPDATE_VERSION;
                    sql = String.format("update server_settings set setting_value = '%s' where setting_id = '%s'", deployedVersion, versionSettingId);
                }

                // The insert or update built above runs on the same statement, right after the
                // field is set.
                this.currentVersion = deployedVersion;
                stat.executeUpdate(sql);
            } else {
                this.currentVersion = currentVersion;
                Logger.getLogger(MTUpdateBean.class.getName()).log(Level.INFO, "No new version detected.");
            }

            stat.close();
        } catch (Exception ex) {
            Logger.getLogger(MTUpdateBean.class.getName()).log(Level.SEVERE, "FAILED TO CHECK FOR NEW SERVER VERSION", ex);
            Logger.getLogger(MTUpdateBean.class.getName()).log(Level.SEVERE, "Rethrowing exception to make the deployment fail.", ex);
            throw new RuntimeException(ex);
        }

        return updateAction;
    }
}
