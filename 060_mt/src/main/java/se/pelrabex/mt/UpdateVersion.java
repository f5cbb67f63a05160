/*
 * Bumps a multi-module Maven project and a Java constants file to one server version read from
 * properties. The constructor parses the "version" property once. update then rewrites three
 * constants in StoreService, sets the root pom and each listed module pom to that version while
 * recording each module's coordinate, and finally rewrites matching dependency versions in all pom
 * files. The recorded coordinates are shared state, so the dependency pass must run after the pom
 * pass.
 */
package se.pelrabex.mt;

import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import se.pelrabex.versionbumper.VersionUpdater;
import se.pelrabex.versionbumper.api.MavenCoordinate;
import se.pelrabex.versionbumper.api.MissingPropertyException;
import se.pelrabex.versionbumper.api.ServerVersion;
import se.pelrabex.versionbumper.api.UpdatedFiles;
import se.pelrabex.versionbumper.api.VersionUpdaterLogger;
import se.pelrabex.versionbumper.api.file.JavaFile;
import se.pelrabex.versionbumper.api.file.PomFile;

public class UpdateVersion implements VersionUpdater {

    private final VersionUpdaterLogger log;
    /**
     * Filled by updateServerPoms and read by updateModifiedDependencies.
     */
    private final Set<MavenCoordinate> newVersions = new HashSet<>();
    private final ServerVersion serverVersion;

    public UpdateVersion(Properties properties, VersionUpdaterLogger log) throws MissingPropertyException {
        this.log = log;
        String versionStr = properties.getProperty("version");
        // Failing here stops construction before any file is touched.
        if (versionStr == null) throw new MissingPropertyException("version");
        serverVersion = ServerVersion.valueOf(versionStr);
    }

    @Override
    public void update(UpdatedFiles updatedFiles) {
        updateStoreService(updatedFiles, serverVersion);
        updateServerPoms(updatedFiles, serverVersion);
        // With no modules listed in the root pom, nothing was recorded and the pom-wide dependency
        // scan is skipped.
        if (!newVersions.isEmpty()) {
            updateModifiedDependencies(updatedFiles);
        }
    }

    private void updateServerPoms(UpdatedFiles updatedFiles, ServerVersion version) {
        PomFile serverCollection = updatedFiles.getRootPom();
        serverCollection.setVersion(version.toString());
        String gid = serverCollection.getGroupId();
        String aid = serverCollection.getArtifactId();
        for (String module : serverCollection.getModules()) {
            // Module paths are relative to the root. Each child's parent reference is matched by
            // the root's groupId and artifactId, so it follows the new root version.
            PomFile subProject = (PomFile)updatedFiles.getOrAddFile(module + "/pom.xml");
            subProject.setParentVersion(gid, aid, version.toString());
            subProject.setVersion(version.toString());
            newVersions.add(subProject.getMavenCoordinate());
        }
    }

    private void updateStoreService(UpdatedFiles updatedFiles, ServerVersion version) {
        JavaFile storeService = (JavaFile)updatedFiles.getOrAddFile("server-commons/src/main/java/se/pelrabex/mt/server/StoreService.java");
        // Group 1 keeps the name, the equals sign and its spacing; only the text up to the
        // semicolon is replaced. For major 4, "MAJOR_VERSION = 3;" becomes "MAJOR_VERSION = 4;".
        storeService.replace(Pattern.compile("(MAJOR_VERSION\\s*=\\s*)[^;]+;"), groups -> String.format("%s%s;", groups.get(1), version.major));
        storeService.replace(Pattern.compile("(MINOR_VERSION\\s*=\\s*)[^;]+;"), groups -> String.format("%s%s;", groups.get(1), version.minor));
        // The leading "int" keeps this pattern from matching other names that merely end in
        // UPDATE.
        storeService.replace(Pattern.compile("(int\\s+UPDATE\\s*=\\s*)[^;]+;"), groups -> String.format("%s%s;", groups.get(1), version.update));
    }

    private void updateModifiedDependencies(UpdatedFiles updatedFiles) {
        // Collectors.toMap throws IllegalStateException if two recorded coordinates share a group
        // and id.
        Map<String, String> mapNewVersions = newVersions.stream()
                .collect(Collectors.toMap(MavenCoordinate::getGroupAndId, MavenCoordinate::getVersion));
        updatedFiles.findAllPomFiles().forEach(pom -> {
            // Only poms whose dependencies actually changed are added to the updated files.
            if (pom.updateDependencies(mapNewVersions)) {
                updatedFiles.addFile(pom);
            }
        });
    }

}
