package se.pelrabex.extensions.ui.widgets;

import java.util.List;

/**
 * Told how a chooser dialog ended.
 *
 * @param <T> the items chosen
 */
public interface ChooserDialogCallback<T> {

    /**
     * The user closed the dialog without choosing.
     */
    void cancelled();

    void done(List<T> chosenValues);
}
