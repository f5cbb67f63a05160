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

public interface MTStore {
    void addLanguageListener(MTLanguageListener l);

    void addListListener(MTListListener l);

    void addMTAttributeTypeListener(MTAttributeTypeListener l);

    void addMTDocumentListener(MTDocumentListener listener);

    void addMTDocumentTypeListener(MTDocumentTypeListener listener);

    void addRepositoryStateListener(MTRepositoryStateListener l);

    void addVariableListener(MTVariableListener l);

    MTIterator createBatchIterator(Class mtClass, List<Long> idList);

    MTLanguage getCurrentLanguage();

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

    void removeLanguageListener(MTLanguageListener l);

    void removeListListener(MTListListener l);

    void removeMTAttributeTypeListener(MTAttributeTypeListener l);

    void removeMTDocumentListener(MTDocumentListener listener);

    void removeMTDocumentTypeListener(MTDocumentTypeListener listener);

    void removeRepositoryStateListener(MTRepositoryStateListener l);

    void removeVariableListener(MTVariableListener l);

    <T> T rest(Class<T> service);

    List runUnsafeSQL(String sql);

    <T> T service(Class<T> serviceInterface);

    void setCurrentLanguage(MTLanguage language);
}
