// Sample of the client's Application for the version tools; its package keeps it apart from the
// real class when the whole tree is compiled.
package se.pelrabex.versionbumper.samples.client;

public final class Application {

    /*
     * The version of the client; the version updater rewrites these values.
     */
    public static final boolean IS_BETA = false;
    public static final int BETA_VERSION = 0;
    public static final boolean IS_RELEASE_CANDIDATE = false;
    public static final int RELEASE_CANDIDATE_VERSION = 0;
    public static final int MAJOR_VERSION = 2025;
    public static final int MINOR_VERSION = 4;
    public static final int TINY_VERSION = 2;
    public static final int CLIENT_BUILD = 2025402;

    private Application() {
    }
}
