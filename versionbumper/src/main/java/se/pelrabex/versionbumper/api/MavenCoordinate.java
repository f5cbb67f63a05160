package se.pelrabex.versionbumper.api;

import java.util.Objects;

/**
 * A Maven coordinate "groupId:artifactId:version". Parts that are missing from the text are null.
 */
public final class MavenCoordinate {

    private final String groupId;
    private final String artifactId;
    private final String version;

    public MavenCoordinate(String groupId, String artifactId, String version) {
        this.groupId = groupId;
        this.artifactId = artifactId;
        this.version = version;
    }

    /**
     * Reads "groupId:artifactId:version"; with more than three parts
     * ("groupId:artifactId:type:version") the version is the last one.
     */
    public static MavenCoordinate valueOf(String text) {
        String[] parts = text.trim().split(":");
        String groupId = parts[0].isEmpty() ? null : parts[0];
        String artifactId = parts.length > 1 ? parts[1] : null;
        String version = parts.length > 2 ? parts[parts.length - 1] : null;
        return new MavenCoordinate(groupId, artifactId, version);
    }

    public String getGroupId() {
        return groupId;
    }

    public String getArtifactId() {
        return artifactId;
    }

    /**
     * @return "groupId:artifactId", the key that dependencies are matched on.
     */
    public String getGroupAndId() {
        return groupId + ":" + artifactId;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof MavenCoordinate other
                && Objects.equals(groupId, other.groupId)
                && Objects.equals(artifactId, other.artifactId)
                && Objects.equals(version, other.version);
    }

    @Override
    public int hashCode() {
        return Objects.hash(groupId, artifactId, version);
    }

    @Override
    public String toString() {
        return getGroupAndId() + ":" + version;
    }
}
