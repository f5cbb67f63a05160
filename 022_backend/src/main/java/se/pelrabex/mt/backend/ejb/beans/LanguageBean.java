/*
 * Manages a repository's languages: lookups by UUID or id, create, update and delete, and filling
 * in titles for every language in the repository. Create, update and delete first check the
 * LANGUAGE_EDIT privilege on the owning repository and end by touching the repository's
 * last-modified date and writing an audit entry. Creating a language persists it and then copies
 * every per-language row of a source language into it. The copy goes through copyLanguageRows in
 * flushed, cleared batches. All public methods run in a container-managed REQUIRED transaction, so
 * the privilege check, the writes and the copy share one transaction.
 */
package se.pelrabex.mt.backend.ejb.beans;

import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.inject.Inject;
import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityNotFoundException;
import jakarta.persistence.LockModeType;
import jakarta.persistence.NoResultException;
import jakarta.persistence.PersistenceContext;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.ForbiddenException;

import java.awt.Rectangle;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import se.pelrabex.mt.backend.dto.MtbLanguageDto;
import se.pelrabex.mt.backend.dto.MtbTitleDto;
import se.pelrabex.mt.backend.dto.input.InputField;
import se.pelrabex.mt.backend.ejb.Privileges;
import se.pelrabex.mt.backend.web.db.entities.BoundsEntity;
import se.pelrabex.mt.backend.web.db.entities.DescriptionLanguageEntity;
import se.pelrabex.mt.backend.web.db.entities.DescriptionTypeLanguageEntity;
import se.pelrabex.mt.backend.web.db.entities.DocumentTypeLanguageEntity;
import se.pelrabex.mt.backend.web.db.entities.EdgeLanguageEntity;
import se.pelrabex.mt.backend.web.db.entities.ExternalDocLanguageEntity;
import se.pelrabex.mt.backend.web.db.entities.LanguageEntity;
import se.pelrabex.mt.backend.web.db.entities.LanguageLayerEntity;
import se.pelrabex.mt.backend.web.db.entities.ListLanguageEntity;
import se.pelrabex.mt.backend.web.db.entities.ModelLanguageEntity;
import se.pelrabex.mt.backend.web.db.entities.RepositoryEntity;
import se.pelrabex.mt.backend.web.db.entities.SymbolLanguageEntity;
import se.pelrabex.mt.backend.web.db.entities.VariableLanguageEntity;
import se.pelrabex.mt.backend.web.utils.EntityCopier;
import se.pelrabex.mt.backend.web.utils.LanguageFlagIconHelper;

@Stateless
@TransactionAttribute(TransactionAttributeType.REQUIRED)
public class LanguageBean {
    /**
     * Page size used by copyLanguageRows; each page of up to 200 source rows is copied, flushed
     * and then cleared from the persistence context before the next page is read.
     */
    private static final int LANGUAGE_COPY_BATCH_SIZE = 200;

    @PersistenceContext(unitName = "mt-backend")
    EntityManager em;

    @Inject
    private RepositoryBean repositoryBean;

    @Inject
    private AccessBean accessBean;

    @Inject
    LoggingBean auditLogger;

    /**
     * Filled as class name, key name and key value, e.g. "...LanguageEntity with id: 7 not found".
     */
    private final String notFoundString = "%s with %s: %s not found";

    /**
     * Both UUIDs are bound as strings; a missing match gives null rather than an exception, and a
     * null argument fails on toString before any query runs.
     */
    public LanguageEntity getLanguageByUuid(UUID languageUuid, UUID repositoryUuid) {
        try {
            return em.createNamedQuery("language.getLanguageByUuid", LanguageEntity.class)
                    .setParameter("uuid", languageUuid.toString())
                    .setParameter("repoUuid", repositoryUuid.toString())
                    .getSingleResult();
        } catch (NoResultException e) {
            return null;
        }
    }

    public List<LanguageEntity> getAllLanguagesInRepository(UUID repositoryUuid) {
        return em.createNamedQuery("language.getAllLanguagesInRepository", LanguageEntity.class)
                .setParameter("repoUuid", repositoryUuid.toString())
                .getResultList();
    }

