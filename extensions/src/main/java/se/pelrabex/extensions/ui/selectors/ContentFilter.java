package se.pelrabex.extensions.ui.selectors;

import javax.swing.JComponent;
import javax.swing.event.ChangeListener;

import se.pelrabex.extensions.store.query.MTQuery;

/**
 * A search field that narrows the content a selector shows.
 */
public interface ContentFilter {

    JComponent getFilterComponent();

    /**
     * Listeners are told when the filter text changes.
     */
    void addChangeListener(ChangeListener l);

    void removeChangeListener(ChangeListener l);

    /**
     * @return whether the filter narrows the content now
     */
    boolean isFiltering();

    /**
     * @return the query for the content the filter lets through
     */
    MTQuery filterContent();

    void setEditable(boolean editable);

    void requestFocus();

    /**
     * @return whether a change of the text waits to be applied
     */
    boolean isSearchTimerRunning();
}
