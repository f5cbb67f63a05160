/*
 * Resolves references met while an import file is read, and caches entities stored during the
 * import so that later references can find them. getReferencedEntity answers users, permission
 * groups and layer types straight from the store or the layer mapping. For other types it tries
 * the per-class cache, and only on a miss looks in the current repository or workspace for
 * documents, symbols and models. putEntity fills the cache and stores documents, models and
 * symbols as proxies built from values read at that moment. A registered StubGenerator supplies an
 * entity for a key the cache lacks, and an unresolvable symbol key yields a saved symbol titled
 * "[Unreadable]".
 */
package se.pelrabex.mt.imp;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTGroup;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.plugin.MTDataProvider;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.xml.ReferenceResolver;

/**
 * A class for storing and retrieving entities referenced from an imported
 * file during an import operation.
 */
public class ImportEntityResolver implements ReferenceResolver {

    /**
     * The importer supplies the store, the user strategy, the layer mapping and the context whose
     * data providers the symbol proxies snapshot.
     */
    private final MTImporter importer;
    /**
     * Optional; while it is null a missing symbol is still replaced, but no warning is reported.
     */
    private ImportCallback importCallback;
    /**
     * Keyed by entity class; each value maps entity keys to entities of that class and is created
     * lazily by getMap, so raw types let one field hold maps of differing element types.
     */
    private final Map<Class, Map> cache = new HashMap<>();
    /**
     * Per-class stub factories, consulted by getCachedEntity only when the cache has no entry for
     * a key.
     */
    private final Map<Class, StubGenerator> stubGenerators = new HashMap<>();

    public ImportEntityResolver(MTImporter importer) {
        this.importer = importer;
    }

    /**
     * May be set or replaced at any time; later missing-symbol warnings go to the new callback,
     * and null turns them off.
     */
    public void setImportCallback(ImportCallback importCallback) {
        this.importCallback = importCallback;
    }

    /**
     * Users come from the store only under the CURRENT_USER strategy and otherwise fall through to
     * the cache. Groups map to the current permission group and layer types go through the layer
     * mapping by their key in the file, so neither reaches the cache. A document or model not
     * found anywhere yields null, while a symbol not found is created.
     */
    @Override
    public <T> T getReferencedEntity(Class<T> entityClass, String entityKey) {
        if (entityClass == MTUser.class && importer.getUserStrategy() == MTImporter.UserStrategy.CURRENT_USER) {
            return (T) importer.getStore().getCurrentUser();
        }
        if (entityClass == MTGroup.class) {
            return (T) importer.getStore().getCurrentPermissionGroup();
        }
        if (entityClass == MTLayerType.class) {
            // getMappedLayer gives null for a key the file's layer table did not hold, and that
            // null is returned as is.
            return (T) importer.getLayerMapping().getMappedLayer(entityKey);
        }

        // The cache and any stub generator come first, so an entity put during this import wins
        // over one found in the store.
        T entity = getCachedEntity(entityClass, entityKey);

        if (entity == null) {
            if (entityClass == MTDocument.class) {
                entity = (T) importer.getStore().getCurrentRepository().findDocument(entityKey);
            }
            if (entityClass == MTCompleteSymbol.class) {
                // When the workspace lookup by key fails, restoreSymbol is asked for an id, and
                // only a non-null id is resolved through the symbol store.
                MTSymbol symbol = importer.getStore().getCurrentWorkspace().findSymbol(entityKey);
                if (symbol == null) {
                    Long id = importer.getStore().getCurrentWorkspace().restoreSymbol(entityKey);
                    if (id != null) {
                        symbol = importer.getStore().getSymbolStore().findSymbol(id);
                    }
                }
                if (symbol != null) {
                    // load turns the found symbol into the complete symbol the caller asked for.
                    entity = (T) symbol.load();
                }
                else {
                    // broken reference - create dummy symbol
                    MTCompleteSymbol unreadableSymbol = importer.getStore().getCurrentWorkspace().createSymbol(new UnknownVariant(), entityKey);
                    importer.getStore().getCurrentLanguages().forEach(language -> unreadableSymbol.setTitle(language, "[Unreadable]"));
                    try {
                        // The symbol must be saved before it is returned; a failure is rethrown
                        // unchecked with the key in the message, ending the lookup.
                        unreadableSymbol.save();
                    }
                    catch (Exception ex) {
                        throw new RuntimeException("Missing object " + entityKey + ", failed to create dummy object", ex);
                    }

                    entity = (T) unreadableSymbol;

                    // Reported only after a successful save, so a failed save never produces a
                    // warning.
                    if (importCallback != null) {
                        importCallback.warning(ImportCallback.WarningType.MISSING_SYMBOL, entityKey);
                    }
                }

            }
            // A model missing from the workspace stays null; unlike symbols, no replacement is
            // created.
            if (entityClass == MTCompleteModel.class) {
                MTModel model = importer.getStore().getCurrentWorkspace().findModel(entityKey);
                if (model != null) {
                    entity = (T) model.load();
                }
            }
        }
        return entity;
    }

