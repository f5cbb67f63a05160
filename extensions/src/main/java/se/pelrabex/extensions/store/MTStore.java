/*
 * Declares the client's entry point to the connected repository. It hands out the model, symbol,
 * document, user and notification stores, the server and the repository connection. It reports the
 * current repository, workspace, user, languages and permission groups. Change listeners for
 * languages, lists, attribute types, documents, document types, repository state and variables are
 * registered and removed in matching add and remove pairs, and isConnected, isLocal and isRemote
 * describe the connection.
 */
package se.pelrabex.extensions.store;

import java.util.List;
import java.util.Set;

import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.extensions.store.event.MTAttributeTypeListener;
import se.pelrabex.extensions.store.event.MTDocumentListener;
import se.pelrabex.extensions.store.event.MTDocumentTypeListener;
import se.pelrabex.extensions.store.event.MTLanguageListener;
import se.pelrabex.extensions.store.event.MTListListener;
import se.pelrabex.extensions.store.event.MTRepositoryStateListener;
import se.pelrabex.extensions.store.event.MTVariableListener;

/**
 * The client's access to the repository it is connected to: languages, models, symbols, documents
 * and the other stored objects, and the listeners told about their changes.
 */
public interface MTStore {

    /**
     * Reloads the current color scheme of the repository.
     */
    void updateColorScheme();

    /**
     * Each listener kind has an add method here and a remove method below that takes the same
     * listener type.
     */
    void addLanguageListener(MTLanguageListener languageListener);

    void addListListener(MTListListener listListener);

    void addMTAttributeTypeListener(MTAttributeTypeListener attributeTypeListener);

    void addMTDocumentListener(MTDocumentListener listener);

    void addMTDocumentTypeListener(MTDocumentTypeListener listener);

    void addRepositoryStateListener(MTRepositoryStateListener repositoryStateListener);

    void addVariableListener(MTVariableListener variableListener);

    /**
     * Uses raw Class and MTIterator types, so the elements come back unchecked and the caller must
     * cast them to the class it passed.
     */
    MTIterator createBatchIterator(Class mtClass, List<Long> idList);

    MTLanguage getCurrentLanguage();

    /**
     * A list of languages, unlike getCurrentLanguage, which returns the single language that
     * setCurrentLanguage sets.
     */
    List<MTLanguage> getCurrentLanguages();

    MTPermissionGroup getCurrentPermissionGroup();

    Set<MTPermissionGroup> getCurrentPermissionGroups();

    MTRepository getCurrentRepository();

    MTUser getCurrentUser();

    MTWorkspace getCurrentWorkspace();

    MTDocumentStore getDocumentStore();

    MTModelStore getModelStore();

    MTNotificationStore getNotificationStore();

    MTRepositoryConnection getRepositoryConnection();

    MTServer getServer();

    MTSymbolStore getSymbolStore();

    MTUserStore getUserStore();

    boolean isConnected();

    boolean isLocal();

    boolean isRemote();

    void removeLanguageListener(MTLanguageListener languageListener);

    void removeListListener(MTListListener listListener);

    void removeMTAttributeTypeListener(MTAttributeTypeListener attributeTypeListener);

    void removeMTDocumentListener(MTDocumentListener listener);

    void removeMTDocumentTypeListener(MTDocumentTypeListener listener);

    void removeRepositoryStateListener(MTRepositoryStateListener repositoryStateListener);

    void removeVariableListener(MTVariableListener variableListener);

    <T> T rest(Class<T> service);

    /**
     * Returns a raw List, so the element type of the rows is not checked at compile time.
     */
    List runUnsafeSQL(String sql);

    <T> T service(Class<T> serviceInterface);

    /**
     * Changes the single language reported by getCurrentLanguage; the list from
     * getCurrentLanguages is separate.
     */
    void setCurrentLanguage(MTLanguage language);
}
