package se.pelrabex.mt.ui.search;

import java.util.EventListener;

/**
 * Told about the course of the searches of a {@link UISearchModel}.
 */
public interface UISearchListener extends EventListener {

    void searchStarted();

    void searchFinished();

    /**
     * The search was reset, so nothing is filtered any more.
     */
    void searchReset();
}