    /**
     * Documents, complete models and complete symbols are stored as proxies answering from values
     * read now, so later changes to the passed object do not alter what those getters return.
     * Other entities are stored as given, and an existing key is overwritten.
     */
    @Override
    public <T> void putEntity(Class<T> type, String entityKey, T entity) {

        // ensure that the stored object won't be changed out from under us
        if (entity instanceof MTDocument) {
            entity = (T) createDocumentReference((MTDocument) entity);
        }
        else if (entity instanceof MTCompleteModel) {
            entity = (T) createModelReference((MTCompleteModel) entity);
        }
        else if (entity instanceof MTCompleteSymbol) {
            entity = (T) createSymbolReference((MTCompleteSymbol) entity);
        }

        // The entry is filed under the type argument, not the entity's runtime class, so lookups
        // must use that same class.
        getMap(type).put(entityKey, entity);
    }

    @Override
    public <T> void removeEntity(Class<T> type, String entityKey) {
        // Removing a key that is absent does nothing beyond creating the empty class map if
        // needed.
        getMap(type).remove(entityKey);
    }

    @Override
    public <T> T getCachedEntity(Class<T> type, String entityKey) {
        if (type == MTUser.class) {
            entityKey = entityKey.trim().toLowerCase();
        }
        T entity = getMap(type).get(entityKey);
        if (entity == null && stubGenerators.containsKey(type)) {
            entity = (T) stubGenerators.get(type).generateStub(entityKey);
        }

        return entity;
    }

    /**
     * Null removes the generator for the type; a non-null generator replaces any earlier one.
     */
    public <T> void setStubGenerator(Class<T> type, StubGenerator<T> generator) {
        if (generator == null) {
            stubGenerators.remove(type);
        }
        else {
            stubGenerators.put(type, generator);
        }
    }

    /**
     * Creates and registers an empty map on the first use of a class, so callers never get null.
     */
    private <T> Map<String, T> getMap(Class<T> type) {
        Map<String, T> map = cache.get(type);
        if (map == null) {
            map = new HashMap<>();
            cache.put(type, map);
        }

        return map;
    }

