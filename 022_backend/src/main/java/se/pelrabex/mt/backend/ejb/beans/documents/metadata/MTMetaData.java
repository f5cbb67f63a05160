package se.pelrabex.mt.backend.ejb.beans.documents.metadata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.DocumentFilterType;
import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.documents.MetaDataType;
import se.pelrabex.mt.backend.ejb.beans.documents.MTDocumentSource;
import se.pelrabex.mt.backend.ejb.beans.documents.filters.AbstractFilterType;
import se.pelrabex.mt.backend.ejb.beans.documents.filters.ChangedSinceFilter;
import se.pelrabex.mt.backend.ejb.beans.documents.filters.DocumentRootFilter;
import se.pelrabex.mt.backend.ejb.beans.documents.filters.DocumentTypeFilter;
import se.pelrabex.mt.backend.ejb.beans.documents.filters.GroupFilter;
import se.pelrabex.mt.backend.ejb.beans.documents.filters.TranslationFilter;
import se.pelrabex.mt.backend.ejb.beans.documents.filters.UserFilter;
import se.pelrabex.mt.backend.web.db.InternalDocumentSource;
import se.pelrabex.mt.backend.web.db.entities.ExternalDocEntity;
import se.pelrabex.mt.backend.web.db.entities.LanguageEntity;

/**
 * The core class for meta data management in the back-end.
 */
public class MTMetaData {

    /**
     * Represents the read-write permissions for document content for this
     * meta data.
     */
    enum PermissionHolder {
        OWNER, GROUP, ALL
    };

    /**
     * Types keyed by class in insertion order, so every list built from this map follows the
     * registration order in the constructor. UserType has two instances under one key, built with
     * true and with false.
     */
    private final Map<Class, List<AbstractMetaDataType<? extends MetaData<?>>>> types
            = new LinkedHashMap<>();

    private final Collection<AbstractFilterType> filters = new ArrayList<>();

    private boolean inited = false;

    /**
     * Creates the types for this meta data.
     *
     * @param source the document source in which the documents are stored.
     * @param language the language to use for text.
     */
    public MTMetaData(final MTDocumentSource source, final LanguageEntity language) {
        // The language is required up front because several types and filters use it for their
        // texts.
        Objects.requireNonNull(language);

        types.put(SourceType.class, Arrays.asList(new SourceType(source)));
        // These two instances are shared with LinkType, so its connections update the same types
        // that are registered here.
        final IconType connectedIconType = new IconType(source);
        final CopyOnPublishType connectedCopyOnPublishType = new CopyOnPublishType(source);
        types.put(IconType.class, Arrays.asList(connectedIconType));
        types.put(TitleType.class, Arrays.asList(new TitleType(source, language)));
        types.put(LinkType.class, Arrays.asList(new LinkType(source, connectedIconType,
                connectedCopyOnPublishType, language)));
        types.put(ResponsibleType.class, Arrays.asList(new ResponsibleType(source)));
        types.put(IDType.class, Arrays.asList(new IDType(source)));
        types.put(PrefixType.class, Arrays.asList(new PrefixType(source)));
        // The prefix lock type exists only when the source enables it. PrefixType.isEditable still
        // reads the lock from the entity either way.
        if (source.isLockPrefixEnabled()) {
            types.put(PrefixLockType.class, Arrays.asList(new PrefixLockType(source)));
        }
        types.put(ShowInPanelType.class, Arrays.asList(new ShowInPanelType(source)));
        types.put(CopyOnPublishType.class, Arrays.asList(connectedCopyOnPublishType));
        // The translated type and its filter are present only when translation is enabled.
        if (source.isTranslationEnabled()) {
            types.put(TranslatedType.class, Arrays.asList(new TranslatedType(source)));
        }
        types.put(DocumentTypeType.class, Arrays.asList(new DocumentTypeType(source, language)));
        types.put(UserType.class, Arrays.asList(new UserType(source, true),
                new UserType(source, false)));
        types.put(CreatedType.class, Arrays.asList(new CreatedType(source)));
        types.put(LastModifiedType.class, Arrays.asList(new LastModifiedType(source)));
        types.put(GroupType.class, Arrays.asList(new GroupType(source)));
        types.put(EditableType.class, Arrays.asList(new EditableType(source, language)));

        // Filters
        filters.add(new DocumentTypeFilter(source, language));
        filters.add(new DocumentRootFilter(source, language));
        filters.add(new ChangedSinceFilter(source));
        if (source.isTranslationEnabled()) {
            filters.add(new TranslationFilter(source));
        }
        filters.add(new UserFilter.Creator(source));
        filters.add(new UserFilter.Owner(source));
        filters.add(new UserFilter.LastModifiedBy(source));
        // The group filter is present only when groups are enabled.
        if (source.isGroupsEnabled()) {
            filters.add(new GroupFilter(source));
        }
    }

    /**
     * Initializes all types and filters.
     */
    public void init() {
        // Types are initialised before filters. inited is set only after both finish, so dispose
        // does nothing if init threw.
        types.values().stream().flatMap(List::stream).forEach(AbstractMetaDataType::init);
        filters.forEach(AbstractFilterType::init);
        inited = true;
    }

