/*
 * Bumps version numbers across the installer project. The constructor parses the server, installer
 * and backend versions from properties. update() first checks that the approve-backend version
 * matches the one in the server pom fetched from Nexus, and reads the latest database version from
 * the server-commons jar. It then writes these values into the root pom, Installer.java and the
 * WiX product definition. Both checks run before any file is edited, so a mismatch or a failed
 * download throws before anything changes.
 */
package se.pelrabex.mt.server.installer.updateversion;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.zip.ZipFile;

import org.w3c.dom.Element;

import se.pelrabex.versionbumper.VersionUpdater;
import se.pelrabex.versionbumper.api.NexusLookup;
import se.pelrabex.versionbumper.api.UpdatedFiles;
import se.pelrabex.versionbumper.api.Version;
import se.pelrabex.versionbumper.api.VersionUpdaterLogger;
import se.pelrabex.versionbumper.api.file.JavaFile;
import se.pelrabex.versionbumper.api.file.PomFile;
import se.pelrabex.versionbumper.api.file.XMLFile;

public class UpdateVersion implements VersionUpdater {
    private final VersionUpdaterLogger log;
    private final Version installerVersion;

    // Dependencies that we want to keep in sync with other projects
    private final Version serverVersion;
    private final Version approveVersion;
    private final Version liveVersion;
    private final Version mtBackendVersion;

    /**
     * Null until update() stores it. The three private writer methods read it, so they must only
     * run from update().
     */
    private UpdatedFiles updatedFiles;

    public UpdateVersion(Properties properties, VersionUpdaterLogger log) {
        this.log = log;

        serverVersion = Version.parseVersion(properties.getProperty("mt-server.version"));
        // Falls back to mt-server.version when no "version" property is set, so the installer and
        // server then share one version.
        installerVersion = Version.parseVersion(properties.getProperty("version", properties.getProperty("mt-server.version")));
        approveVersion = Version.parseVersion(properties.getProperty("approve-backend.version"));
        liveVersion = Version.parseVersion(properties.getProperty("live-backend.version"));
        mtBackendVersion = Version.parseVersion(properties.getProperty("mt-backend.version"));
    }

    @Override
    public void update(UpdatedFiles updatedFiles) {
        this.updatedFiles = updatedFiles;

        // Check that server has same version of approve lib
        PomFile serverPom = NexusLookup.getPomFromNexus("se.pelrabex", "MTServer", serverVersion.toString());
        Version approveVersionFromServer = Version.parseVersion(serverPom.getProperty("approve-backend.version"));
        // Compares the toString() forms, so any textual difference between the two versions aborts
        // the whole update.
        if (!approveVersionFromServer.toString().equals(approveVersion.toString())) {
            throw new RuntimeException("approve is different versions, in version.properties it is %s but in mt-server's pom file (from nexus) it is %s"
                    .formatted(approveVersion, approveVersionFromServer));
        }

        // E.g. mt_mssql_2.16.sql
        String sqlScript = String.format("mt_mssql_%s.%s.sql", serverVersion.getMajorNumber(), serverVersion.getMinorNumber());

        // Latest version from sql-dump
        int latestDbVersion = getLatestDbVersion();

        // Update version in pom.xml
        updatePom(sqlScript);

        // Update version in Installer
        updateInstaller(sqlScript, latestDbVersion);

        // Update version in mt-server.wxs
        updateWix();
    }

    private void updatePom(String sqlScript) {
        PomFile pom = updatedFiles.getRootPom();
        pom.setVersion(installerVersion.toString());
        pom.setProperty("approve-backend.version", approveVersion.toString());
        pom.setProperty("mt-server.version", serverVersion.toString());
        pom.setProperty("live-backend.version", liveVersion.toString());
        pom.setProperty("mt-backend.version", mtBackendVersion.toString());
        pom.setProperty("sql-script.file", sqlScript);
        // Points the server-commons dependency at the server version, the same version
        // getLatestDbVersion downloaded the SQL dump from.
        pom.updateDependencies(Map.of("se.pelrabex:server-commons", serverVersion.toString()));
    }

    private void updateInstaller(String sqlScript, int latestDbVersion) {
        JavaFile file = updatedFiles.getOrAddFile("src/main/java/se/pelrabex/mt/server/installer/Installer.java");
        file.updateStringField("MT_SERVER_VERSION", serverVersion.toString());
        file.updateStringField("APPROVE_VERSION", String.format("approve-backend-%s", approveVersion));
        file.updateStringField("LIVE_VERSION", String.format("%s", liveVersion));
        file.updateStringField("MT_BACKEND_VERSION", String.format("%s", mtBackendVersion));
        file.updateStringField("MT_SERVER_VERSION", serverVersion.toString());
        file.updateStringField("SQL_SCRIPT_NAME", sqlScript);
        file.updateIntField("LATEST_DB_VERSION", latestDbVersion);
    }

    private void updateWix() {
        XMLFile wix = updatedFiles.getOrAddFile("src/main/wix/mt-server.wxs");
        // A fresh random UUID is written as the product Id on every run, so each run sets a new
        // Id.
        String productId = UUID.randomUUID().toString();
        // version = (major % 100).minor.tiny.0
        String version = String.format("%s.%s.%s.0", installerVersion.getMajorNumber() % 100,
                installerVersion.getMinorNumber(), installerVersion.getTinyNumber());
        // For an installer version 123.4.5 the major becomes 123 % 100 = 23 and the written
        // Version is 23.4.5.0. The modulo keeps a non-negative major at most 99.
        Element product = wix.getElement("/w:Wix/w:Product");
        product.setAttribute("Id", productId);
        product.setAttribute("Version", version);
    }

    private int getLatestDbVersion() {
        try {
            // The jar goes to a temporary file that the finally block deletes whether reading
            // succeeds or not. The result of delete is ignored.
            Path tmpFile = Files.createTempFile("server-commons", ".jar");
            try {
            NexusLookup.downloadArtifactFromNexus("se.pelrabex", "server-commons", serverVersion.toString(), "jar", tmpFile);
            try (ZipFile zipFile = new ZipFile(tmpFile.toFile())) {
                // getEntry returns null when sql/mt_mssql.sql is absent, and that case ends in an
                // exception caught below.
                InputStream input = zipFile.getInputStream(zipFile.getEntry("sql/mt_mssql.sql"));
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
                    // Scans the script line by line for a version INSERT. If several lines match,
                    // findAny does not fix which one is taken.
                    String stmt = reader.lines()
                            .filter(line -> line.contains("INSERT INTO version VALUES"))
                            .findAny()
                            .orElse(null);
                    if (stmt == null) {
                        throw new RuntimeException("Could not find 'INSERT INTO version VALUES' in mt_mssql.sql");
                    }
                    // The value is the text between the first '(' and the first ')'. For example,
                    // "INSERT INTO version VALUES (42);" yields " 42", which strips to "42" and
                    // returns 42. A row with more columns, such as "(42, 1)", fails in parseInt.
                    int idx1 = stmt.indexOf("(");
                    int idx2 = stmt.indexOf(")");
                    String value = stmt.substring(idx1 + 1, idx2);
                    return Integer.parseInt(value.strip());
                }
            }
            } finally {
                tmpFile.toFile().delete();
            }
        } catch (Exception ex) {
            throw new RuntimeException("Failed to download server-commons from nexus", ex);
        }
    }
}