    /**
     * Unlike the lookups above, NoResultException is not caught, so a repository with no matching
     * default language makes this throw, as does getSingleResult when more than one row matches.
     */
    public LanguageEntity getDefaultLanguageInRepository(UUID repositoryUuid) {
        return em.createNamedQuery("language.getDefaultLanguageInRepository", LanguageEntity.class)
                .setParameter("repoUuid", repositoryUuid.toString())
                .getSingleResult();
    }

    /**
     * Returns null when the language has no row for that variable.
     */
    public VariableLanguageEntity getVariableLanguageById(Long languageId, Long variableId) {
        try {
            return em.createNamedQuery("language.getVariableLanguage", VariableLanguageEntity.class)
                    .setParameter("languageId", languageId)
                    .setParameter("variableId", variableId).getSingleResult();
        } catch (NoResultException e) {
            return null;
        }
    }

    public ModelLanguageEntity getModelLanguage(Long languageId, Long modelId) {
        try {
            return em.createNamedQuery("language.getModelLanguage", ModelLanguageEntity.class)
                    .setParameter("languageId", languageId)
                    .setParameter("modelId", modelId).getSingleResult();
        } catch (NoResultException e) {
            return null;
        }
    }

    public SymbolLanguageEntity getSymbolLanguage(Long languageId, Long symbolId) {
        try {
            return em.createNamedQuery("language.getSymbolLanguage", SymbolLanguageEntity.class)
                    .setParameter("languageId", languageId)
                    .setParameter("modelId", symbolId).getSingleResult();
        } catch (NoResultException e) {
            return null;
        }
    }

    /**
     * Order matters: access is checked before anything is read, and the copy source is resolved
     * before persisting, so a bad copyFromLanguageUuid fails before a row is written. The new
     * entity is persisted before copyLanguageEntries because the copy reads its id and references
     * it.
     */
    public MtbLanguageDto create(MtbLanguageDto dto, UUID repositoryUuid) {
        if (!accessBean.hasPrivilege(repositoryUuid, Privileges.Privilege.LANGUAGE_EDIT)) {
            throw new ForbiddenException(
                    "User '%s' don't have permissions for this action on the repository '%s'"
                            .formatted(accessBean.getUserId(), repositoryUuid));
        }
        RepositoryEntity repository = repositoryBean.validateAndGetRepository(repositoryUuid);
        LanguageEntity sourceLanguage = resolveCopyFromLanguage(dto, repositoryUuid, repository);
        LanguageEntity entity = createEntity(dto, repository);
        em.persist(entity);
        // The touch is made while the repository is still managed; copyLanguageRows flushes and
        // then clears the context, and the flush writes this change before the clear detaches the
        // repository.
        LastModifiedUpdater.touchRepository(repository, Instant.now());
        copyLanguageEntries(sourceLanguage, entity);
        auditLogger.logCreate(LanguageEntity.class.getName(), entity.getUuid().toString());
        // The DTO is built from the in-memory entity, which may already be detached by the batch
        // clear; its fields are still readable.
        return createDto(entity);
    }

    /**
     * Checks run in this order: existence (EntityNotFoundException), privilege (403), then the two
     * 400 rules under a repository lock.
     */
    public void delete(Long id) {
        LanguageEntity entity = em.find(LanguageEntity.class, id);
        if (entity == null) {
            throw new EntityNotFoundException(
                    notFoundString.formatted(LanguageEntity.class.getName(), "id", id));
        }

        if (!accessBean.hasPrivilege(UUID.fromString(entity.getRepositoryEntity().getUuid()),
                Privileges.Privilege.LANGUAGE_EDIT)) {
            throw new ForbiddenException(
                    "User '%s' don't have permissions for this action on the repository '%s'"
                            .formatted(accessBean.getUserId(),
                                    entity.getRepositoryEntity().getUuid()));
        }

        // Locking the repository row with PESSIMISTIC_WRITE makes concurrent deletes in the same
        // repository wait here. With two languages left, two parallel deletes cannot both count 2
        // and both pass.
        RepositoryEntity repository =
                em.find(RepositoryEntity.class, entity.getRepositoryEntity().getId(),
                        LockModeType.PESSIMISTIC_WRITE);
        // A repository with one language left, or none counted, rejects the delete.
        if (getLanguageCount(repository.getId()) <= 1) {
            throw new BadRequestException("The last language in a repository cannot be deleted.");
        }
        if (entity.isDefaultLanguage()) {
            throw new BadRequestException("The default language cannot be deleted.");
        }

        em.remove(entity);
        LastModifiedUpdater.touchRepository(repository, Instant.now());
        // The removed entity object still holds its UUID, so it can be logged after em.remove.
        auditLogger.logDelete(LanguageEntity.class.getName(), entity.getUuid().toString());
    }

