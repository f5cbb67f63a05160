package se.pelrabex.extensions.ui;

import java.util.concurrent.Future;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JFrame;

import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTWorkspace;

/**
 * The main window of the client as a service: opens models, starts editors and shows
 * notifications and progress.
 */
public interface Shell {

    /**
     * What the shell is showing.
     */
    public enum ShellState {
        REPOSITORY_BROWSING,
        MODELING
    }

    /**
     * A progress shown in the status bar of the shell.
     */
    public interface StatusProgress {
    }

    /**
     * An icon shown in the status bar of the shell.
     */
    public interface StatusIcon {
    }

    JFrame getShellFrame() throws IllegalStateException;

    ShellState getState();

    /**
     * Opens the model for modelling.
     */
    void open(MTModelHeader model) throws IllegalStateException;

    /**
     * Opens the model for modelling in a window of its own. A shell with a single window opens
     * it there.
     */
    default void openPageInNewWindow(MTModelHeader model) throws IllegalStateException {
        open(model);
    }

    /**
     * Runs the action once the user has dealt with the unsaved changes of the open pages; the
     * message says what the action is. A shell that keeps no unsaved changes runs it at once.
     */
    default void runWithCheckForUnsavedChanges(String message, Runnable action) {
        action.run();
    }

    /**
     * Starts the editors that support the object in the requested context, placed at the screen
     * position.
     */
    void edit(Object toEdit, int x, int y, String requestedContext);

    void edit(Object toEdit, String requestedContext);

    void addNotification(ShellNotification notification);

    void showProgress(StatusProgress progress);

    /**
     * Shows the progress of the task until it is done.
     */
    void showProgress(Future<?> task, String label);

    void showIcon(StatusIcon icon);

    void removeIcon(StatusIcon icon);

    /**
     * Shows or hides the busy indication of the shell.
     */
    void setBusy(boolean busy);

    /**
     * Blocks or unblocks the user input to the shell.
     */
    void lockUi(boolean lock);

    void switchWorkspace(MTWorkspace workspace);

    Action getBackAction();

    Action getForwardAction();

    /**
     * Points the user to the component with a message of the given width.
     */
    void highlightComponent(JComponent component, String message, Integer messageWidth);
}
