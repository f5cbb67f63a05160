package se.pelrabex;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import se.pelrabex.mt.tools.Version;
import se.pelrabex.versionbumper.VersionUpdater;
import se.pelrabex.versionbumper.api.MavenCoordinate;
import se.pelrabex.versionbumper.api.MissingPropertyException;
import se.pelrabex.versionbumper.api.ServerVersion;
import se.pelrabex.versionbumper.api.UpdatedFiles;
import se.pelrabex.versionbumper.api.VersionUpdaterLogger;
import se.pelrabex.versionbumper.api.VersionUpdaterRunner;
import se.pelrabex.versionbumper.api.file.JavaFile;
import se.pelrabex.versionbumper.api.file.PomFile;

/**
 * Updates the common version for the client.
 * 
 */
public class UpdateVersion implements VersionUpdater
{
    /** The logger to use for outputting debug/info messages. */
    private final VersionUpdaterLogger log;
    
    /** The modules whose copied artifacts are updated in the client pom. */
    private final List<MavenCoordinate> modules;
    
    /** The client version. */
    private final Version clientVersion;
    
    /** The server version. */
    private final ServerVersion serverVersion;
    
    public static void main(String args[]) throws Exception
    {
        // The empty path resolves against the working directory, so the properties path is
        // relative to where the program is started.
        final Path root = Paths.get("");
        final Path propertiesFile = Paths.get("build/version.properties");
        
        VersionUpdaterRunner runner = VersionUpdaterRunner.createRunner();
        runner.run(root, propertiesFile);
    }
    
    /**
     * Creates a new version updater instance for MTAdmin project.
     * 
     * @param properties the properties holding the client version, server version and modules.
     * @param logger the logger to use during the update process.
     * 
     * @throws MissingPropertyException if a required property is missing.
     */
    public UpdateVersion(Properties properties, VersionUpdaterLogger logger) throws MissingPropertyException
    {
        // Store for latter use
        this.log = logger;

        /********************************************** Read properties *******************************************/
        final String sClientVersion = properties.getProperty("client.version");
        // All three properties are checked before any parsing, so a missing property is reported
        // as such rather than as a parse failure.
        if (sClientVersion == null)
            throw new MissingPropertyException("client.version");
        //
        final String sServerVersion = properties.getProperty("server.version");
        if (sServerVersion == null)
            throw new MissingPropertyException("server.version");
        //
        final String sModules = properties.getProperty("modules");
        if (sModules == null)
            throw new MissingPropertyException("modules");

        
        /********************************************* Parse properties *******************************************/
        this.clientVersion = Version.valueOf(sClientVersion);
        this.serverVersion = ServerVersion.valueOf(sServerVersion);
        // Entries are split on commas and not trimmed. An empty property still yields one entry,
        // the empty string, so this list is never empty.
        this.modules = Stream
            .of(sModules.split(","))
            .map(MavenCoordinate::valueOf)
            .collect(Collectors.toList());
    }

    /** {@inheritDoc} */
    public void update(final UpdatedFiles updatedFiles)
    {
        updateCollectionPomForClient(updatedFiles);
        updateMTApplication(updatedFiles);
        updateMTPom(updatedFiles);
        updateAdminApplication(updatedFiles);
    }

    /**
     * Updates the revision and server version properties in the root pom.
     * 
     * @param updatedFiles the file updates to register.
     */
    private void updateCollectionPomForClient(final UpdatedFiles updatedFiles)
    {
        final PomFile collectionPom = updatedFiles.getRootPom();
        
        // Only the part before the first space is used as revision
        String version = clientVersion.toString();
        // Everything from the first space on is dropped, so the pom revision holds only the
        // leading version token.
        int idx = version.indexOf(" ");
        if (idx > -1)
            version = version.substring(0,idx);
        
        collectionPom.setProperty("revision", version);
        collectionPom.setProperty("server.version", serverVersion.toString());
    }
    
