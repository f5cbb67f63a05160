package se.pelrabex.mt.ui.search;

import java.util.EventListener;

/**
 * Told when the search context of a {@link UIContextPanel} changes.
 */
public interface UIContextListener extends EventListener {

    void contextChanged();
}
