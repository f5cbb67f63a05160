package se.pelrabex.extensions.ui;

import java.util.Optional;
import java.util.concurrent.Callable;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.event.ChangeListener;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;

/**
 * An editor page that the {@link Binder} shows in the shell.
 *
 * @param <T> the content the page edits
 */
public interface Page<T> {

    T getContent();

    JComponent getComponent();

    String getTitle();

    Icon getIcon(int dimension);

    default void setIcon(Icon icon) {
    }

    /**
     * @return the tag the page can be found by
     */
    default Optional<String> getTag() {
        return Optional.empty();
    }

    default void setTag(String tag) {
    }

    void setLanguage(MTLanguage language);

    /**
     * @return whether the page may be closed now
     */
    boolean canClose();

    boolean isSaved();

    /**
     * @return saves the page and tells whether it succeeded
     */
    Callable<Boolean> getSaveCallable();

    /**
     * @return whether the user is asked before the page is closed with unsaved changes
     */
    default boolean isAskBeforeClosingUnsaved() {
        return true;
    }

    void dispose();

    /**
     * Listeners are told when the title, icon or saved state changes.
     */
    void addChangeListener(ChangeListener cl);

    void removeChangeListener(ChangeListener cl);

    /**
     * @return whether the page uses the handler for changes made by other users
     */
    boolean setRemoteChangeHandler(MTRemoteChangeHandler handler);
}
