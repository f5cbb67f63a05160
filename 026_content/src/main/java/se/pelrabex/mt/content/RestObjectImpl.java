/*
 * Wraps one object's JSON record, the symbol-level counterpart of a model. Getters read fields on
 * demand through the inherited helpers. Referenced models, documents and relations are resolved
 * through the shared context. Custom data is filled lazily from plugin data, as in the model
 * wrapper, but providers see the object wrapped as a WrappedObject symbol.
 */
package se.pelrabex.mt.content;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import se.pelrabex.extensions.content.RestAttribute;
import se.pelrabex.extensions.content.RestDocument;
import se.pelrabex.extensions.content.RestEdge;
import se.pelrabex.extensions.content.RestGroup;
import se.pelrabex.extensions.content.RestModel;
import se.pelrabex.extensions.content.RestObject;
import se.pelrabex.extensions.content.RestUser;
import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.mt.content.wrap.WrapServices;
import se.pelrabex.mt.content.wrap.WrappedObject;
import se.pelrabex.mt.rest.JsonData;
import se.pelrabex.mt.rest.RestLocale;

public class RestObjectImpl extends AbstractRestData implements RestObject {

    /**
     * Provider results and explicit values keyed by string. For provider results the key is the
     * provider UUID string. It is only touched while holding PLUGIN_DATA_LOCK.
     */
    private final Map<String, Object> customData = new HashMap<>();

    /**
     * Once true, either from a finished provider load or from setCustomData, providers are no
     * longer consulted.
     */
    private volatile boolean pluginDataLoaded = false;

    private final Object PLUGIN_DATA_LOCK = new Object();

    RestObjectImpl(final RestContextImpl context, final JsonData data, final boolean loadedDocuments) {
        super(context, data, loadedDocuments);
    }

    @Override
    public long getId() {
        return longValue("id");
    }

    @Override
    public String getUUID() {
        return stringValue("uuid");
    }

    @Override
    public String getObjectType() {
        return stringValue("objectType");
    }

    @Override
    public String getVariant() {
        return stringValue("variant");
    }

    @Override
    public String getPrefix() {
        return stringValue("prefix");
    }

    @Override
    public String getWebId() {
        return stringValue("webId");
    }

    @Override
    public int getRevision() {
        return intValue("revision");
    }

    @Override
    public Integer getParentRevision() {
        return intValue("parentRevision");
    }

    @Override
    public boolean isRevisionLocked() {
        return booleanValue("revisionLocked");
    }

    @Override
    public String getTitle(final RestLocale locale) {
        return objectValue("title").getString(locale);
    }

    @Override
    public String getRawTitle(final RestLocale locale) {
        // Falls back to the display title when no raw title exists for that locale. An absent
        // "rawTitle" object is not handled here.
        String s = objectValue("rawTitle").getString(locale);
        return s == null ? getTitle(locale) : s;
    }

    @Override
    public Object getCustomData(final String key) {
        // The first lookup triggers the one-time provider load, and the read then happens under
        // the same lock.
        loadPluginData();
        synchronized (PLUGIN_DATA_LOCK) {
            return customData.get(key);
        }
    }

    @Override
    public void setCustomData(final String key, final Object value) {
        // Setting any value first counts as loaded, so providers will not fill customData
        // afterwards.
        synchronized (PLUGIN_DATA_LOCK) {
            pluginDataLoaded = true;
            customData.put(key, value);
        }
    }

    @Override
    public List<RestDocument> getDocuments() {
        return documentList("documents", context()::document);
    }

    @Override
    public List<Document.DocumentID> getDocumentIDs() {
        return documentIDList("documents");
    }

    @Override
    public Optional<String> getAttributeValue(final RestAttribute attribute, final RestLocale locale) {
        return Optional.ofNullable(objectValue("attributes"))
                .map(attributes -> attributes.object("" + attribute.getId()))
                .map((attr) -> (attr.object("raw")))
                .map(attributeData -> attributeData.getString(locale));
    }

    /**
     * Unlike the model version, every resolvable attribute is kept. It maps to null when the entry
     * has no "raw" object, so callers can tell "present but empty" from absent.
     */
    @Override
    public Map<RestAttribute, String> getAttributeValues(RestLocale locale) {
        final Map<RestAttribute, String> result = new HashMap<>();
        final JsonData attributes = objectValue("attributes");

        if (attributes != null) {
            final Set<String> keys = attributes.keySet();
            keys.forEach(key -> {
                final RestAttribute attribute = context().attribute(Long.parseLong(key));
                if (attribute != null) { // add also if value is null
                    final JsonData raw = attributes.object(key).object("raw");
                    result.put(attribute, raw == null ? null : raw.getString(locale));
                }
            });
        }
        return result;
    }

