/*
 * Presents a RestObjectImpl through the MTCompleteSymbol interface. Reads of identity, type,
 * variant, title, properties, attributes, breakdowns and custom data go to the wrapped object.
 * Locales come from the services object, and symbol types, variants and plugin data records come
 * from its REST bridge. Attributes are returned as WrappedAttribute instances built on the same
 * services and object. Every member from getDocuments down prints "WrappedObject: " and its own
 * method name to standard output. It then returns null, false, 0 or an empty list, and setters
 * return without touching the wrapped object.
 */
package se.pelrabex.mt.content.wrap;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import se.pelrabex.extensions.content.RestAttribute;
import se.pelrabex.extensions.content.RestModel;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTAttributeHeader;
import se.pelrabex.extensions.store.MTAttributeTypeHeader;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTEditState;
import se.pelrabex.extensions.store.MTExtensionDocument;
import se.pelrabex.extensions.store.MTHistory;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLanguageHeader;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTNamedObject;
import se.pelrabex.extensions.store.MTPermissionGroup;
import se.pelrabex.extensions.store.MTPermissions;
import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.store.MTPluginDataOperations;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTRevisionInfo;
import se.pelrabex.extensions.store.MTRevisionLogEntry;
import se.pelrabex.extensions.store.MTRevisionOperation;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.MTVertex;
import se.pelrabex.extensions.store.MTVertexHeader;
import se.pelrabex.extensions.store.plugin.MTDataProvider;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.mt.content.RestObjectImpl;

/**
 * Holds no cached values: each getter reads the wrapped object at call time, so later changes to
 * that object show through.
 */
public class WrappedObject implements MTCompleteSymbol {

    /**
     * Supplies the current locale, the mapping from language header to locale, and the REST
     * bridge; the same instance is passed into every WrappedAttribute created here.
     */
    private final WrapServices services;
    /**
     * Backs every delegating getter and is handed to each WrappedAttribute, so attribute values
     * are read from this same object.
     */
    private final RestObjectImpl object;

    /**
     * Both references are stored without checks, so a null fails only when a member first
     * dereferences it; for example, getType fails with null services.
     */
    public WrappedObject(WrapServices services, RestObjectImpl object) {
        this.services = services;
        this.object = object;
    }

    public String getUUID() {
        return object.getUUID();
    }

    @Override
    public long getID() {
        // The wrapped object's numeric id serves as the symbol ID, and createPluginData passes
        // this same value on to the bridge.
        return object.getId();
    }

    /**
     * The object type string is also the key for the bridge lookups in getType and getVariant.
     */
    public String getTypeID() {
        return object.getObjectType();
    }

    @Override
    public SymbolType getType() {
        // Resolved through the bridge on every call rather than stored, so the result follows
        // whatever mapping the bridge holds at that moment.
        return services.getRestBridge().getSymbolType(getTypeID());
    }

    @Override
    public SymbolVariant getVariant() {
        // Variants are looked up per type, so the bridge receives both the type ID and the wrapped
        // object's own variant value.
        return services.getRestBridge().getSymbolVariant(getTypeID(), object.getVariant());
    }

    public String getPrefix() {
        return object.getPrefix();
    }

    public String getTitle() {
        // The locale is read at call time, so two calls can return different text if the current
        // locale changes between them.
        return object.getTitle(services.getCurrentLocale());
    }

    public String getTitle(MTLanguageHeader lang) {
        // The services first turn the language header into a locale; the title lookup itself
        // matches the no-argument form.
        return object.getTitle(services.getLocale(lang));
    }

    public String getRawTitle(MTLanguageHeader lang) {
        // Converts the locale the same way as getTitle(lang) but reads the raw title;
        // RestObjectImpl decides how raw and plain titles differ.
        return object.getRawTitle(services.getLocale(lang));
    }

    public String getRawTitle() {
        return object.getRawTitle(services.getCurrentLocale());
    }

    public Set<String> getPropertyProviders() {
        // These provider names are the keys that getPropertyKeys and getProperty accept.
        return object.getPropertyProviders();
    }

