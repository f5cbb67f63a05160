// Sample of the server's StoreService for the version tools; its package keeps it apart from the
// real interface when the whole tree is compiled.
package se.pelrabex.versionbumper.samples.server;

public interface StoreService {

    /*
       Server version MAJOR.MINOR.UPDATE, with BETA and RC for test versions
       ('0' means not applicable).
    */

    public static final int MAJOR_VERSION = 2025;
    public static final int MINOR_VERSION = 4;
    public static final int UPDATE = 2;

    public static final int BETA = 0;
    public static final int RC = 0; // release candidate

    /**
     * Keys of the version values that the server reports; the version tool leaves them alone.
     */
    public static class Keys {
        public static final String SERVER_UPDATE = "";
        public static final String VERSION_MAJOR = "major";
        public static final String VERSION_MINOR = "minor";
        public static final String VERSION_UPDATE = "update";
    }
}