    /**
     * Reads id, UUID, title, icon and last-modified date once and returns a proxy that answers
     * those getters from the read values. equals is true for any MTDocumentHeader with the same
     * UUID, and hashCode is the UUID's hash, so two references to one document are equal. Every
     * other call, toString included, throws UnsupportedOperationException.
     */
    private MTDocument createDocumentReference(MTDocument source) {
        final long id = source.getID();
        final String uuid = source.getUUID();
        final String title = source.getTitle();
        final URL icon = source.getIcon();
        final java.util.Date lastModified = source.getLastModified();

        return (MTDocument) Proxy.newProxyInstance(
                getClass().getClassLoader(),
                new Class[]{MTDocument.class},
                new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                // Dispatch is by method name only, so every overload of a name gets the same
                // answer.
                if ("getID".equals(method.getName())) {
                    return id;
                }
                if ("getUUID".equals(method.getName())) {
                    return uuid;
                }
                if ("getTitle".equals(method.getName())) {
                    return title;
                }
                if ("getIcon".equals(method.getName())) {
                    return icon;
                }
                if ("equals".equals(method.getName())) {
                    // A null argument fails the instanceof test and yields false.
                    if (args[0] instanceof MTDocumentHeader) {
                        return uuid.equals(((MTDocumentHeader) args[0]).getUUID());
                    }
                    return false;
                }
                if ("hashCode".equals(method.getName())) {
                    return uuid.hashCode();
                }
                if ("getLastModified".equals(method.getName())) {
                    return lastModified;
                }
                throw new UnsupportedOperationException("Call not supported: " + method.getName());
            }
        });
    }

    /**
     * Works like the document proxy, with the model type in place of the icon and equality by UUID
     * against any MTModelHeader.
     */
    private MTCompleteModel createModelReference(MTCompleteModel source) {
        final long id = source.getID();
        final String uuid = source.getUUID();
        final ModelType type = source.getType();
        final String title = source.getTitle();
        final java.util.Date lastModified = source.getLastModified();

        return (MTCompleteModel) Proxy.newProxyInstance(
                getClass().getClassLoader(),
                new Class[]{MTCompleteModel.class},
                new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                if ("getID".equals(method.getName())) {
                    return id;
                }
                if ("getUUID".equals(method.getName())) {
                    return uuid;
                }
                if ("getTitle".equals(method.getName())) {
                    return title;
                }
                if ("getType".equals(method.getName())) {
                    return type;
                }
                if ("equals".equals(method.getName())) {
                    if (args[0] instanceof MTModelHeader) {
                        return uuid.equals(((MTModelHeader) args[0]).getUUID());
                    }
                    return false;
                }
                if ("hashCode".equals(method.getName())) {
                    return uuid.hashCode();
                }
                if ("getLastModified".equals(method.getName())) {
                    return lastModified;
                }
                throw new UnsupportedOperationException("Call not supported: " + method.getName());
            }
        });
    }

    /**
     * Snapshots titles and raw titles for each current language. For each data provider in the
     * import context it stores the symbol's plugin data and a dummy plugin data object made with
     * the key "dummy-key". Unknown calls are logged and return null, whereas the other two proxies
     * throw.
     */
    private MTCompleteSymbol createSymbolReference(MTCompleteSymbol source) {
        final long id = source.getID();
        final String uuid = source.getUUID();
        final SymbolType type = source.getType();
        final String typeID = source.getTypeID();
        final SymbolVariant variant = source.getVariant();
        final Map<MTLanguage, String> titles = new HashMap<>();
        final Map<MTLanguage, String> rawTitles = new HashMap<>();

        // Only languages current at this moment are captured; asking for any other language gives
        // null.
        importer.getStore().getCurrentLanguages().forEach((lang) -> {
            titles.put(lang, source.getTitle(lang));
            rawTitles.put(lang, source.getRawTitle(lang));
        });
        final java.util.Date lastModified = source.getLastModified();
        final Map<String, Object> pluginData = new HashMap<>();
        final Map<String, MTPluginData> dummyData = new HashMap<>();
        // Keys are provider UUID strings, matching how the proxy looks providers up later.
        for (MTDataProvider provider : importer.getContext().getDataProviders()) {
            String providerId = provider.getProviderUUID().toString();
            pluginData.put(providerId, source.getPluginData(provider));
            // The dummy object is kept so that the proxy's createPluginData can delegate to it
            // with the requested key.
            dummyData.put(providerId, source.createPluginData(provider, "dummy-key"));
        }

        return (MTCompleteSymbol) Proxy.newProxyInstance(
                getClass().getClassLoader(),
                new Class[]{MTCompleteSymbol.class},
                new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

                if ("getID".equals(method.getName())) {
                    return id;
                }
                if ("getUUID".equals(method.getName())) {
                    return uuid;
                }
                if ("getTitle".equals(method.getName())) {
                    // Without a language argument the store's current language at call time is
                    // used, so the answer follows later changes of the current language.
                    if (args != null && args.length > 0 && args[0] instanceof MTLanguage) {
                        return titles.get((MTLanguage) args[0]);
                    }
                    else {
                        return titles.get(importer.getStore().getCurrentLanguage());
                    }
                }
                if ("getRawTitle".equals(method.getName())) {
                    if (args != null && args.length > 0 && args[0] instanceof MTLanguage) {
                        return rawTitles.get((MTLanguage) args[0]);
                    }
                    else {
                        return rawTitles.get(importer.getStore().getCurrentLanguage());
                    }
                }
                if ("getType".equals(method.getName())) {
                    return type;
                }
                if ("getTypeID".equals(method.getName())) {
                    return typeID;
                }
                if ("getVariant".equals(method.getName())) {
                    return variant;
                }
                if ("equals".equals(method.getName())) {
                    if (args[0] instanceof MTSymbolHeader) {
                        return uuid.equals(((MTSymbolHeader) args[0]).getUUID());
                    }
                    return false;
                }
                if ("hashCode".equals(method.getName())) {
                    return uuid.hashCode();
                }
                if ("getLastModified".equals(method.getName())) {
                    return lastModified;
                }
                if ("getPluginData".equals(method.getName())) {
                    MTDataProvider provider = (MTDataProvider) args[0];
                    // A provider whose UUID was not snapshotted gives null.
                    return pluginData.get(provider.getProviderUUID().toString());
                }
                if ("setPluginData".equals(method.getName())) {
                    MTDataProvider provider = (MTDataProvider) args[0];
                    // Writes go only into the proxy's own map; the source symbol is left
                    // untouched.
                    pluginData.put(provider.getProviderUUID().toString(), args[1]);
                    return null;
                }
                if ("createPluginData".equals(method.getName())) {
                    MTDataProvider provider = (MTDataProvider) args[0];
                    String key = (String) args[1];

                    // Decided by the id read when the proxy was built; the message treats 0 as a
                    // symbol not yet saved.
                    if (id == 0) {
                        throw new IllegalStateException("Trying to create plugin data "
                                + "for a symbol that has not been saved.");
                    }
                    if (provider == null) {
                        throw new IllegalArgumentException("No data provider supplied.");
                    }

                    String providerId = provider.getProviderUUID().toString();
                    // A provider added after the snapshot has no dummy object, so null is
                    // returned.
                    if (dummyData.containsKey(providerId)) {
                        return dummyData.get(providerId).createPluginData(key);
                    }
                    else {
                        return null;
                    }

                }
                // For a method with a primitive return type, returning null from the handler makes
                // the proxy call throw NullPointerException.
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Call not supported: {0}", method.getName());
                return null;
            }
        });
    }

    /**
     * Builds an entity for a key with no cached entry; getCachedEntity returns it without caching
     * it.
     */
    public interface StubGenerator<T> {

        T generateStub(String entityKey);
    }
}
