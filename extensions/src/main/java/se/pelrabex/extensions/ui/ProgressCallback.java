package se.pelrabex.extensions.ui;

/**
 * Receives the progress of a long operation that runs in steps, and tells the operation whether
 * the user wants to stop it.
 */
public interface ProgressCallback {

    /**
     * Reports progress within the current step.
     */
    void stepProgress(int percent);

    /**
     * Reports an error that ended the operation.
     */
    void exception(Exception ex);

    /**
     * The operation starts and runs the given number of steps.
     */
    default void startProgress(int steps) {
    }

    /**
     * A new step starts.
     *
     * @param indeterminate whether the progress of the step cannot be measured
     */
    default void startStep(int step, String description, boolean indeterminate) {
    }

    /**
     * Changes the description of the current step.
     */
    default void stepDescription(String description) {
    }

    default void finished() {
    }

    /**
     * The operation has stopped because the user asked it to.
     */
    default void aborted() {
    }

    /**
     * @return whether the user has asked the operation to stop
     */
    default boolean isUserAborting() {
        return false;
    }

    default void log(String message) {
    }

    default void logWarning(String message) {
    }

    /**
     * @return whether the progress is shown to a user, who may be asked questions
     */
    default boolean isGUI() {
        return false;
    }
}