    /**
     * The entity comes from em.find inside the transaction and is managed, so the field changes
     * below are written at commit without persist or merge.
     */
    public void update(Long id, MtbLanguageDto dto) {
        if (dto == null) {
            throw new IllegalArgumentException("MtbLanguageDto can't be null");
        }
        LanguageEntity entity = em.find(LanguageEntity.class, id);
        if (entity == null) {
            throw new EntityNotFoundException(
                    notFoundString.formatted(LanguageEntity.class.getName(), "id", id));
        }
        if (!accessBean.hasPrivilege(UUID.fromString(entity.getRepositoryEntity().getUuid()),
                Privileges.Privilege.LANGUAGE_EDIT)) {
            throw new ForbiddenException(
                    "User '%s' don't have permissions for this action on the repository '%s'"
                            .formatted(accessBean.getUserId(),
                                    entity.getRepositoryEntity().getUuid()));
        }
        // Only a provided false on the current default language is refused. Example: entity
        // default, dto gives false gives 400; dto omits the field or gives true passes.
        if (entity.isDefaultLanguage() && dto.getDefaultLanguage().isValueProvided() &&
                !dto.getDefaultLanguage().getValue()) {
            throw new BadRequestException("The default language cannot be unset.");
        }
        // The default flag travels in an InputField wrapper and is applied only when the caller
        // provided it.
        EntityCopier.copyNonNullFields(dto, entity);
        dto.getDefaultLanguage().ifProvided(entity::setDefaultLanguage);
        LastModifiedUpdater.touchRepository(entity.getRepositoryEntity(), Instant.now());
        auditLogger.logUpdate(LanguageEntity.class.getName(), entity.getUuid());
    }

    /**
     * Builds the entity without persisting it; create does the persist.
     */
    private LanguageEntity createEntity(MtbLanguageDto dto, RepositoryEntity repository) {
        LanguageEntity entity = new LanguageEntity();
        EntityCopier.copyNonNullFields(dto, entity);
        dto.getDefaultLanguage().ifProvided(entity::setDefaultLanguage);
        entity.setRepositoryEntity(repository);
        return entity;
    }

    /**
     * The default flag is passed to the constructor and again as a provided InputField.
     */
    private MtbLanguageDto createDto(LanguageEntity entity) {
        MtbLanguageDto dto = new MtbLanguageDto(entity.getName(),
                LanguageFlagIconHelper.toPublicIconUrl(entity.getIcon()), entity.getIso(),
                entity.isDefaultLanguage(), entity.getHyphenationDictionary());
        dto.setDefaultLanguage(InputField.provided(entity.isDefaultLanguage()));
        dto.setUuid(entity.getUuid());
        return dto;
    }

    /**
     * A null copyFromLanguageUuid falls back to the repository's default language. Otherwise the
     * string must parse as a UUID, e.g. "abc" gives 400, and must name a language in this same
     * repository, else 400 as well.
     */
    private LanguageEntity resolveCopyFromLanguage(MtbLanguageDto dto, UUID repositoryUuid,
            RepositoryEntity repository) {
        String copyFromLanguageUuid = dto.getCopyFromLanguageUuid();
        if (copyFromLanguageUuid == null) {
            return repository.getDefaultLanguage();
        }

        UUID copyFromUuid;
        try {
            copyFromUuid = UUID.fromString(copyFromLanguageUuid);
        } catch (IllegalArgumentException ex) {
            throw new BadRequestException("copyFromLanguageUuid must be a valid UUID.");
        }

        LanguageEntity sourceLanguage = getLanguageByUuid(copyFromUuid, repositoryUuid);
        if (sourceLanguage == null) {
            throw new BadRequestException("Language with UUID %s not found in repository %s."
                    .formatted(copyFromUuid, repositoryUuid));
        }
        return sourceLanguage;
    }

