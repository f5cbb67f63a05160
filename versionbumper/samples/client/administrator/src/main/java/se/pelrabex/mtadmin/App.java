// Sample of the administrator's App for the version tools.
package se.pelrabex.versionbumper.samples.admin;

public class App {

    /** The client version that the administrator reports, unless the system property sets it. */
    public static final String VERSION = System.getProperty("2c8.version", "2025.4.2");

    private App() {
    }
}