    public Set<String> getPropertyKeys(String provider) {
        Map<String, String> props = object.getProperties(provider);
        // Returns null, not an empty set, for a provider with no property map; otherwise the
        // result is the key view of the map getProperties returned.
        return props == null ? null : props.keySet();
    }

    public String getProperty(String provider, String name) {
        Map<String, String> props = object.getProperties(provider);
        // Returns null in two cases a caller cannot tell apart here: the provider has no map, or
        // the map has no entry for name.
        return props == null ? null : props.get(name);
    }

    public List<MTAttribute> getAttributes(Predicate<MTAttribute> filter) {
        // The candidates are the keys of the value map for the current locale, so only attributes
        // with an entry in that locale are listed. Each one is wrapped first and the filter then
        // tests the wrapper; a null filter keeps all of them. The order follows the map's key
        // order, and each call builds fresh wrappers.
        return object.getAttributeValues(services.getCurrentLocale()).keySet().stream()
                .map(attr -> (MTAttribute) new WrappedAttribute(services, attr, object))
                .filter(attr -> filter == null || filter.test(attr))
                .collect(Collectors.toList());
    }

    public MTAttribute getAttribute(MTAttributeTypeHeader type) throws IllegalArgumentException {
        // type must be non-null because its ID is read directly; the attribute definition comes
        // from the object's context under that ID.
        RestAttribute attr = object.context().attribute(type.getID());
        // Gives null both when the context knows no attribute with that ID and when the attribute
        // exists but has no value in the current locale; only an attribute with a present value
        // gets wrapped.
        return Optional.ofNullable(attr)
                .filter(a -> object.getAttributeValue(a, services.getCurrentLocale()) != null)
                .map(a -> (MTAttribute) new WrappedAttribute(services, a, object))
                .orElse(null);
    }

    public Object getPluginData(MTDataProvider provider) {
        // A null provider reads as no data rather than failing.
        if (provider != null) {
            // Custom data is keyed by the string form of the provider's UUID, the same key
            // setPluginData writes under.
            return object.getCustomData(provider.getProviderUUID().toString());
        }
        return null;
    }

    public void setPluginData(MTDataProvider provider, Object data) {
        // A null provider makes the call a silent no-op, mirroring getPluginData.
        if (provider != null) {
            object.setCustomData(provider.getProviderUUID().toString(), data);
        }
    }

    public MTPluginData createPluginData(MTDataProvider provider, String key) {
        // Unlike the two methods above, provider is dereferenced without a null check. The bridge
        // receives the provider UUID string, the key and this symbol's numeric ID, and the
        // remaining arguments are fixed at null and true.
        return services.getRestBridge().createPluginData(
                provider.getProviderUUID().toString(),
                key,
                null,
                getID(),
                null,
                null,
                null,
                true
        );
    }


    public String getReferenceID() {
        // The reference ID is the wrapped object's web id.
        return object.getWebId();
    }

    public Collection<String> getBreakdownUUIDs() {
        // Builds a new list of breakdown model UUIDs on each call, so changing the list does not
        // change the wrapped object's breakdowns.
        return object.getBreakdowns().stream().map(RestModel::getUUID).collect(Collectors.toList());
    }

