/*
 * Reads and writes per-type descriptions of models and symbols in a repository, where each
 * description holds one text per repository language. Read methods check repository and object
 * read access, then hand the object's description collection to one shared builder. That builder
 * pages over the description types that apply to the object type and fills languages without
 * stored text from a per-repository empty-text template. For a type with no stored description and
 * the relation data type, it instead computes content from custom relations. Write methods check
 * write access, lock the owning model or symbol, reject locked revisions, and upsert through a
 * DescriptionTarget that hides which kind of owner is being changed.
 */
package se.pelrabex.mt.backend.ejb.beans;

import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.inject.Inject;
import jakarta.persistence.EntityManager;
import jakarta.persistence.LockModeType;
import jakarta.persistence.PersistenceContext;
import jakarta.ws.rs.BadRequestException;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import se.pelrabex.mt.backend.BadRequestAppException;
import se.pelrabex.mt.backend.ConflictException;
import se.pelrabex.mt.backend.ForbiddenAppException;
import se.pelrabex.mt.backend.ResourceNotFoundAppException;
import se.pelrabex.mt.backend.dto.MtbContentDto;
import se.pelrabex.mt.backend.dto.MtbDescriptionDto;
import se.pelrabex.mt.backend.dto.input.InputField;
import se.pelrabex.mt.backend.dto.relations.MtbCustomRelationDto;
import se.pelrabex.mt.backend.dto.relations.MtbCustomRelationResultDto;
import se.pelrabex.mt.backend.ejb.beans.query.list.ListBean;
import se.pelrabex.mt.backend.ejb.beans.relations.RelationBean;
import se.pelrabex.mt.backend.utils.XMLUtils;
import se.pelrabex.mt.backend.web.db.entities.ChartModelEntity;
import se.pelrabex.mt.backend.web.db.entities.DescriptionEntity;
import se.pelrabex.mt.backend.web.db.entities.DescriptionLanguageEntity;
import se.pelrabex.mt.backend.web.db.entities.DescriptionTypeEntity;
import se.pelrabex.mt.backend.web.db.entities.DescriptionTypeEntryEntity;
import se.pelrabex.mt.backend.web.db.entities.LanguageEntity;
import se.pelrabex.mt.backend.web.db.entities.RepositoryEntity;
import se.pelrabex.mt.backend.web.db.entities.SymbolEntity;
import se.pelrabex.web.java.rest.PageDto;

