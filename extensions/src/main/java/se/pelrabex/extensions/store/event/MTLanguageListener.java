package se.pelrabex.extensions.store.event;

import java.util.EventListener;


import se.pelrabex.extensions.store.MTLanguage;

/**
 * Notified when the languages of the current repository change.
 */
public interface MTLanguageListener extends EventListener {

    void languageAdded(MTLanguage language);

    void languageEdited(MTLanguage language);

    void languageRemoved(MTLanguage language);

    /**
     * The current language of the store changed.
     */
    void languageChanged(MTLanguage oldLanguage, MTLanguage newLanguage);
}
