package se.pelrabex.extensions.ui;

import javax.swing.Icon;
import javax.swing.JComponent;

import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.mt.queries.storage.StoredQuery;

/**
 * Plug-in service that adds a panel to the side of the shell.
 */
public interface Sidebar {

    default String getID() {
        return getClass().getName();
    }

    String getTitle();

    Icon getIcon();

    default Icon getMediumIcon() {
        return getIcon();
    }

    Icon getSmallIcon();

    JComponent getContent();

    /**
     * @return the settings of the sidebar, or null when it has none
     */
    SidebarSettings getSettings();

    /**
     * The sidebar is no longer the one the user works in.
     */
    default void focusLost() {
    }

    void dispose();

    /**
     * The sidebar is taken away from the shell; it releases what it holds while shown.
     */
    default void deactivate() {
    }

    /**
     * Shows the query in the sidebar.
     *
     * @param context how the query is shown, or null
     */
    default void openQuery(MTQuery query, String context) {
    }

    default void openStoredQuery(StoredQuery query, String context) {
    }
}