/**
 * Stateless bean with REQUIRED transactions, so each public method joins the caller's transaction
 * or starts one, and the pessimistic lock taken by a write is held until that transaction ends.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.REQUIRED)
public class DescriptionBean {
    
    /**
     * Field names accepted in the comma-separated fields query parameter; they are matched exactly
     * after trimming, so case matters.
     */
    public static final String DESCRIPTION_TYPE_FIELD = "descriptionType";
    public static final String CONTENT_FIELD = "content";

    /**
     * Immutable set that serves both as the default selection when fields is null and as the
     * allow-list for requested fields.
     */
    public static final Set<String> DESCRIPTION_FIELDS = Set.of(DESCRIPTION_TYPE_FIELD, CONTENT_FIELD);

    
    /**
     * Used only by the write path, for the locking refresh of the owner and for persisting and
     * removing description rows.
     */
    @PersistenceContext(unitName = "mt-backend")
    private EntityManager entityManager;
    
    @Inject
    private DescriptionTypeBean typeBean;
    @Inject
    private RepositoryBean repositoryBean;
    @Inject
    private ModelBean modelBean;
    @Inject
    private AccessBean accessBean;
    @Inject
    private LoggingBean loggingBean;
    @Inject
    private SymbolBean symbolBean;
    @Inject
    private RelationBean relationBean;
    @Inject
    private ListBean listBean;
    
    /**
     * Model access is validated before fields and filters, so a missing or forbidden model is
     * reported ahead of a malformed query; model descriptions always use the fixed object type
     * MODEL.
     */
    public PageDto<MtbDescriptionDto> getDescriptionsForRepositoryModel(UUID repositoryUuid, UUID modelUuid,
            final String fields, final int startAt, final int maxResults,
            final List<UUID> requestedDescriptionTypeValues, final List<UUID> requestedLanguageValues) {
        final ChartModelEntity model = validateModelReadAccess(repositoryUuid, modelUuid);
        return getDescriptionsForObject(repositoryUuid, modelUuid, "MODEL", fields,
                model.getAttributes(), startAt, maxResults, requestedDescriptionTypeValues,
                requestedLanguageValues);
    }
    
    /**
     * Unlike models, a symbol supplies its own object type, which decides which description types
     * are listed for it.
     */
    public PageDto<MtbDescriptionDto> getDescriptionsForRepositorySymbol(UUID repositoryUuid, UUID symbolUuid,
            final String fields, final int startAt, final int maxResults,
            final List<UUID> requestedDescriptionTypeValues, final List<UUID> requestedLanguageValues) {
        final SymbolEntity symbol = validateSymbolReadAccess(repositoryUuid, symbolUuid);
        return getDescriptionsForObject(repositoryUuid, symbolUuid, symbol.getObjectType(), fields, symbol.getAttributes(),
                startAt, maxResults, requestedDescriptionTypeValues, requestedLanguageValues);
    }

    /**
     * Reuses the page query with startAt 0, maxResults 1 and a filter holding only the requested
     * type. A type that applies to the model but has no stored description still yields an entry
     * with template content; only a type that does not apply at all gives not found.
     */
    public MtbDescriptionDto getDescriptionForRepositoryModel(UUID repositoryUuid, UUID modelUuid,
            UUID descriptionTypeUuid, final String fields, final List<UUID> requestedLanguageValues) {
        final PageDto<MtbDescriptionDto> page = getDescriptionsForRepositoryModel(repositoryUuid, modelUuid, fields,
                0, 1, List.of(descriptionTypeUuid), requestedLanguageValues);
        return getFirstDescription(page, descriptionTypeUuid, "model");
    }

    public MtbDescriptionDto getDescriptionForRepositorySymbol(UUID repositoryUuid, UUID symbolUuid,
            UUID descriptionTypeUuid, final String fields, final List<UUID> requestedLanguageValues) {
        final PageDto<MtbDescriptionDto> page = getDescriptionsForRepositorySymbol(repositoryUuid, symbolUuid, fields, 0, 1,
                List.of(descriptionTypeUuid), requestedLanguageValues);
        return getFirstDescription(page, descriptionTypeUuid, "symbol");
    }

    /**
     * The objectType argument only shapes the error message; an empty or null data list is treated
     * as not found.
     */
    private MtbDescriptionDto getFirstDescription(final PageDto<MtbDescriptionDto> page, final UUID descriptionTypeUuid,
            final String objectType) {
        if (page.getData() == null || page.getData().isEmpty()) {
            throw new ResourceNotFoundAppException(
                    "Description type with UUID %s not found for the specified repository and %s."
                            .formatted(descriptionTypeUuid, objectType));
        }
        return page.getData().getFirst();
    }

    /**
     * Repository existence and access are checked before the model lookup, and the model is always
     * resolved to its latest version within that repository.
     */
    private ChartModelEntity validateModelReadAccess(final UUID repositoryUuid, final UUID modelUuid) {
        final RepositoryEntity repository = validateRepositoryAccess(repositoryUuid);
        final ChartModelEntity model = modelBean.findLatestModelByUuidAndRepoUuid(modelUuid, repositoryUuid)
                .orElseThrow(() -> new ResourceNotFoundAppException("Model with id %s does not exist.".formatted(modelUuid)));
        // Readability is decided on database ids taken from the resolved entities, not on the
        // UUIDs from the request.
        if (!accessBean.isModelReadable(repository.getId(), model.getId())) {
            throw new ForbiddenAppException("Access to model with id %s is not permitted.".formatted(modelUuid));
        }
        return model;
    }

    /**
     * The symbol lookup is scoped by the repository's database id, so a symbol from another
     * repository is reported as not existing.
     */
    private SymbolEntity validateSymbolReadAccess(final UUID repositoryUuid, final UUID symbolUuid) {
        final RepositoryEntity repository = validateRepositoryAccess(repositoryUuid);
        final SymbolEntity symbol = symbolBean.getSymbolByUuid(symbolUuid, repository.getId())
                .orElseThrow(() -> new ResourceNotFoundAppException("Symbol with uuid %s does not exist.".formatted(symbolUuid)));
        if (!accessBean.isSymbolReadable(repository.getId(), symbol.getId())) {
            throw new ForbiddenAppException("Access to symbol with id %s is not permitted.".formatted(symbolUuid));
        }
        return symbol;
    }

    /**
     * Receives a repository already checked by validateRepositoryAccess; its UUID is parsed back
     * from the entity's string form for the model lookup.
     */
    private ChartModelEntity validateModelWriteAccess(final RepositoryEntity repository, final UUID modelUuid) {
        final UUID repositoryUuid = UUID.fromString(repository.getUuid());
        final ChartModelEntity model = modelBean.findLatestModelByUuidAndRepoUuid(modelUuid, repositoryUuid)
                .orElseThrow(() -> new ResourceNotFoundAppException("Model with id %s does not exist.".formatted(modelUuid)));
        if (!accessBean.isModelWritable(repository.getId(), model.getId())) {
            throw new ForbiddenAppException("Write access to model with uuid %s is not permitted.".formatted(modelUuid));
        }
        return model;
    }

    /**
     * Same order as the model variant: resolve within the repository first, then check write
     * permission on database ids.
     */
    private SymbolEntity validateSymbolWriteAccess(final RepositoryEntity repository, final UUID symbolUuid) {
        final SymbolEntity symbol = symbolBean.getSymbolByUuid(symbolUuid, repository.getId())
                .orElseThrow(() -> new ResourceNotFoundAppException("Symbol with uuid %s does not exist.".formatted(symbolUuid)));
        if (!accessBean.isSymbolWritable(repository.getId(), symbol.getId())) {
            throw new ForbiddenAppException("Write access to symbol with uuid %s is not permitted.".formatted(symbolUuid));
        }
        return symbol;
    }

    /**
     * Resolves the repository first and then checks the caller's access by UUID; the returned
     * entity is reused by callers for id-based checks.
     */
    private RepositoryEntity validateRepositoryAccess(final UUID repositoryUuid) {
        final RepositoryEntity repository = repositoryBean.validateAndGetRepository(repositoryUuid);
        if (!accessBean.isAllowedAccessTo(repositoryUuid)) {
            throw new ForbiddenAppException("Access to repository with id %s is not permitted.".formatted(repositoryUuid));
        }
        return repository;
    }

    /**
     * Paging counts description types, not stored descriptions, so total includes every applicable
     * type that passed the filter even if it has no text yet.
     */
    private PageDto<MtbDescriptionDto> getDescriptionsForObject(final UUID repositoryUuid, final UUID symbolOrModelUuid,
            final String objectType,
            final String fields, final Collection<DescriptionEntity> descriptions, final int startAt, final int maxResults,
            final List<UUID> requestedDescriptionTypeValues, final List<UUID> requestedLanguageValues) {
        final Set<String> selectedFields = validateAndGetDescriptionFields(fields);
        final List<DescriptionTypeEntity> descriptionTypes = typeBean.getDescriptionTypeByObjectType(objectType, repositoryUuid);
        // A null list means no filtering, while an explicitly empty list is rejected with a bad
        // request.
        final Set<UUID> requestedDescriptionTypes = validateAndGetQueryValues(requestedDescriptionTypeValues,
                "descriptionType");
        final Set<UUID> requestedLanguages = validateAndGetQueryValues(requestedLanguageValues, "language");
        // Filtering keeps the order returned by typeBean, which is also the order of the returned
        // page.
        final List<DescriptionTypeEntity> filteredDescriptionTypes = requestedDescriptionTypes == null ? descriptionTypes
                : descriptionTypes.stream()
                        .filter(descriptionType -> requestedDescriptionTypes.contains(UUID.fromString(descriptionType.getUuid())))
                        .toList();
        final int total = filteredDescriptionTypes.size();
        // A negative maxResults means all remaining types. The long addition keeps startAt plus
        // Integer.MAX_VALUE from wrapping to a negative value. Example: total 4, startAt 2,
        // maxResults 5 gives min(4, 7) = 4, so the page holds types at index 2 and 3.
        final int endIndex = maxResults < 0 ? total : (int) Math.min(total, startAt + (long) maxResults);
        // When startAt is at or past the end, the page is empty instead of subList throwing; for
        // total 4 and startAt 4 the data list is empty while total stays 4.
        final List<DescriptionTypeEntity> pagedDescriptionTypes = startAt >= total ? List.of()
                : filteredDescriptionTypes.subList(startAt, endIndex);
        final boolean includeDescriptionType = selectedFields.contains(DESCRIPTION_TYPE_FIELD);
        final boolean includeContent = selectedFields.contains(CONTENT_FIELD);

        // Built only when content is requested; if several stored descriptions share a type, only
        // the first one found in the collection is used.
        final Map<UUID, DescriptionEntity> descriptionsByType = new LinkedHashMap<>();
        if (includeContent) {
            pagedDescriptionTypes.forEach(descType -> descriptions.stream()
                    .filter(description -> Objects.equals(description.getDescriptionTypeEntity().getId(), descType.getId()))
                    .findFirst()
                    .ifPresent(description -> descriptionsByType.put(UUID.fromString(descType.getUuid()), description)));
        }
        // Template of per-language empty text keyed by language UUID. On duplicate keys the first
        // value wins, and the LinkedHashMap keeps the repository's order. Each entry later copies
        // this map shallowly, so the template's MtbContentDto objects are shared between all
        // entries of the page.
        final Map<UUID, MtbContentDto> emptyContent = includeContent ? repositoryBean
                .getEmptyTextForRepositoryLanguages(repositoryUuid)
                .entrySet()
                .stream()
                .collect(Collectors.toMap(entry -> UUID.fromString(entry.getKey()), Map.Entry::getValue, (first, ignored) -> first,
                        LinkedHashMap::new))
                : Map.of();

        final List<MtbDescriptionDto> data = pagedDescriptionTypes.stream()
                .map(descriptionType -> {
                    // Fields that were not selected stay unset on the DTO rather than being filled
                    // with defaults.
                    final MtbDescriptionDto entry = new MtbDescriptionDto();
                    final UUID descriptionTypeUuid = UUID.fromString(descriptionType.getUuid());
                    if (includeDescriptionType) {
                        entry.setDescriptionType(descriptionTypeUuid);
                    }
                    if (includeContent) {
                        final DescriptionEntity description = descriptionsByType.get(descriptionTypeUuid);
                        // Starting from the template makes every repository language appear even
                        // when the description has no row for it.
                        Map<UUID, MtbContentDto> content = new LinkedHashMap<>(emptyContent);
                        if(description != null && description.getLanguages() != null){
                            description.getLanguages().forEach(language -> {
                                // Null rows or rows without a language are skipped, so the
                                // template value for that language remains.
                                if (language == null || language.getLanguageEntity() == null) {
                                    return;
                                }
                                final MtbContentDto contentEntry = new MtbContentDto();
                                // Stored null text is returned as an empty string; translated
                                // comes straight from the row.
                                contentEntry.setValue(InputField.provided(language.getText() == null ? ""
                                        : language.getText()));
                                contentEntry.setTranslated(InputField.provided(language.isTranslated()));
                                // A stored row replaces the template entry for its language; a
                                // language missing from the template is appended at the end.
                                content.put(UUID.fromString(language.getLanguageEntity().getUuid()), contentEntry);
                            });
                        } 
                        else {
                            // If description doesn't exist, check if it is a custom relation type
                            final DescriptionTypeEntity descriptionTypeEntity = typeBean
                                    .getDescriptionTypeByUuid(descriptionTypeUuid, repositoryUuid);
                            // Relation content is computed only when there is no stored
                            // description, or when it has no language collection, and only for
                            // types with the relation data type.
                            if(descriptionTypeEntity != null){
                                // check if it is a custom relation type
                                if(descriptionTypeEntity.getDataType().equals("se.pelrabex.relation.attribute")){
                                    // Writes straight into this entry's content map, overwriting
                                    // template values for the languages it handles.
                                    addCustomRelations(descriptionTypeEntity, repositoryUuid, symbolOrModelUuid, content, objectType);
                                    
                                }
                            }
                        }
                        // The language filter runs after content is built, so it also trims
                        // relation-derived entries; requested languages that have no content are
                        // simply absent.
                        if (requestedLanguages != null) {
                            content.keySet().removeIf(languageUuid -> !requestedLanguages.contains(languageUuid));
                        }
                        entry.setContent(content);
                    }
                    return entry;
                })
                .toList();
        // startAt and maxResults are echoed exactly as requested, including a negative maxResults.
        final PageDto<MtbDescriptionDto> response = new PageDto<>();
        response.setStartAt(startAt);
        response.setMaxResults(maxResults);
        response.setTotal(total);
        response.setData(data);
        return response;
    }

    /**
     * For each language of the type, relation content is computed only if the type has an entry
     * matching the object type. Every computed value is the same: the relation is resolved from
     * the default language's refinement and queried for the source object, and only the map key
     * differs per language. Result UUIDs A and B give "A|B", and no results give an empty string.
     */
    private void addCustomRelations(final DescriptionTypeEntity descriptionTypeEntity, final UUID repositoryUuid,
            final UUID symbolOrModelUuid, Map<UUID, MtbContentDto> content, final String objectType) {
        // A missing repository here raises the JAX-RS BadRequestException rather than the
        // application's not-found exception.
        final RepositoryEntity repository = repositoryBean.getRepository(repositoryUuid)
                        .orElseThrow(() -> new BadRequestException("repository not found for UUID : %s".formatted(repositoryUuid)));
        descriptionTypeEntity.getLanguages().forEach(descriptionTypeLanguage -> {
            if (descriptionTypeLanguage == null || descriptionTypeLanguage.getLanguageEntity() == null) {
                return;
            }
            // The object type is matched ignoring case here, while validateDescriptionType on the
            // write path compares exactly.
            final DescriptionTypeEntryEntity descriptionTypeEntryEntity = descriptionTypeEntity.getEntries()
                    .stream()
                    .filter(x -> x.getObjectType().equalsIgnoreCase(objectType))
                    .findFirst()
                    .orElse(null);
            if (descriptionTypeEntryEntity != null) {
                // The repository default language is used for the refinement and for the relation
                // query, whatever language the content key belongs to.
                final LanguageEntity language = repository.getDefaultLanguage();
                final String refinement = descriptionTypeEntity.getRefinement(language);
                final String relationUuid;
                // Any failure while reading the XML is turned into a bad request that keeps the
                // original exception as its cause.
                try {
                    relationUuid = XMLUtils.getValueFromXML(refinement, "relation-type-column");
                } catch (Exception e) {
                    throw new BadRequestException("Error occurred while extracting relation UUID from refinement XML",
                            e);
                }
                // A refinement without the relation-type-column value is rejected rather than
                // producing empty content.
                if (relationUuid == null) {
                    throw new BadRequestException("Relation UUID not found in refinement XML content");
                }
                final UUID relationUuidFromStr;
                // A value that is not a UUID becomes a bad request instead of an unhandled
                // IllegalArgumentException.
                try {
                    relationUuidFromStr = UUID.fromString(relationUuid);
                } catch (IllegalArgumentException e) {
                    throw new BadRequestException("Relation UUID in refinement XML is invalid", e);
                }
                final MtbCustomRelationDto dto = new MtbCustomRelationDto();
                dto.setLanguage(UUID.fromString(language.getUuid()));
                dto.setSourceObject(symbolOrModelUuid);
                // Asks for results without restricting them to approved versions.
                dto.setApprovedVersions(false);
                final MtbCustomRelationDto cr = relationBean.getCustomRelationDto(dto, repositoryUuid, relationUuidFromStr);
                final String uuidStr = String.join("|",
                        cr.getResult().stream().map(MtbCustomRelationResultDto::getUuid).toList());
                // Only the value is set on the content entry; translated stays unset for relation
                // content.
                final MtbContentDto contentEntry = new MtbContentDto();
                contentEntry.setValue(InputField.provided(uuidStr));
                // Keyed by the description type language's own language UUID, so each language of
                // the type gets the same joined value.
                content.put(UUID.fromString(descriptionTypeLanguage.getLanguageEntity().getUuid()), contentEntry);
            }
        });
    }

    /**
     * A null fields value selects all fields. For example, "content, ,descriptionType" trims to
     * the two known names, while "" or " , " leaves nothing and is rejected. All unknown names are
     * reported together in one error.
     */
    private Set<String> validateAndGetDescriptionFields(final String fields) {
        final Set<String> allowedFields = DESCRIPTION_FIELDS;
        final Set<String> selectedFields = fields == null ? allowedFields
                : Stream.of(fields.split(","))
                        .map(String::trim)
                        .filter(field -> !field.isEmpty())
                        .collect(Collectors.toSet());
        if (selectedFields.isEmpty()) {
            throw new BadRequestAppException("The 'fields' query parameter must contain at least one field.");
        }
        final Set<String> unsupportedFields = selectedFields.stream()
                .filter(field -> !allowedFields.contains(field))
                .collect(Collectors.toSet());
        if (!unsupportedFields.isEmpty()) {
            throw new BadRequestAppException("Unsupported fields: %s. Allowed fields are: descriptionType, content."
                    .formatted(String.join(", ", unsupportedFields)));
        }
        return selectedFields;
    }

    /**
     * Null means the parameter was not given, and duplicate UUIDs collapse into one. An empty list
     * is rejected, and Set.copyOf throws NullPointerException on a null element.
     */
    private Set<UUID> validateAndGetQueryValues(final List<UUID> requestedValues, final String parameterName) {
        if (requestedValues == null) {
            return null;
        }
        final Set<UUID> values = Set.copyOf(requestedValues);
        if (values.isEmpty()) {
            throw new BadRequestAppException("The '%s' query parameter must contain at least one UUID.".formatted(parameterName));
        }
        return values;
    }


    /**
     * The order matters: repository access first, then model write access, then a refresh that
     * reloads the model from the database and takes a pessimistic write lock. This lets the
     * revision-lock check and the attribute collection see current data while concurrent writers
     * wait.
     */
    public void createOrUpdateModelDescription(MtbDescriptionDto dto, UUID descriptionTypeUuid, UUID repositoryUuid,
            UUID modelUuid) {
        final RepositoryEntity repository = validateRepositoryAccess(repositoryUuid);
        final ChartModelEntity model = validateModelWriteAccess(repository, modelUuid);
        entityManager.refresh(model, LockModeType.PESSIMISTIC_WRITE);

        // A locked revision is rejected with a conflict before any content is validated.
        if (model.isRevisionLocked()) {
            throw new ConflictException(
                    "The current revision of the model with uuid %s is locked. Updating a description is not allowed."
                            .formatted(modelUuid));
        }

        // The attach callback links a newly created description back to this model; updates do not
        // use it.
        upsertDescription(dto, descriptionTypeUuid,
                new DescriptionTarget(repository, "MODEL", model.getAttributes(),
                        description -> description.setModelEntity(model)));

        // The repository and model get the same timestamp, and the model records the calling user
        // and is marked as history-edited.
        final Instant now = Instant.now();
        repository.setLastModifiedDate(now);
        model.setLastModified(now);
        model.setLastModifiedBy(accessBean.getCallingUser());
        model.setHistoryEdited(true);
    }

    /**
     * Same flow as the model write, with the symbol's own object type deciding which description
     * types it accepts.
     */
    public void createOrUpdateSymbolDescription(MtbDescriptionDto dto, UUID descriptionTypeUuid, UUID repositoryUuid,
            UUID symbolUuid) {
        final RepositoryEntity repository = validateRepositoryAccess(repositoryUuid);
        final SymbolEntity symbol = validateSymbolWriteAccess(repository, symbolUuid);
        entityManager.refresh(symbol, LockModeType.PESSIMISTIC_WRITE);

        if (symbol.isRevisionLocked()) {
            throw new ConflictException(
                    "The current revision of the symbol with uuid %s is locked. Updating a description is not allowed."
                            .formatted(symbolUuid));
        }

        upsertDescription(dto, descriptionTypeUuid,
                new DescriptionTarget(repository, symbol.getObjectType(), symbol.getAttributes(),
                        description -> description.setSymbolEntity(symbol)));

        final Instant now = Instant.now();
        repository.setLastModifiedDate(now);
        symbol.setLastModified(now);
        symbol.setLastModifiedBy(accessBean.getCallingUser());
        symbol.setHistoryEdited(true);
    }

    /**
     * Content is validated before the description type, so malformed content gives a bad request
     * even when the type is unknown. More than one stored description of the type is a conflict,
     * none leads to a create, and exactly one leads to an update.
     */
    private void upsertDescription(MtbDescriptionDto dto, UUID descriptionTypeUuid, DescriptionTarget target) {
        final Map<UUID, MtbContentDto> providedContent = validateContent(dto, target.repository());
        final DescriptionTypeEntity descriptionType = validateDescriptionType(descriptionTypeUuid, target.repository(),
                target.objectType());
        final List<DescriptionEntity> matches = target.descriptions()
                .stream()
                .filter(description -> Objects.equals(description.getDescriptionTypeEntity().getId(), descriptionType.getId()))
                .toList();
        if (matches.size() > 1) {
            throw new ConflictException(
                    "Multiple descriptions of type %s exist for the specified target.".formatted(descriptionTypeUuid));
        }
        if (matches.isEmpty()) {
            createDescription(providedContent, descriptionType, target);
        } else {
            updateDescription(matches.getFirst(), providedContent, target);
        }
    }

    /**
     * Fails as not found both when the type does not exist in the repository and when none of its
     * entries names the object type, which is compared case-sensitively.
     */
    private DescriptionTypeEntity validateDescriptionType(final UUID descriptionTypeUuid, final RepositoryEntity repository,
            final String objectType) {
        final DescriptionTypeEntity descriptionType = typeBean.getDescriptionType(descriptionTypeUuid,
                UUID.fromString(repository.getUuid()));
        final boolean appliesToTarget = descriptionType != null && descriptionType.getEntries().stream()
                .anyMatch(entry -> objectType.equals(entry.getObjectType()));
        if (!appliesToTarget) {
            throw new ResourceNotFoundAppException(
                    "Description type with UUID %s not found for the specified repository and object type %s."
                            .formatted(descriptionTypeUuid, objectType));
        }
        return descriptionType;
    }

    /**
     * Package-private and returns the caller's own map, not a copy. Rejected inputs: a missing or
     * empty map, a repository without a flagged default language, a key that is not a repository
     * language, null content, and an explicitly null translated flag. Collectors.toMap throws
     * IllegalStateException if two repository languages share a UUID.
     */
    Map<UUID, MtbContentDto> validateContent(MtbDescriptionDto dto, RepositoryEntity repository) {
        if (dto == null || dto.getContent() == null || dto.getContent().isEmpty()) {
            throw new BadRequestAppException("Content must be provided and cannot be empty.");
        }
        final LanguageEntity defaultLanguage = repository.getLanguages()
                .stream()
                .filter(LanguageEntity::isDefaultLanguage)
                .findFirst()
                .orElse(null);
        if (defaultLanguage == null) {
            throw new BadRequestAppException("Repository does not have a default language configured.");
        }
        final Map<UUID, LanguageEntity> repositoryLanguages = repository.getLanguages()
                .stream()
                .collect(Collectors.toMap(language -> UUID.fromString(language.getUuid()), language -> language));
        final UUID defaultLanguageUuid = UUID.fromString(defaultLanguage.getUuid());
        for (Map.Entry<UUID, MtbContentDto> entry : dto.getContent().entrySet()) {
            final UUID languageUuid = entry.getKey();
            final MtbContentDto content = entry.getValue();
            if (!repositoryLanguages.containsKey(languageUuid)) {
                throw new BadRequestAppException(
                        "Language with UUID %s is not found in the repository's languages.".formatted(languageUuid));
            }
            if (content == null) {
                throw new BadRequestAppException("Content for language %s cannot be null.".formatted(languageUuid));
            }
            // InputField separates absent, explicit null and provided values; an absent translated
            // flag is allowed, but an explicit null is not.
            if (content.getTranslated().isExplicitNull()) {
                throw new BadRequestAppException(
                        "The translated field cannot be null for language %s.".formatted(languageUuid));
            }
            // Only an explicit false is rejected for the default language; true or an absent flag
            // passes.
            if (defaultLanguageUuid.equals(languageUuid)
                    && content.getTranslated().isValueProvided()
                    && !content.getTranslated().getValue()) {
                throw new BadRequestAppException(
                        "The default language %s cannot be marked as not translated.".formatted(defaultLanguageUuid));
            }
        }
        return dto.getContent();
    }

    /**
     * Creates one language row for every repository language, using the fallback text for
     * languages the request omits. Example: languages en (default), sv and de with only sv "Hej"
     * supplied gives all three rows the text "Hej"; en is forced translated, sv takes the supplied
     * flag if any, and de keeps the entity's default.
     */
    private void createDescription(final Map<UUID, MtbContentDto> providedContent,
            final DescriptionTypeEntity descriptionType, final DescriptionTarget target) {
        final RepositoryEntity repository = target.repository();
        final UUID defaultLanguageUuid = UUID.fromString(repository.getDefaultLanguage().getUuid());
        // The fallback is computed before any entity is built, so a request without any usable
        // text fails before anything is attached to the owner.
        final String fallbackText = getFallbackText(providedContent, defaultLanguageUuid);
        final DescriptionEntity description = new DescriptionEntity();
        description.setDescriptionTypeEntity(descriptionType);
        description.setRepositoryEntity(repository);
        // Links the new description to its model or symbol through the callback from the target.
        target.attach().accept(description);

        final Collection<DescriptionLanguageEntity> descriptionLanguages = new ArrayList<>();
        for (LanguageEntity language : repository.getLanguages()) {
            final UUID languageUuid = UUID.fromString(language.getUuid());
            final MtbContentDto suppliedContent = providedContent.get(languageUuid);
            final String text = suppliedContent == null ? fallbackText
                    : requireCreationText(suppliedContent, languageUuid);
            final DescriptionLanguageEntity descriptionLanguage = new DescriptionLanguageEntity(text, description, language);
            // The default language is always stored as translated, whatever the request says.
            if (defaultLanguageUuid.equals(languageUuid)) {
                descriptionLanguage.setTranslated(true);
            } else if (suppliedContent != null && suppliedContent.getTranslated().isValueProvided()) {
                descriptionLanguage.setTranslated(suppliedContent.getTranslated().getValue());
            }
            descriptionLanguages.add(descriptionLanguage);
        }
        description.setLanguages(descriptionLanguages);
        // The owner's live collection is updated along with persisting, so the in-memory owner
        // sees the new description within this transaction.
        target.descriptions().add(description);
        entityManager.persist(description);
        loggingBean.logCreate(DescriptionEntity.class.getSimpleName(), description.getUuid());
    }

    /**
     * Text supplied for the default language wins and must be non-blank. Otherwise the first
     * non-blank provided text in the map's iteration order is used, and if there is none the
     * request is rejected.
     */
    private String getFallbackText(final Map<UUID, MtbContentDto> providedContent, final UUID defaultLanguageUuid) {
        if (providedContent.containsKey(defaultLanguageUuid)) {
            return requireCreationText(providedContent.get(defaultLanguageUuid), defaultLanguageUuid);
        }
        return providedContent.entrySet()
                .stream()
                .filter(entry -> entry.getValue().getValue().isValueProvided())
                .filter(entry -> !entry.getValue().getValue().getValue().isBlank())
                .findFirst()
                .map(entry -> entry.getValue().getValue().getValue())
                .orElseThrow(() -> new BadRequestAppException(
                        "Text must be provided for at least one repository language."));
    }

    /**
     * An absent, explicitly null or blank value all fail with the same bad request.
     */
    private String requireCreationText(final MtbContentDto content, final UUID languageUuid) {
        if (content.getValue().isValueProvided() && !content.getValue().getValue().isBlank()) {
            return content.getValue().getValue();
        }
        throw new BadRequestAppException(
                "Content text for language %s must be provided and cannot be blank.".formatted(languageUuid));
    }

    /**
     * Only languages named in the request are touched, so omitted languages keep their current
     * text and flags. Absent text leaves a row's text as it is, an explicit null or blank clears
     * it, and a provided value replaces it.
     */
    private void updateDescription(final DescriptionEntity description,
            final Map<UUID, MtbContentDto> providedContent, final DescriptionTarget target) {
        final RepositoryEntity repository = target.repository();
        final UUID defaultLanguageUuid = UUID.fromString(repository.getDefaultLanguage().getUuid());
        final Map<UUID, LanguageEntity> repositoryLanguages = repository.getLanguages()
                .stream()
                .collect(Collectors.toMap(language -> UUID.fromString(language.getUuid()), language -> language));
        // Existing rows are keyed by language UUID; two rows for the same language would make
        // Collectors.toMap throw IllegalStateException.
        final Map<UUID, DescriptionLanguageEntity> descriptionLanguages = description.getLanguages()
                .stream()
                .collect(Collectors.toMap(
                        language -> UUID.fromString(language.getLanguageEntity().getUuid()),
                        language -> language));
        // Set on any text write, including clearing, and it gates the delete-when-empty check
        // below.
        boolean textChanged = false;

        for (Map.Entry<UUID, MtbContentDto> entry : providedContent.entrySet()) {
            final UUID languageUuid = entry.getKey();
            final MtbContentDto content = entry.getValue();
            DescriptionLanguageEntity descriptionLanguage = descriptionLanguages.get(languageUuid);
            if (descriptionLanguage == null) {
                // No row is created for a language whose request has no usable text, so a
                // translated-only change for a language without a row is ignored.
                if (!content.getValue().isValueProvided() || content.getValue().getValue().isBlank()) {
                    continue;
                }
                // The new row starts with null text; the text branch below fills it in.
                descriptionLanguage = new DescriptionLanguageEntity(null, description,
                        repositoryLanguages.get(languageUuid));
                description.getLanguages().add(descriptionLanguage);
                entityManager.persist(descriptionLanguage);
                loggingBean.logCreate(DescriptionLanguageEntity.class.getSimpleName(), descriptionLanguage.getUuid());
            }

            // Blank text is stored as null, so a cleared language and a blank one look the same to
            // the emptiness check.
            if (content.getValue().isExplicitNull()
                    || (content.getValue().isValueProvided() && content.getValue().getValue().isBlank())) {
                descriptionLanguage.setText(null);
                textChanged = true;
            } else if (content.getValue().isValueProvided()) {
                descriptionLanguage.setText(content.getValue().getValue());
                textChanged = true;
            }

            // The default language is forced to translated on every update, so its flag cannot be
            // turned off.
            if (defaultLanguageUuid.equals(languageUuid)) {
                descriptionLanguage.setTranslated(true);
            } else if (content.getTranslated().isValueProvided()) {
                descriptionLanguage.setTranslated(content.getTranslated().getValue());
            }
        }

        // The description is deleted only when this call wrote text and every row is now null or
        // blank. Example: en "A" and sv null, with a request of en "" clears en, leaves no text
        // and removes the description. A translated-only change never deletes.
        if (textChanged && description.getLanguages()
                .stream()
                .allMatch(language -> language.getText() == null || language.getText().isBlank())) {
            // Removing the description from the owner's collection before entityManager.remove
            // keeps the in-memory owner consistent with the deletion.
            target.descriptions().remove(description);
            entityManager.remove(description);
            loggingBean.logDelete(DescriptionEntity.class.getSimpleName(), description.getUuid());
            return;
        }

        // Logged as an update even when only translated flags changed or nothing changed at all.
        loggingBean.logUpdate(DescriptionEntity.class.getSimpleName(), description.getUuid());
    }

    /**
     * Bundles the repository, the object type used to check that the type applies, the owner's
     * live description collection that create and delete change in place, and the callback that
     * links a new description to its owner.
     */
    private record DescriptionTarget(RepositoryEntity repository, String objectType,
            Collection<DescriptionEntity> descriptions, Consumer<DescriptionEntity> attach) {
    }
}
