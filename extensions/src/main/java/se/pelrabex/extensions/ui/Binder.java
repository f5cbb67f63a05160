package se.pelrabex.extensions.ui;

import java.util.List;
import java.util.Optional;

/**
 * Service that keeps the pages open in the shell.
 */
public interface Binder {

    void openPage(Page<?> page);

    /**
     * Opens the page attached beside the selected page.
     */
    void openAttachedPage(Page<?> page);

    /**
     * Opens the page attached at the position relative to the selected page.
     */
    void openAttachedPage(Page<?> page, int relativePosition);

    /**
     * Closes the page, then runs doAfter if it is not null.
     */
    void closePage(Page<?> page, boolean checkForUnsavedChanges, Runnable doAfter);

    void closeCurrentPage(boolean checkForUnsavedChanges, Runnable doAfter);

    void closeAllPages(boolean checkForUnsavedChanges, Runnable doAfter);

    void closeOtherPages(boolean checkForUnsavedChanges, Runnable doAfter);

    /**
     * @return whether the page is open attached beside another page
     */
    boolean isAttached(Page<?> page);

    Optional<Page<?>> getSelectedPage();

    List<Page<?>> findAllPages();

    /**
     * @return the open page whose content equals the given content
     */
    Optional<Page<?>> findPageByContent(Object content);

    Optional<Page<?>> findPageByTag(String tag);

    void addBinderListener(BinderListener listener);

    void removeBinderListener(BinderListener listener);
}