    /**
     * Ids and the default flag are read up front and passed down as plain values, since each batch
     * clears the persistence context and detaches the language entities.
     */
    private void copyLanguageEntries(LanguageEntity sourceLanguage, LanguageEntity targetLanguage) {
        Long sourceLanguageId = sourceLanguage.getId();
        Long targetLanguageId = targetLanguage.getId();
        // Copied rows get translated = true only when the new language is the default one; copies
        // into any other language start as untranslated.
        boolean targetLanguageIsDefault = targetLanguage.isDefaultLanguage();

        copyModelLanguages(sourceLanguageId, targetLanguageId, targetLanguageIsDefault);
        copySymbolLanguages(sourceLanguageId, targetLanguageId, targetLanguageIsDefault);
        copyEdgeLanguages(sourceLanguageId, targetLanguageId, targetLanguageIsDefault);
        // Bounds, list and variable rows carry no translated flag, so false is passed and the
        // copier ignores it.
        copyBounds(sourceLanguageId, targetLanguageId);
        copyDescriptionLanguages(sourceLanguageId, targetLanguageId, targetLanguageIsDefault);
        copyDescriptionTypeLanguages(sourceLanguageId, targetLanguageId, targetLanguageIsDefault);
        copyDocumentTypeLanguages(sourceLanguageId, targetLanguageId, targetLanguageIsDefault);
        copyDocumentLanguages(sourceLanguageId, targetLanguageId, targetLanguageIsDefault);
        copyLayerLanguages(sourceLanguageId, targetLanguageId, targetLanguageIsDefault);
        copyListLanguages(sourceLanguageId, targetLanguageId);
        copyVariableLanguages(sourceLanguageId, targetLanguageId);
    }

    /**
     * Each copier below builds a new row that points at the same owning entity as the source row
     * and at the target language. It copies the text fields as they are and persists the row; only
     * the language link and the translated flag differ from the source.
     */
    private void copyModelLanguages(Long sourceLanguageId, Long targetLanguageId,
            boolean targetLanguageIsDefault) {
        copyLanguageRows("language.getModelLanguagesByLanguageId", ModelLanguageEntity.class,
                sourceLanguageId, targetLanguageId, targetLanguageIsDefault,
                (entry, targetLanguageRef, isDefault) -> {
                    ModelLanguageEntity copy = new ModelLanguageEntity();
                    copy.setLanguageEntity(targetLanguageRef);
                    copy.setModelEntity(entry.getModelEntity());
                    copy.setTitle(entry.getTitle());
                    copy.setTranslated(isDefault);
                    em.persist(copy);
                });
    }

    private void copySymbolLanguages(Long sourceLanguageId, Long targetLanguageId,
            boolean targetLanguageIsDefault) {
        copyLanguageRows("language.getSymbolLanguagesByLanguageId", SymbolLanguageEntity.class,
                sourceLanguageId, targetLanguageId, targetLanguageIsDefault,
                (entry, targetLanguageRef, isDefault) -> {
                    SymbolLanguageEntity copy = new SymbolLanguageEntity();
                    copy.setLanguageEntity(targetLanguageRef);
                    copy.setSymbolEntity(entry.getSymbolEntity());
                    copy.setTitle(entry.getTitle());
                    copy.setRawTitle(entry.getRawTitle());
                    copy.setTranslated(isDefault);
                    em.persist(copy);
                });
    }

    private void copyEdgeLanguages(Long sourceLanguageId, Long targetLanguageId,
            boolean targetLanguageIsDefault) {
        copyLanguageRows("language.getEdgeLanguagesByLanguageId", EdgeLanguageEntity.class,
                sourceLanguageId, targetLanguageId, targetLanguageIsDefault,
                (entry, targetLanguageRef, isDefault) -> {
                    EdgeLanguageEntity copy = new EdgeLanguageEntity();
                    copy.setLanguageEntity(targetLanguageRef);
                    copy.setEdgeEntity(entry.getEdgeEntity());
                    copy.setTitle(entry.getTitle());
                    copy.setRawTitle(entry.getRawTitle());
                    copy.setTranslated(isDefault);
                    em.persist(copy);
                });
    }