    /**
     * Disposes this instance and any resources it uses.
     */
    public void dispose() {
        // Dispose is skipped unless init completed. inited is never reset, so a second call
        // disposes everything again.
        if (inited) {
            types.values().stream().flatMap(List::stream).forEach(AbstractMetaDataType::dispose);
            filters.forEach(AbstractFilterType::dispose);
        }
    }

    /**
     * Raw-typed flat copy of all types, which lets updateSource call store without generic casts.
     */
    private List<AbstractMetaDataType> types(boolean overload) {
        return new ArrayList<>(types.values().
                stream().flatMap(List::stream).collect(Collectors.toList()));
    }

    /**
     * Returns all types for this meta data model.
     *
     * @return all types for this meta data model.
     */
    public List<MetaDataType<? extends MetaData<?>>> types() {
        return new ArrayList<>(types.values().
                stream().flatMap(List::stream).collect(Collectors.toList()));
    }

    /**
     * Returns all types in a specific group of this meta data.
     *
     * @param group the group of the types to return. The following groups are
     * supported:
     * <ul>
     * <li><em>general</em> for general columns/meta data</li>
     * <li><em>types</em> for document type related columns/meta data</li>
     * <li><em>permissions</em> for permission related columns/meta data</li>
     * <li><em>managed</em> for managed mode specific columns/meta data</li>
     * </ul>
     *
     * @return all types in a specific group of this meta data.
     */
    public List<AbstractMetaDataType<? extends MetaData<?>>> types(final String group) {
        // Group membership is decided by instanceof, so types that are not registered, such as
        // TranslatedType with translation off, simply drop out. SourceType, IconType and TitleType
        // belong to no group. An unknown group throws IllegalArgumentException.
        switch (group) {
            case "general":
                return types.values().
                        stream().flatMap(List::stream).
                        filter(type -> type instanceof LinkType || type instanceof ResponsibleType
                        || type instanceof IDType
                        || type instanceof PrefixType || type instanceof PrefixLockType
                        || type instanceof CopyOnPublishType
                        || type instanceof ShowInPanelType
                        || type instanceof TranslatedType).
                        collect(Collectors.toList());
            case "types":
                return types.values().
                        stream().flatMap(List::stream).
                        filter(type -> type instanceof DocumentTypeType).collect(Collectors.toList());
            case "permissions":
                return types.values().
                        stream().flatMap(List::stream).
                        filter(type -> type instanceof CreatedType || type instanceof LastModifiedType
                        || type instanceof UserType || type instanceof GroupType).
                        collect(Collectors.toList());
            case "managed":
                return types.values().
                        stream().flatMap(List::stream).
                        filter(type -> type instanceof EditableType).
                        collect(Collectors.toList());
            default:
                throw new IllegalArgumentException("The group {" + group + "} is not recognized.");
        }
    }

    /**
     * Returns the {@link MetaDataType} with a specific id.
     *
     * @param id the id of the type to return.
     *
     * @return the type with a specific id, or {@code null} if unknown.
     */
    public MetaDataType type(final String id) {
        // Returns the first type whose ID matches, or null if none does.
        return types.values().
                stream().flatMap(List::stream).
                filter(type -> type.getID().equals(id)).
                findAny().orElse(null);
    }

    /**
     * Returns the document filters for these meta data.
     *
     * @return the document filters for these meta data.
     */
    public List<DocumentFilterType> filters() {
        return new ArrayList<>(filters);
    }

    /**
     * Creates a collection of meta data based on an external document.
     *
     * @param source the external document to create the meta data from.
     *
     * @return the created meta data.
     */
    public Collection<MetaData> createFromSource(final ExternalDocEntity source) {
        // Managed documents skip LinkType and linked ones skip EditableType. Any type whose
        // extract returns null is left out.
        return types.values().
                stream().flatMap(List::stream).
                filter(managedOrLink(source)).
                map(type -> (MetaData<?>) type.extract(source)).
                filter(data -> data != null).
                collect(Collectors.toList());
    }

    /**
     * Returns the external document represented by a document.
     *
     * @param doc the document to get the external document from.
     *
     * @return the external document.
     */
    public ExternalDocEntity getSource(final Document doc) {
        // Every document is expected to hold an "mt.source" value. Otherwise Optional.get throws
        // NoSuchElementException.
        final MetaData<ExternalDocEntity> mData = (MetaData<ExternalDocEntity>) doc.
                getMetaData(type("mt.source")).get();
        return mData.getData();
    }

    /**
     * Transfers data from a document to one of its backing external document.
     *
     * @param doc the document to update.
     *
     * @return the updated external document.
     */
    public ExternalDocEntity updateSource(final Document doc) {
        final ExternalDocEntity source = getSource(doc);
        // Each type whose value is present on the document is written back in registration order.
        // A store that throws ends the loop, and the fields already written stay changed.
        types(false).forEach((t)
                -> {
            doc.getMetaData(t.getID()).ifPresent((d) -> t.store(source, d));
        });

        return source;
    }

    private Predicate<MetaDataType> managedOrLink(final ExternalDocEntity source) {
        return type -> {
            if (source.getDocumentSource().equals(InternalDocumentSource.MANAGED)) {
                // Don't use link data (URL or FILE) if not linkmode.
                if (type instanceof LinkType) {
                    return false;
                }
            } else {
                // Don't use editable data if in link mode.
                if (type instanceof EditableType) {
                    return false;
                }
            }
            // Default to true.
            return true;
        };
    }

}