    @Override
    public Set<RestAttribute> getAttributes() {
        final Set<RestAttribute> restAttributes = new HashSet<>();
        final JsonData attributes = objectValue("attributes");

        if (attributes != null) {
            final Set<String> keys = attributes.keySet();
            keys.forEach(key -> {
                final RestAttribute restAttribute = context().attribute(Long.parseLong(key));
                if (restAttribute != null) {
                    restAttributes.add(restAttribute);
                }
            });
        }
        return restAttributes;
    }

    @Override
    public Set<String> getPropertyProviders() {
        final Map<String, Object> allProps = objectValue("properties");
        return allProps == null ? new HashSet<>() : new HashSet<>(allProps.keySet());
    }

    @Override
    public Map<String, String> getProperties(final String provider) {
        final JsonData allProps = objectValue("properties");
        if (allProps != null) {
            final Map<String, String> props = allProps.object(provider);
            if (props != null) {
                return new HashMap<>(props);
            }
        }
        return new HashMap<>();
    }

    @Override
    public List<RestModel> getBreakdowns() {
        // The JSON list is treated as model ids. Each id is resolved through the context, and ids
        // the context cannot resolve are dropped.
        return ((List<Long>) listValue("breakdowns")).stream()
                .map(context()::model)
                .filter(m -> (m != null))
                .collect(Collectors.toList());
    }

    @Override
    public List<RestModel> getModels() {
        // Same resolution as getBreakdowns, applied to the "models" id list.
        return ((List<Long>) listValue("models")).stream()
                .map(context()::model)
                .filter(m -> (m != null))
                .collect(Collectors.toList());
    }

    @Override
    public Collection<RestEdge> getRelations() {
        // Relations are not stored in this record. The context works them out for this object.
        return context().objectRelations(this);
    }

    @Override
    public ZonedDateTime getLastModified() {
        return ZonedDateTime.parse(stringValue("lastModified"), DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    @Override
    public RestUser getOwner() {
        // A new wrapper is built on every call, even if "owner" is missing.
        return new RestUserImpl(context(), objectValue("owner"));
    }

    @Override
    public RestGroup getGroup() {
        // A missing group gives null.
        final JsonData jd = objectValue("group");
        return jd != null ? new RestGroupImpl(context(), jd) : null;
    }

    @Override
    public ZonedDateTime getCreated() {
        return ZonedDateTime.parse(stringValue("created"), DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    @Override
    public RestUser getLastModifiedBy() {
        return new RestUserImpl(context(), objectValue("lastModifiedBy"));
    }

    @Override
    public String getOwningModelRef() {
        return stringValue("owningModelRef");
    }

    @Override
    public List<RestDocument> getResponsibleFor() {
        // Resolves the "responsibleFor" document references the same way getDocuments resolves
        // "documents".
        return documentList("responsibleFor", context()::document);
    }

    @Override
    public List<Document.DocumentID> getResponsibleForIDs() {
        return documentIDList("responsibleFor");
    }

    @Override
    public String toString() {
        return "RestObject[id:" + getId() + ", uuid:" + getUUID() + "]";
    }

    /**
     * Like the model loader, but providers are asked about and given a new WrappedObject symbol.
     * Entries are matched to a provider by comparing "provider" with its UUID string.
     */
    private void loadPluginData() {
        synchronized (PLUGIN_DATA_LOCK) {
            if (pluginDataLoaded) {
                return; // already loaded
            }

            final List<JsonData> pluginData = listValue("pluginData");
            if (pluginData != null) {
                final WrapServices wrap = context().getWrapServices();
                final MTCompleteSymbol s = new WrappedObject(context().getWrapServices(), this);
                wrap.getDataProviders().stream().filter((p) -> (p.hasData(s)))
                        .forEach((provider) -> {
                            final String providerId = provider.getProviderUUID().toString();
                            final List<MTPluginData> providerData = pluginData.stream()
                                    .filter((d) -> d.getString("provider").equals(providerId))
                                    .map((d) -> wrap.getRestBridge().createPluginData(d))
                                    .collect(Collectors.toList());
                            customData.put(providerId, provider.createOrLoadData(context().getStore(), s, providerData));
                        });
            }
            // Set even when there is no plugin data, so the load is attempted only once.
            pluginDataLoaded = true;
        }
    }
}
