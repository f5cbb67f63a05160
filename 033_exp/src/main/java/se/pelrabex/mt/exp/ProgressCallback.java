package se.pelrabex.mt.exp;

/**
 * Interface for progress feedback during long-running operations.
 */
public interface ProgressCallback {

    /**
     * Start a new current (short) step of the progress.
     *
     * @param name the step key.
     * @param indeterminate whether the progress is indeterminate.
     */
    void startCurrent(final String name,
                      final boolean indeterminate);

    /**
     * Set the current (short) step of the progress.
     *
     * @param position the position to set the progress to.
     */
    void setCurrentProgress(final int position);

    /**
     * Set the total (long) step of the progress.
     *
     * @param position the position to set the progress to.
     */
    void setTotalProgress(final int position);

    /**
     * @return whether the operation has been aborted.
     */
    boolean isAborted();

    /**
     * Send log text to the user.
     *
     * @param text the text to log.
     */
    default void log(String text) {
        // do nothing by default
    }
}
