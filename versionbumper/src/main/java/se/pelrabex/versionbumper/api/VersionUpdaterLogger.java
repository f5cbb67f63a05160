package se.pelrabex.versionbumper.api;

/**
 * Debug and info output of a version update.
 */
public interface VersionUpdaterLogger {

    void info(String message);

    void debug(String message);
}
