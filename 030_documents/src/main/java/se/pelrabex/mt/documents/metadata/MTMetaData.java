/*
 * Builds and owns the registry of metadata types and document filters for one document source, and
 * moves values between an MTDocument and a Document. The constructor registers the types in a
 * LinkedHashMap keyed by class, so every listing follows registration order. Some types and
 * filters are added only when the configuration, the user's privileges, the number of languages or
 * a remote store allow them. dispose has an effect only after init has run. createFromSource reads
 * values out of a stored document, and updateSource writes a document's values back into its
 * source object.
 */
package se.pelrabex.mt.documents.metadata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.DocumentFilterType;
import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.documents.MetaDataType;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.mt.documents.MTDocumentSource;
import se.pelrabex.mt.documents.filters.AbstractFilterType;
import se.pelrabex.mt.documents.filters.ChangedSinceFilter;
import se.pelrabex.mt.documents.filters.DocumentRootFilter;
import se.pelrabex.mt.documents.filters.DocumentTypeFilter;
import se.pelrabex.mt.documents.filters.GroupFilter;
import se.pelrabex.mt.documents.filters.TranslationFilter;
import se.pelrabex.mt.documents.filters.UserFilter;

public class MTMetaData {

    enum PermissionHolder {
        OWNER,
        GROUP,
        ALL;
    }

    /**
     * Each class maps to its instances. Only UserType has two, created with true and false, and
     * every other class has one. Insertion order sets the order of every listing and of
     * createFromSource.
     */
    private final Map<Class, List<AbstractMetaDataType<? extends MetaData<?>>>> types = new LinkedHashMap<>();
    private final Collection<AbstractFilterType> filters = new ArrayList<>();
    /**
     * Set by init, so dispose does nothing on a registry that was never initialised.
     */
    private boolean inited = false;

    public MTMetaData(MTDocumentSource source) {
        types.put(SourceType.class, Arrays.asList(new SourceType(source)));
        // Created before they are registered so the same objects can go both to LinkType and into
        // the map. Copy-on-publish is registered after the link, so it comes later in every
        // listing.
        final IconType connectedIconType = new IconType(source);
        final CopyOnPublishType connectedCopyOnPublishType = new CopyOnPublishType(source);
        types.put(IconType.class, Arrays.asList(connectedIconType));
        types.put(TitleType.class, Arrays.asList(new TitleType(source)));

        types.put(LinkType.class, Arrays.asList(new LinkType(source, connectedIconType, connectedCopyOnPublishType)));
        // When this is disabled, no responsible value is extracted or stored, and the "general"
        // group leaves it out.
        if (source.getConfiguration().isDocumentResponsibleEnabled())
            types.put(ResponsibleType.class, Arrays.asList(new ResponsibleType(source)));
        types.put(IDType.class, Arrays.asList(new IDType(source)));
        types.put(PrefixType.class, Arrays.asList(new PrefixType(source)));
        MTStore store = source.getStore();
        // Without the LOCK_PREFIX privilege this type is absent. updateSource then never writes
        // the lock flag, so the stored value is left as it was.
        if (store.getCurrentUser().hasPrivileges(MTUserHeader.RepositoryPrivilege.LOCK_PREFIX)) {
            types.put(PrefixLockType.class, Arrays.asList(new PrefixLockType(source)));
        }
        types.put(ShowInPanelType.class, Arrays.asList(new ShowInPanelType(source)));
        types.put(CopyOnPublishType.class, Arrays.asList(connectedCopyOnPublishType));

        // The translation field and filter are added only when the store has more than one current
        // language.
        if (store.getCurrentLanguages().size() > 1)
            types.put(TranslatedType.class, Arrays.asList(new TranslatedType(source)));
        types.put(DocumentTypeType.class, Arrays.asList(new DocumentTypeType(source)));
        types.put(UserType.class, Arrays.asList(new UserType(source, true), new UserType(source, false)));
        types.put(CreatedType.class, Arrays.asList(new CreatedType(source)));
        types.put(LastModifiedType.class, Arrays.asList(new LastModifiedType(source)));
        types.put(GroupType.class, Arrays.asList(new GroupType(source)));
        types.put(EditableType.class, Arrays.asList(new EditableType(source)));

        filters.add(new DocumentTypeFilter(source));
        filters.add(new DocumentRootFilter(source));
        filters.add(new ChangedSinceFilter(source));
        if (store.getCurrentLanguages().size() > 1)
            filters.add(new TranslationFilter(source));
        filters.add(new UserFilter.Creator(source));
        filters.add(new UserFilter.Owner(source));
        filters.add(new UserFilter.LastModifiedBy(source));
        // The group filter is added only for a remote store.
        if (store.isRemote())
            filters.add(new GroupFilter(source));
    }

