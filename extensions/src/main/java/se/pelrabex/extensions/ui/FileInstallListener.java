package se.pelrabex.extensions.ui;

/**
 * Service told when the file install scan of plug-in folders starts and stops, and how far
 * installation has come.
 */
public interface FileInstallListener {

    void scanStarted();

    void scanStopped();

    /**
     * An installation run starts.
     */
    void startProgress(int percent, String message);

    /**
     * An installation run has come the given percentage of the way.
     */
    void installProgress(int percent, String message);
}
