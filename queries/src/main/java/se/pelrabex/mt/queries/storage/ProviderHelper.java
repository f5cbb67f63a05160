package se.pelrabex.mt.queries.storage;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import se.pelrabex.extensions.store.plugin.MTDataPresenter;
import se.pelrabex.extensions.store.plugin.MTDataProvider;

/**
 * Keeps the data provider services that are bound, and tells listeners when one comes or goes.
 */
public class ProviderHelper {

    private final List<MTDataProvider> providers = new CopyOnWriteArrayList<>();
    private final EventListenerList listeners = new EventListenerList();

    public void addProvider(MTDataProvider provider) {
        providers.add(provider);
        fireChange();
    }

    public void removeProvider(MTDataProvider provider) {
        if (providers.remove(provider)) {
            fireChange();
        }
    }

    /**
     * @param providerUUID the UUID of a data provider, as a string; may be null
     * @return the provider with the UUID, if it is bound and also presents its data
     */
    public Optional<MTDataPresenter> getDataPresenter(String providerUUID) {
        if (providerUUID == null) {
            return Optional.empty();
        }
        return providers.stream()
                .filter(p -> p instanceof MTDataPresenter)
                .filter(p -> providerUUID.equalsIgnoreCase(String.valueOf(p.getProviderUUID())))
                .map(p -> (MTDataPresenter) p)
                .findFirst();
    }

    public void addChangeListener(ChangeListener l) {
        listeners.add(ChangeListener.class, l);
    }

    public void removeChangeListener(ChangeListener l) {
        listeners.remove(ChangeListener.class, l);
    }

    private void fireChange() {
        ChangeEvent evt = new ChangeEvent(this);
        for (ChangeListener l : listeners.getListeners(ChangeListener.class)) {
            l.stateChanged(evt);
        }
    }
}
