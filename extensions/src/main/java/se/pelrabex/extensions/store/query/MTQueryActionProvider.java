package se.pelrabex.extensions.store.query;

import java.awt.Component;
import java.awt.Point;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JDialog;

import se.pelrabex.extensions.store.MTRemoteChangeHandler;

/**
 * A service offering actions on the values of query results.
 */
public interface MTQueryActionProvider {

    /**
     * @param support access to the result the values are shown in
     * @param values the selected values
     * @return the actions, in groups
     */
    List<List<QueryAction>> getActions(Support support, List<Object> values);

    /**
     * @return the actions shown beside the result for the selected values
     */
    List<QueryAction> getSidebarActions(Support support, List<Object> selectedValues);

    enum Priority {
        LOW,
        NORMAL,
        HIGH
    }

    /**
     * An action on values of type T.
     */
    interface QueryAction<T> {

        String getName();

        Icon getIcon();

        default Priority getPriority() {
            return Priority.NORMAL;
        }

        default Optional<String> getToolTip() {
            return Optional.empty();
        }

        boolean isEnabled();

        /**
         * @param invoker the component the action was started from
         * @param p the point in the invoker where popups are shown
         * @param errorHandler told when the action meets a change made by someone else
         */
        void performAction(Component invoker, Point p, MTRemoteChangeHandler errorHandler);
    }

    /**
     * Collects changes made to locked revisions, so they can be shown together.
     */
    interface RevisionHandler {

        void addLockedRevision(Object value);

        void showLockedRevisions();
    }

    /**
     * What the result an action runs in offers the action.
     */
    interface Support {

        /**
         * @return the ID of the stored query shown, if it is stored
         */
        Optional<String> getQueryID();

        MTQuery getQuery();

        Optional<MTQueryResult> getQueryResult();

        Component getResultComponent();

        boolean isEmptySelection();

        /**
         * @return every value of the result, typed as the caller knows the result type to be
         */
        <T> List<T> getAllValues();

        RevisionHandler createRevisionHandler(Component invoker, Point p);

        /**
         * Shows content in a popup at a point of the invoker.
         *
         * @param onOk run on confirm, or null for no confirm button
         * @param onCancel run on cancel, or null for no cancel button
         * @param inputValid tells whether confirm is allowed; null allows it
         * @param hideable whether the popup hides when it loses focus; otherwise it is modal
         * @param closeOnValidationError whether a confirm with invalid input closes the popup
         */
        JDialog showPopup(JComponent content, Optional<String> description, Runnable onOk, Runnable onCancel,
                Supplier<Boolean> inputValid, Component invoker, Point p, boolean hideable,
                boolean closeOnValidationError);

        /**
         * As showPopup, closing the popup on a confirm with invalid input.
         */
        default JDialog showPopup(JComponent content, Optional<String> description, Runnable onOk, Runnable onCancel,
                Supplier<Boolean> inputValid, Component invoker, Point p, boolean hideable) {
            return showPopup(content, description, onOk, onCancel, inputValid, invoker, p, hideable, true);
        }

        void showError(String errorMessage);

        void valueAdded(Object value);

        void valuesUpdated(List<Object> values);

        void valuesRemoved(List<Object> values);

        /**
         * Runs the query again.
         */
        void resultUpdated();
    }
}
