/*
 * Holds the services the copy and wrap classes draw on: the current store, a REST bridge, and
 * registries of data providers and document sources keyed by id, all replaceable at run time
 * through the protected set, add and remove methods. Store and bridge sit in atomic references and
 * the registries in concurrent maps, so readers on other threads see the latest injected values.
 * Helpers translate between store languages and REST locales and load a model's revision log or
 * revisions from the store, copying each ValueMap into a CopyMTRevisionLogEntryImpl or
 * CopyMTRevisionInfoImpl.
 */
package se.pelrabex.mt.content.wrap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLanguageHeader;
import se.pelrabex.extensions.store.MTRevisionInfo;
import se.pelrabex.extensions.store.MTRevisionLogEntry;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.plugin.MTDataProvider;
import se.pelrabex.mt.rest.RestLocale;
import se.pelrabex.mt.server.ModelService;
import se.pelrabex.mt.server.RevisionService;
import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.mt.store.bridge.StoreRestBridge;

/**
 * Provides information on available data to the copy classes.
 */
public class WrapServices {

    private final AtomicReference<MTStore> store = new AtomicReference<>();
    private final AtomicReference<StoreRestBridge> restBridge = new AtomicReference<>();
    private final Map<String,MTDataProvider> dataProviders = new ConcurrentHashMap<>();
    private final Map<String,DocumentSource> documentSources = new ConcurrentHashMap<>();

    public MTStore getStore() {
        return store.get();
    }

    public StoreRestBridge getRestBridge() {
        return restBridge.get();
    }

    public RestLocale getLocale(MTLanguageHeader language){
        return RestLocale.fromMTLocale(language.getLocale().name());
    }

    public RestLocale getCurrentLocale(){
        // Needs a store to have been set; otherwise get() yields null and the call throws
        // NullPointerException.
        return getLocale(store.get().getCurrentLanguage());
    }

    public MTLanguage getLanguage(RestLocale locale){
        // Matches the language whose combined ISO code equals the locale constant's name, ignoring
        // case; returns null when none matches, and any one of several matches.
        return store.get().getCurrentLanguages()
                .stream()
                .filter(l -> l.getLocale().getCombinedISOCode().equalsIgnoreCase(locale.name()))
                .findAny().orElse(null);
    }

    public Collection<MTDataProvider> getDataProviders(){
        // Returns a snapshot copy, so later registrations do not change a list already handed out.
        return new ArrayList<>(dataProviders.values());
    }

    public Optional<DocumentSource> getDocumentSource(String sourceId){
        return Optional.ofNullable(documentSources.get(sourceId));
    }

    public List<MTRevisionLogEntry> findModelRevisionLog(long id){
        // Asks for a single model id, so at most the first returned map is used.
        List<ValueMap> vmList = getStore().service(ModelService.class).getModels(Arrays.asList(id));
        if(vmList.isEmpty()){
            // Null means no model was found; a model without a revision log gives an empty list
            // instead.
            return null;
        }

        List<MTRevisionLogEntry> revisionLog = new ArrayList<>();
        ValueMap completeModelVM = vmList.get(0);
        List<ValueMap> revisionLogVMList = completeModelVM.getList("revisionLog");
        if(revisionLogVMList != null){
            for(ValueMap logVM : revisionLogVMList){
                // Each entry must be a RevisionLogEntity map or the copy constructor throws.
                revisionLog.add(new CopyMTRevisionLogEntryImpl(getStore(),logVM));
            }
        }
        return revisionLog;
    }

    public List<MTRevisionInfo> findModelRevisions(String uuid){
        // Revisions are looked up only within the store's current repository.
        long repositoryID = getStore().getCurrentRepository().getID();
        List<MTRevisionInfo> result = new ArrayList<>();
        List<ValueMap> valueMaps = getStore().service(RevisionService.class)
                .getModelRevisions(repositoryID, uuid);
        for(ValueMap map : valueMaps){
            result.add(new CopyMTRevisionInfoImpl(getStore(), map));
        }
        return result;
    }

    /*
     * Methods for injecting services.
     */

    protected void setStore(MTStore store) {
        this.store.set(store);
    }

    protected void setRestBridge(StoreRestBridge restBridge) {
        this.restBridge.set(restBridge);
    }

    protected void addDataProvider(MTDataProvider provider){
        // Keyed by the provider UUID's string form, so adding a second provider with the same UUID
        // replaces the first.
        this.dataProviders.put(provider.getProviderUUID().toString(),provider);
    }

    protected void removeDataProvider(MTDataProvider provider){
        // Removes by UUID, so whichever provider is registered under that UUID is dropped, even if
        // it is a different instance.
        this.dataProviders.remove(provider.getProviderUUID().toString());
    }

    protected void addDocumentSource(DocumentSource source){
        // Keyed by source id; a later source with the same id replaces the earlier one, and
        // removal is likewise by id.
        this.documentSources.put(source.getID(),source);
    }

    protected void removeDocumentSource(DocumentSource source){
        this.documentSources.remove(source.getID());
    }
}
