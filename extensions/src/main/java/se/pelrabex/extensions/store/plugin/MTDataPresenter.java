package se.pelrabex.extensions.store.plugin;

import se.pelrabex.extensions.store.MTPluginData;

public interface MTDataPresenter<T> {
    T getPresentable(MTPluginData data);

    void remove(T presentable);
}