    /**
     * The new Rectangle is built from the source's coordinates. For example x=10, y=20, width=100,
     * height=40 gives Rectangle(10, 20, 100, 40) on the copy.
     */
    private void copyBounds(Long sourceLanguageId, Long targetLanguageId) {
        copyLanguageRows("language.getBoundsByLanguageId", BoundsEntity.class, sourceLanguageId,
                targetLanguageId, false, (entry, targetLanguageRef, ignored) -> {
                    BoundsEntity copy = new BoundsEntity();
                    copy.setLanguageEntity(targetLanguageRef);
                    copy.setVertexEntity(entry.getVertexEntity());
                    copy.setEdgeEntity(entry.getEdgeEntity());
                    copy.setBounds(new Rectangle(entry.getX(), entry.getY(), entry.getWidth(),
                            entry.getHeight()));
                    em.persist(copy);
                });
    }

    private void copyDescriptionLanguages(Long sourceLanguageId, Long targetLanguageId,
            boolean targetLanguageIsDefault) {
        copyLanguageRows("language.getDescriptionLanguagesByLanguageId",
                DescriptionLanguageEntity.class, sourceLanguageId, targetLanguageId,
                targetLanguageIsDefault, (entry, targetLanguageRef, isDefault) -> {
                    DescriptionLanguageEntity copy = new DescriptionLanguageEntity();
                    copy.setLanguageEntity(targetLanguageRef);
                    copy.setDescriptionEntity(entry.getDescriptionEntity());
                    copy.setText(entry.getText());
                    copy.setTranslated(isDefault);
                    em.persist(copy);
                });
    }

    private void copyDescriptionTypeLanguages(Long sourceLanguageId, Long targetLanguageId,
            boolean targetLanguageIsDefault) {
        copyLanguageRows("language.getDescriptionTypeLanguagesByLanguageId",
                DescriptionTypeLanguageEntity.class, sourceLanguageId, targetLanguageId,
                targetLanguageIsDefault, (entry, targetLanguageRef, isDefault) -> {
                    DescriptionTypeLanguageEntity copy = new DescriptionTypeLanguageEntity();
                    copy.setLanguageEntity(targetLanguageRef);
                    copy.setDescriptionTypeEntity(entry.getDescriptionTypeEntity());
                    copy.setTitle(entry.getTitle());
                    copy.setSummary(entry.getSummary());
                    copy.setRefinement(entry.getRefinement());
                    copy.setTranslated(isDefault);
                    em.persist(copy);
                });
    }

    private void copyDocumentTypeLanguages(Long sourceLanguageId, Long targetLanguageId,
            boolean targetLanguageIsDefault) {
        copyLanguageRows("language.getDocumentTypeLanguagesByLanguageId",
                DocumentTypeLanguageEntity.class, sourceLanguageId, targetLanguageId,
                targetLanguageIsDefault, (entry, targetLanguageRef, isDefault) -> {
                    DocumentTypeLanguageEntity copy = new DocumentTypeLanguageEntity();
                    copy.setLanguageEntity(targetLanguageRef);
                    copy.setDocumentTypeEntity(entry.getDocumentTypeEntity());
                    copy.setTitle(entry.getTitle());
                    copy.setTranslated(isDefault);
                    em.persist(copy);
                });
    }

    private void copyDocumentLanguages(Long sourceLanguageId, Long targetLanguageId,
            boolean targetLanguageIsDefault) {
        copyLanguageRows("language.getExternalDocLanguagesByLanguageId",
                ExternalDocLanguageEntity.class, sourceLanguageId, targetLanguageId,
                targetLanguageIsDefault, (entry, targetLanguageRef, isDefault) -> {
                    ExternalDocLanguageEntity copy = new ExternalDocLanguageEntity();
                    copy.setLanguageEntity(targetLanguageRef);
                    copy.setExternalDocEntity(entry.getExternalDocEntity());
                    copy.setTitle(entry.getTitle());
                    copy.setXmlData(entry.getXmlData());
                    copy.setTranslated(isDefault);
                    em.persist(copy);
                });
    }