    public List<MTDocument> getDocuments() {
        // new Object() {} declares an anonymous class inside this method, so getEnclosingMethod
        // names this method and the line prints, for example, "WrappedObject: getDocuments". Every
        // member below repeats this statement, so each call leaves one such line on standard
        // output.
        System.out.println("WrappedObject: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        // List.of() is immutable and empty: callers can iterate it, but adding to it throws
        // UnsupportedOperationException. Every other list-returning member below returns null
        // instead.
        return List.of();
    }

    public List<MTExtensionDocument> getExtensionDocuments(String provider) {
        System.out.println("WrappedObject: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        // Returns null for any provider, so callers must check for null before iterating.
        return null;
    }

    public Set<String> getExtensionDocumentProviders() {
        System.out.println("WrappedObject: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        // Returns null, so code that loops over extension document providers has to guard against
        // it.
        return null;
    }

    public MTCompleteSymbol copy() {
        System.out.println("WrappedObject: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        // Callers receive null in place of a copied symbol and must not dereference the result.
        return null;
    }

    public MTEditState getEditState() {
        System.out.println("WrappedObject: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        // No edit state is reported.
        return null;
    }

    public boolean canUserRead() {
        System.out.println("WrappedObject: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        // Read permission is reported as false for every caller and every object.
        return false;
    }

    public boolean canUserWrite() {
        System.out.println("WrappedObject: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        // Write permission is likewise false, independent of the user.
        return false;
    }

    public MTUserHeader getOwner() {
        System.out.println("WrappedObject: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        // No owner is reported, and getOwnerName below returns null as well.
        return null;
    }

    public MTPermissionGroup getGroup() {
        System.out.println("WrappedObject: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        // No permission group is reported, and getGroupTitle also returns null.
        return null;
    }

    public MTUserHeader getLastModifiedBy() {
        System.out.println("WrappedObject: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return null;
    }

    /**
     * The user passed here is dropped, so getLastModifiedBy keeps returning null after this call.
     */
    public void setLastModifiedBy(MTUserHeader user) {
        System.out.println("WrappedObject: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
    }

    public MTUserHeader getCreatedBy() {
        System.out.println("WrappedObject: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return null;
    }

    /**
     * Likewise, getCreatedBy stays null after this call.
     */
    public void setCreatedBy(MTUserHeader user) {
        System.out.println("WrappedObject: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
    }

    public MTPermissions getPermissions() {
        System.out.println("WrappedObject: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        // Returns null, and neither setPermissions overload changes that.
        return null;
    }

    public void setPermissions(MTPermissions permissions) {
        System.out.println("WrappedObject: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
    }

    /**
     * Behaves like the MTPermissions overload: it only prints.
     */
    public void setPermissions(int permissions) {
        System.out.println("WrappedObject: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
    }

    /**
     * Timestamps passed to this setter and to setCreated are dropped, so getLastModified and
     * getCreated keep returning null.
     */
    public void setLastModified(Date date) {
        System.out.println("WrappedObject: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
    }

    public void setCreated(Date date) {
        System.out.println("WrappedObject: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
    }

    /**
     * Property writes are not forwarded to the wrapped object, so getProperty keeps returning the
     * values RestObjectImpl already holds.
     */
    public void setProperty(String provider, String name, String value) {
        System.out.println("WrappedObject: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
    }

    /**
     * Likewise, a removed property stays readable through getProperty.
     */
    public void removeProperty(String provider, String name) {
        System.out.println("WrappedObject: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
    }

    public List<MTRevisionLogEntry> getRevisionLog() {
        System.out.println("WrappedObject: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        // No revision log is available; the result is null, not an empty list.
        return null;
    }

    /**
     * Breakdown UUIDs given here are ignored, and getBreakdownUUIDs still reports the wrapped
     * object's breakdowns.
     */
    public void setBreakdownUUIDs(Collection<String> models) {
        System.out.println("WrappedObject: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
    }

    /**
     * Type changes are ignored, and getType keeps resolving from the wrapped object's object type
     * string.
     */
    public void setType(SymbolType type) {
        System.out.println("WrappedObject: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
    }

    /**
     * Neither setTitle overload changes what getTitle and getRawTitle return.
     */
    public void setTitle(String title) {
        System.out.println("WrappedObject: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
    }

    public void setTitle(MTLanguageHeader lang, String title) {
        System.out.println("WrappedObject: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
    }

    /**
     * getReferenceID keeps returning the web id regardless of this call.
     */
    public void setReferenceID(String referenceID) {
        System.out.println("WrappedObject: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
    }

    /**
     * getVariant keeps resolving the wrapped object's own variant.
     */
    public void setVariant(SymbolVariant variant) {
        System.out.println("WrappedObject: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
    }

    public void setOwner(MTUserHeader owner) {
        System.out.println("WrappedObject: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
    }

    public void setGroup(MTPermissionGroup group) {
        System.out.println("WrappedObject: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
    }

    public void setTranslated(MTLanguage lang, boolean translated) {
        System.out.println("WrappedObject: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
    }

    /**
     * After this call and setPrefixLocked, getPrefix still returns the wrapped object's prefix and
     * isPrefixLocked still returns false.
     */
    public void setPrefix(String prefix) {
        System.out.println("WrappedObject: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
    }

    public void setPrefixLocked(boolean locked) {
        System.out.println("WrappedObject: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
    }

    /**
     * Documents added here never appear in getDocuments, which returns the empty list on every
     * call.
     */
    public void addDocument(MTDocument document) {
        System.out.println("WrappedObject: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
    }

    public void removeDocument(MTDocumentHeader document) {
        System.out.println("WrappedObject: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
    }

    /**
     * Declares MTAccessException but returns normally after printing; nothing is queued and the
     * handler is never called.
     */
    public void queueSave(MTRemoteChangeHandler exceptionHandler) throws MTAccessException {
        System.out.println("WrappedObject: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
    }

    /**
     * Completes without throwing either declared exception.
     */
    public void save() throws MTAccessException, MTRemoteChangeException {
        System.out.println("WrappedObject: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
    }

    public boolean hasPluginData() {
        System.out.println("WrappedObject: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        // Reports false even after setPluginData has stored custom data on the wrapped object.
        return false;
    }

    /**
     * The lock, change, create and revert revision operations each return null rather than an
     * operation object.
     */
    public MTRevisionOperation lockRevision() {
        System.out.println("WrappedObject: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return null;
    }

    public MTRevisionOperation changeRevision() {
        System.out.println("WrappedObject: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return null;
    }

    public MTRevisionOperation createRevision() {
        System.out.println("WrappedObject: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return null;
    }

    public MTRevisionOperation revertToRevision(MTRevisionInfo rev) {
        System.out.println("WrappedObject: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return null;
    }

    public String getGroupTitle() {
        System.out.println("WrappedObject: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return null;
    }

    /**
     * No current revision is reported.
     */
    public MTRevisionInfo getRevision() {
        System.out.println("WrappedObject: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return null;
    }

    /**
     * expand returns null, not a symbol.
     */
    public MTSymbol expand() throws MTAccessException {
        System.out.println("WrappedObject: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return null;
    }

    /**
     * Returns false and throws neither declared exception.
     */
    public boolean remove() throws MTAccessException, MTRemoteChangeException {
        System.out.println("WrappedObject: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return false;
    }

    /**
     * The result is a null Long, so unboxing it into a long throws NullPointerException.
     */
    public Long restore() {
        System.out.println("WrappedObject: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return null;
    }

    /**
     * Returns normally without throwing either declared exception.
     */
    public void lock() throws MTAccessException, MTRemoteChangeException {
        System.out.println("WrappedObject: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
    }

    public void releaseLock() {
        System.out.println("WrappedObject: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
    }

    /**
     * The find methods from here through findRevisions each return null, and none of them throws
     * the declared MTAccessException.
     */
    public List<MTAttribute> findAttributes() throws MTAccessException {
        System.out.println("WrappedObject: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return null;
    }

    public MTAttribute findAttributeByType(String typeUUID) throws MTAccessException {
        System.out.println("WrappedObject: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return null;
    }

    public List<MTAttributeHeader> findAttributeHeaders() throws MTAccessException {
        System.out.println("WrappedObject: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return null;
    }

    /**
     * Returns null even though getBreakdownUUIDs reads breakdowns from the wrapped object.
     */
    public List<MTModel> findBreakdowns() throws MTAccessException {
        System.out.println("WrappedObject: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return null;
    }

    public List<MTModelHeader> findBreakdownHeaders() throws MTAccessException {
        System.out.println("WrappedObject: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return null;
    }

    public List<Long> findDocumentIDs() throws MTAccessException {
        System.out.println("WrappedObject: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return null;
    }

    public MTIterator<MTDocument> findDocuments() throws MTAccessException {
        System.out.println("WrappedObject: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return null;
    }

    public MTIterator<MTDocumentHeader> findDocumentHeaders() throws MTAccessException {
        System.out.println("WrappedObject: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return null;
    }

    public List<MTExtensionDocument> findExtensionDocuments(String provider) throws MTAccessException {
        System.out.println("WrappedObject: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return null;
    }

    public MTIterator<MTVertex> findVertices() throws MTAccessException {
        System.out.println("WrappedObject: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return null;
    }

    public MTIterator<MTVertexHeader> findVertexHeaders() throws MTAccessException {
        System.out.println("WrappedObject: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return null;
    }

    public Map<Long, Boolean> findParticipatesInModelIDs() throws MTAccessException {
        System.out.println("WrappedObject: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return null;
    }

    public Map<MTModelHeader, Boolean> findParticipatesInModels() throws MTAccessException {
        System.out.println("WrappedObject: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return null;
    }

    public List<Long> findEdgeIDs() throws MTAccessException {
        System.out.println("WrappedObject: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return null;
    }

    public List<Long> findResponsibleForDocumentIDs() throws MTAccessException {
        System.out.println("WrappedObject: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return null;
    }

    /**
     * Data stored through setPluginData is not returned here; the result is null for any provider
     * and key.
     */
    public Collection<MTPluginData> findPluginData(MTDataProvider provider, String key) throws MTAccessException {
        System.out.println("WrappedObject: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return null;
    }

    public List<MTRevisionInfo> findRevisions() {
        System.out.println("WrappedObject: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return null;
    }

    /**
     * load returns null rather than this or a fresh symbol.
     */
    public MTCompleteSymbol load() {
        System.out.println("WrappedObject: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return null;
    }

    /**
     * No bulk operations object is provided.
     */
    public MTPluginDataOperations getPluginDataBulkOperations() {
        System.out.println("WrappedObject: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return null;
    }

    public List<MTPluginDataOperations.Data> getNewPluginData() {
        System.out.println("WrappedObject: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return null;
    }

    /**
     * Plugin data and relations passed to the two setters are dropped, and their getters return
     * null.
     */
    public void setNewPluginData(List<MTPluginDataOperations.Data> data) {
        System.out.println("WrappedObject: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
    }

    public List<MTPluginDataOperations.Relation> getNewPluginRelations() {
        System.out.println("WrappedObject: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return null;
    }

    public void setNewPluginRelations(List<MTPluginDataOperations.Relation> relations) {
        System.out.println("WrappedObject: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
    }

    /**
     * Returns false whether or not setPrefixLocked was called.
     */
    public boolean isPrefixLocked() {
        System.out.println("WrappedObject: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return false;
    }

    /**
     * Both isTranslated forms return false, for any language and regardless of setTranslated.
     */
    public boolean isTranslated() {
        System.out.println("WrappedObject: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return false;
    }

    public boolean isTranslated(MTLanguage lang) {
        System.out.println("WrappedObject: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return false;
    }

    /**
     * Both dates, last modified and created, are null.
     */
    public Date getLastModified() {
        System.out.println("WrappedObject: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return null;
    }

    public Date getCreated() {
        System.out.println("WrappedObject: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return null;
    }

    public String getOwnerName() {
        System.out.println("WrappedObject: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return null;
    }

    /**
     * Reports false regardless of lock or lockRevision calls.
     */
    public boolean isRevisionLocked() {
        System.out.println("WrappedObject: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return false;
    }

    public String getLastModifiedByName() {
        System.out.println("WrappedObject: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return null;
    }

    /**
     * Every pair compares as equal, including objects with different titles.
     */
    @Override
    public int compareTo(MTNamedObject o) {
        System.out.println("WrappedObject: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return 0;
    }

    public MTHistory getHistory() {
        System.out.println("WrappedObject: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        // No history object is returned.
        return null;
    }
}