    /**
     * Updates all details inside the MTApplication class relative to the version.
     * 
     * @param updatedFiles the file updates to register.
     */
    private void updateMTApplication(final UpdatedFiles updatedFiles)
    {
        // App file
        final JavaFile mtApp = updatedFiles.getOrAddFile("client/src/main/java/galvovan/Application.java");
        
        // Beta; otherwise the last beta version is left "as is"
        mtApp.replace(Pattern.compile("(IS_BETA\\s*=\\s*)[^;]+;"), groups -> String.format("%s%s;", 
            groups.get(1), clientVersion.isBeta()));
        // IS_BETA is always rewritten, but BETA_VERSION is only rewritten for beta versions. A
        // release keeps the previous beta number alongside IS_BETA = false.
        if (clientVersion.isBeta())
            mtApp.replace(Pattern.compile("(BETA_VERSION\\s*=\\s*)[^;]+;"), groups -> String.format("%s%s;", 
                groups.get(1), clientVersion.getBetaNumber()));
        
        // Release candidate; otherwise the last RC version is left "as is"
        mtApp.replace(Pattern.compile("(IS_RELEASE_CANDIDATE\\s*=\\s*)[^;]+;"), groups -> String.format("%s%s;", 
            groups.get(1), clientVersion.isRc()));
        if (clientVersion.isRc())
            mtApp.replace(Pattern.compile("(RELEASE_CANDIDATE_VERSION\\s*=\\s*)[^;]+;"), groups -> String.format("%s%s;", 
                groups.get(1), clientVersion.getRcNumber()));
        
        // Components
        mtApp.replace(Pattern.compile("(MAJOR_VERSION\\s*=\\s*)[^;]+;"), groups -> String.format("%s%s;", 
            groups.get(1), clientVersion.getMajor()));
        mtApp.replace(Pattern.compile("(MINOR_VERSION\\s*=\\s*)[^;]+;"), groups -> String.format("%s%s;", 
            groups.get(1), clientVersion.getMinor()));
        mtApp.replace(Pattern.compile("(TINY_VERSION\\s*=\\s*)[^;]+;"), groups -> String.format("%s%s;", 
            groups.get(1), clientVersion.getPart(2)));
        
        // Client builds number
        mtApp.replace(Pattern.compile("(CLIENT_BUILD\\s*=\\s*)[^;]+;"), groups -> String.format("%s%s;", 
            groups.get(1), getClientBuild(clientVersion)));
    }
    
    
    /**
     * Updates the copied artifacts of the modules in the client pom.
     * 
     * @param updatedFiles the file updates to register.
     */
    private void updateMTPom(final UpdatedFiles updatedFiles)
    {
        // The client pom is only fetched when there is at least one module to update.
        if (! modules.isEmpty())
        {
            final PomFile clientPom = updatedFiles.getOrAddFile("client/pom.xml");
            for (MavenCoordinate coord: modules)
                clientPom.updateCopyArtifact(coord);
        }
    }

    /**
     * Updates the MTAdmin admin application of the client version.
     * 
     * @param updatedFiles the file updates to register.
     */
    private void updateAdminApplication(final UpdatedFiles updatedFiles)
    {
        final JavaFile admApp = updatedFiles.getOrAddFile("administrator/src/main/java/se/pelrabex/mtadmin/App.java");
        
        // Only the default value passed to System.getProperty is replaced; groups 1 and 3 are
        // written back unchanged. The existing default must be a non-empty quoted string with no
        // quote inside it, or nothing matches.
        admApp.replace(Pattern.compile("(System\\.getProperty\\(\"2c8.version\"\\s*,\\s*\")([^\"]+)(\"\\s*\\))"), 
            groups -> String.format("%s%s%s",
                groups.get(1), clientVersion.toString(), groups.get(3)));
    }
    
    
    /**
     * Computes the client build number.
     * 
     * @param version the version being installed.
     * 
     * @return the major and minor numbers followed by the tiny number, padded with 0 to at least two digits.
     */
    private static String getClientBuild(final Version version)
    {
        // Builds the number by concatenating the parts with no separators. Only the tiny part is
        // padded to two digits: 3.2.5 gives "3205" and 3.2.14 gives "3214". Major and minor are
        // not padded.
        final StringBuilder builder = new StringBuilder();
        
        builder.append(version.getMajor());
        builder.append(version.getMinor());
        final int tiny = version.getPart(2);
        if (tiny < 10)
            builder.append("0");
        builder.append(tiny);
        
        return builder.toString();
    }
}