    /**
     * Layer rows link to their language through setLanguage and are keyed by layer type rather
     * than by an owning entity.
     */
    private void copyLayerLanguages(Long sourceLanguageId, Long targetLanguageId,
            boolean targetLanguageIsDefault) {
        copyLanguageRows("language.getLayerLanguagesByLanguageId", LanguageLayerEntity.class,
                sourceLanguageId, targetLanguageId, targetLanguageIsDefault,
                (entry, targetLanguageRef, isDefault) -> {
                    LanguageLayerEntity copy = new LanguageLayerEntity();
                    copy.setLanguage(targetLanguageRef);
                    copy.setLayerType(entry.getLayerType());
                    copy.setTitle(entry.getTitle());
                    copy.setTranslated(isDefault);
                    em.persist(copy);
                });
    }

    private void copyListLanguages(Long sourceLanguageId, Long targetLanguageId) {
        copyLanguageRows("language.getListLanguagesByLanguageId", ListLanguageEntity.class,
                sourceLanguageId, targetLanguageId, false, (entry, targetLanguageRef, ignored) -> {
                    ListLanguageEntity copy = new ListLanguageEntity();
                    copy.setLanguageEntity(targetLanguageRef);
                    copy.setListEntity(entry.getListEntity());
                    copy.setTitle(entry.getTitle());
                    em.persist(copy);
                });
    }

    private void copyVariableLanguages(Long sourceLanguageId, Long targetLanguageId) {
        copyLanguageRows("language.getVariableLanguagesByLanguageId", VariableLanguageEntity.class,
                sourceLanguageId, targetLanguageId, false, (entry, targetLanguageRef, ignored) -> {
                    VariableLanguageEntity copy = new VariableLanguageEntity();
                    copy.setLanguageEntity(targetLanguageRef);
                    copy.setVariable(entry.getVariable());
                    copy.setTitle(entry.getTitle());
                    em.persist(copy);
                });
    }

    /**
     * Pages through the source language's rows by offset until an empty page comes back. New rows
     * belong to the target language, which the source query does not match, so the offsets stay
     * valid while inserting. Example with 450 rows: pages at 0 (200), 200 (200), 400 (50), then
     * 450 is empty and the loop returns.
     */
    private <T> void copyLanguageRows(String queryName, Class<T> resultType, Long sourceLanguageId,
            Long targetLanguageId, boolean targetLanguageIsDefault, LanguageRowCopier<T> copier) {
        int offset = 0;
        while (true) {
            List<T> batch =
                    em.createNamedQuery(queryName, resultType).setParameter("languageId", sourceLanguageId)
                            .setFirstResult(offset).setMaxResults(LANGUAGE_COPY_BATCH_SIZE).getResultList();
            if (batch.isEmpty()) {
                return;
            }
            // A fresh reference is taken per page because em.clear at the end of the previous page
            // detached the old one; getReference avoids loading the language row.
            LanguageEntity targetLanguageRef = em.getReference(LanguageEntity.class, targetLanguageId);
            for (T entry : batch) {
                copier.copy(entry, targetLanguageRef, targetLanguageIsDefault);
            }
            // Flush writes this page's inserts, then clear drops them and the read rows from the
            // context so memory stays bounded by one page.
            em.flush();
            em.clear();
            offset += batch.size();
        }
    }

    /**
     * One row copy: builds and persists the target-language counterpart of entry, with isDefault
     * being the value passed to copyLanguageRows.
     */
    @FunctionalInterface
    private interface LanguageRowCopier<T> {
        void copy(T entry, LanguageEntity targetLanguageRef, boolean isDefault);
    }

    /**
     * Counts the languages of a repository by its numeric id; delete uses it after taking the
     * repository lock.
     */
    private long getLanguageCount(Long repositoryId) {
        return em.createNamedQuery("language.countLanguagesByRepositoryId", Long.class)
                .setParameter("repositoryId", repositoryId)
                .getSingleResult();
    }

    /**
     * Takes string UUIDs and returns the first result, or an empty Optional when nothing matches,
     * so no exception is thrown for a missing language.
     */
    public Optional<LanguageEntity> getLanguageByUuidAndRepositoryUuid(String languageUuid,
            String repositoryUuid) {
        List<LanguageEntity> languageEntities =
                em.createNamedQuery("language.getLanguageByUuidAndRepositoryUuid",
                                LanguageEntity.class)
                        .setParameter("languageUuid", languageUuid)
                        .setParameter("repositoryUuid", repositoryUuid).getResultList();
        return languageEntities.isEmpty() ?
                Optional.empty() :
                Optional.of(languageEntities.getFirst());
    }

