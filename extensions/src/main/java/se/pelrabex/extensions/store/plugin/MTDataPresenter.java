package se.pelrabex.extensions.store.plugin;

import se.pelrabex.extensions.store.MTPluginData;

/**
 * Shows the plug-in data of a data provider as objects of its own.
 *
 * @param <T> the type of the shown objects
 */
public interface MTDataPresenter<T> {

    /**
     * @return the object shown for the data
     */
    T getPresentable(MTPluginData data);

    /**
     * @return whether the shown objects can be removed by the user
     */
    boolean isRemovable();

    void remove(T presentable);
}