    /**
     * Initialises every type and then every filter, in registration order. LinkType.init may hand
     * its lookup to a background thread, so init can return before the document roots are loaded.
     */
    public void init() {
        types.values().stream()
                .flatMap(Collection::stream)
                .forEach(AbstractMetaDataType::init);
        filters.forEach(AbstractFilterType::init);
        inited = true;
    }

    public void dispose() {
        if (inited) {
            types.values().stream()
                    .flatMap(Collection::stream)
                    .forEach(AbstractMetaDataType::dispose);
            filters.forEach(AbstractFilterType::dispose);
        }
    }

    /**
     * A flat copy of all registered types as the raw type, which lets updateSource pass any stored
     * value to store without generic checks.
     */
    private List<AbstractMetaDataType> types(boolean overload) {
        return new ArrayList<>(
                types.values().stream()
                .flatMap(Collection::stream)
                .collect(Collectors.toList())
        );
    }

    /**
     * Returns a new list, so callers can change it without touching the registry.
     */
    public List<MetaDataType<? extends MetaData<?>>> types() {
        return new ArrayList<>(
                types.values().stream()
                .flatMap(Collection::stream)
                .collect(Collectors.toList())
        );
    }

    /**
     * Groups for the editing UI. A type that was not registered, such as ResponsibleType when
     * disabled, is simply absent from its group. SourceType, IconType and TitleType belong to no
     * group. An unknown name throws IllegalArgumentException, and a null name throws
     * NullPointerException at the switch.
     */
    public List<AbstractMetaDataType<? extends MetaData<?>>> types(String group) {
        switch (group) {
            case "general": {
                return types.values().stream()
                        .flatMap(Collection::stream)
                        .filter(type -> type instanceof LinkType ||
                                type instanceof ResponsibleType ||
                                type instanceof IDType ||
                                type instanceof PrefixType ||
                                type instanceof PrefixLockType ||
                                type instanceof CopyOnPublishType ||
                                type instanceof ShowInPanelType ||
                                type instanceof TranslatedType)
                        .collect(Collectors.toList());
            }
            case "types": {
                return types.values().stream()
                        .flatMap(Collection::stream)
                        .filter(type -> type instanceof DocumentTypeType)
                        .collect(Collectors.toList());
            }
            case "permissions": {
                return types.values().stream()
                        .flatMap(Collection::stream)
                        .filter(type -> type instanceof CreatedType ||
                                type instanceof LastModifiedType ||
                                type instanceof UserType ||
                                type instanceof GroupType)
                        .collect(Collectors.toList());
            }
            case "managed": {
                return types.values().stream()
                        .flatMap(Collection::stream)
                        .filter(type -> type instanceof EditableType)
                        .collect(Collectors.toList());
            }
            default:
                throw new IllegalArgumentException("The group {"+group+"} is not recognized.");
        }
    }

    /**
     * Returns null when no type has the id, so callers such as getSource depend on the id being
     * registered.
     */
    public MetaDataType type(String id) {
        return types.values().stream()
                .flatMap(Collection::stream)
                .filter(type -> type.getID().equals(id))
                .findAny()
                .orElse(null);
    }

    public List<DocumentFilterType> filters() {
        return new ArrayList<>(filters);
    }

    /**
     * Asks each applicable type for its value and drops null results, for example LinkType on a
     * managed document or ResponsibleType when no responsible is set.
     */
    public Collection<MetaData> createFromSource(MTDocument source)
    {
        return types.values().stream()
                .flatMap(Collection::stream)
                .filter(managedOrLink(source))
                .map(type -> type.extract(source))
                .filter(data -> data != null)
                .collect(Collectors.toList());

    }

    public MTDocument getSource(Document doc) {
        // The source object is the hidden value held by SourceType; Optional.get throws if the
        // document lacks it.
        return (MTDocument)doc.getMetaData(type(SourceType.ID)).get().getData();
    }

    public MTDocument updateSource(Document doc) {
        final MTDocument source = getSource(doc);
        // Each type whose value is present on the document stores it into the same MTDocument,
        // which is then returned. Types with no value on the document are skipped, so their fields
        // keep their earlier content.
        types(false).forEach(t -> doc.getMetaData(t.getID())
                .ifPresent(d -> t.store(source, d)));
        return source;
    }

    // managed documents carry no link; linked documents have no editable state
    private Predicate<MetaDataType> managedOrLink(MTDocument source) {
        return type -> {
            // Only a content source of exactly "MANAGED" counts as managed; "FILE", "URL" and
            // anything else count as linked.
            if (source.getContentSource().equals("MANAGED")) {
                if (type instanceof LinkType) return false;
            }
            else {
                if (type instanceof EditableType) return false;
            }
            return true;
        };
    }
}