    /**
     * UUIDs in the list that do not belong to the repository are simply absent from the result.
     */
    public List<LanguageEntity> getRepositoryLanguagesByUuids(UUID repositoryUuid,
            List<String> languageUuids) {
        return em.createNamedQuery("language.getRepositoryLanguagesByUuids", LanguageEntity.class)
                .setParameter("repositoryUuid", repositoryUuid.toString())
                .setParameter("languageUuids", languageUuids).getResultList();
    }

    /**
     * This is a helper method for creating or updating entries. if a entry is provided on create
     * (or update) of a model/node/edge, this is used to "hydrate"(?) the titles so that the entry
     * is added to all the languages in the repository can be added here instead of forcing the
     * "frontend"(?) to get this right.
     *
     * @param repositoryUuid    the repository
     * @param providedTitles    the titles to hydrate into full titles for all languages
     * @return the "hydrated" titles
     */
    @Nonnull
    public Map<UUID, MtbTitleDto> hydrateTitles(UUID repositoryUuid,
            Map<UUID, MtbTitleDto> providedTitles) {
        // Both lookups run even when providedTitles is null; the default-language query throws if
        // the repository has no single default.
        List<LanguageEntity> allRepoLanguages = getAllLanguagesInRepository(repositoryUuid);
        LanguageEntity defaultLang = getDefaultLanguageInRepository(repositoryUuid);

        // validate the provided title languages against the repository languages - it is not ok to
        // have titles for languages that is not configured in the repository.
        if (providedTitles != null) {
            // Any provided key outside the repository's languages rejects the whole request with
            // 400 before anything is built.
            Set<UUID> validLanguageUuids = allRepoLanguages.stream()
                    .map(language -> UUID.fromString(language.getUuid()))
                    .collect(Collectors.toSet());
            for (UUID providedUuid : providedTitles.keySet()) {
                if (!validLanguageUuids.contains(providedUuid)) {
                    throw new BadRequestException(
                            "Language with UUID " + providedUuid + " is not configured in the " +
                                    "repository.");
                }
            }
        }

        // get title value from default language - this is used to populate the other languages
        // only if a title is not explicitly provided
        MtbTitleDto fallbackTitle = null;
        // The fallback is the default language's title when given; otherwise it is the first value
        // in the map's iteration order, which for a HashMap is unspecified.
        if (providedTitles != null &&
                providedTitles.containsKey(UUID.fromString(defaultLang.getUuid()))) {
            fallbackTitle = providedTitles.get(UUID.fromString(defaultLang.getUuid()));
        } else if (providedTitles != null && !providedTitles.isEmpty()) {
            // if default language is not provided, use first available title as fallback
            fallbackTitle = providedTitles.values().iterator().next();
        }

        // ok, now we populate titles for all languages, using copies of titles
        Map<UUID, MtbTitleDto> fullTitles = new HashMap<>();
        // Languages with neither a provided title nor a fallback are left out, so a null or empty
        // providedTitles yields an empty map. Example: languages A (default), B, C and provided
        // {B: "Hej"}. B is kept as given, A gets a copy "Hej" with translated true, and C gets
        // "Hej" with translated false.
        for (LanguageEntity lang : allRepoLanguages) {
            UUID langUuid = UUID.fromString(lang.getUuid());
            if (providedTitles != null && providedTitles.containsKey(langUuid)) {
                // explicitly provided - use as-is
                fullTitles.put(langUuid, providedTitles.get(langUuid));
            } else if (fallbackTitle != null) {
                // copy the fallback title
                MtbTitleDto copy = new MtbTitleDto();
                // Only the title text is carried into the copy; each language gets its own
                // MtbTitleDto so later changes do not affect the others.
                copy.setTitle(fallbackTitle.getTitle());
                copy.setTranslated(langUuid.toString().equals(defaultLang.getUuid()) ?
                        InputField.provided(true) :
                        InputField.provided(false));
                fullTitles.put(langUuid, copy);
            }
        }
        return fullTitles;
    }
}
