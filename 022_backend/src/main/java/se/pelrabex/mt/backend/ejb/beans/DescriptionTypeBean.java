/*
 * Manages the description types of a repository. The create, update and delete operations first
 * check repository access and the MANAGE_FIELDS privilege, then resolve the repository through
 * RepositoryBean and work through the injected EntityManager. A description type owns entry rows
 * (object type, position, hidden) and per-language rows (title, summary, refinement, translated
 * flag). create builds all of these and fills in any repository language the request left out with
 * copies, update patches existing language rows and adds or updates entries, and delete removes
 * the type entity. Create, update and delete each report to LoggingBean and set the repository's
 * last-modified date, while the lookup helpers return null when a named query finds no row.
 */
package se.pelrabex.mt.backend.ejb.beans;

import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.inject.Inject;
import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.PersistenceContext;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.NotFoundException;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import se.pelrabex.mt.backend.dto.MtbDescriptionTypeDto;
import se.pelrabex.mt.backend.dto.MtbDescriptionTypeEntryDto;
import se.pelrabex.mt.backend.dto.MtbDescriptionTypeTitleDto;
import se.pelrabex.mt.backend.dto.input.InputField;
import se.pelrabex.mt.backend.ejb.Privileges;
import se.pelrabex.mt.backend.web.db.entities.DescriptionTypeEntity;
import se.pelrabex.mt.backend.web.db.entities.DescriptionTypeEntryEntity;
import se.pelrabex.mt.backend.web.db.entities.DescriptionTypeLanguageEntity;
import se.pelrabex.mt.backend.web.db.entities.LanguageEntity;
import se.pelrabex.mt.backend.web.db.entities.RepositoryEntity;
import se.pelrabex.mt.backend.web.utils.IconUrlHelper;

/**
 * Every public method runs in the caller's transaction or a new one, so the persists and the
 * changes to managed entities made in one call, such as the repository's last-modified date, are
 * written together at commit without an explicit merge.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.REQUIRED)
public class DescriptionTypeBean {


    @PersistenceContext(unitName = "mt-backend")
    private EntityManager entityManager;

    @Inject
    private LoggingBean loggingBean;

    @Inject
    private AccessBean accessBean;

    @Inject
    RepositoryBean repositoryBean;

    @Inject
    private LanguageBean languageBean;

    @Inject
    private DescriptionTypeLanguageBean descriptionTypeLanguageBean;

    /**
     * Both ids are bound as strings, so a null argument fails with NullPointerException at
     * toString before the query runs; an unmatched pair yields null instead of an exception.
     */
    public DescriptionTypeEntity getDescriptionType(UUID descriptionTypeUuid, UUID repositoryUuid) {
        try {
            return entityManager
                    .createNamedQuery("descriptionType.byUuid", DescriptionTypeEntity.class)
                    .setParameter("descriptionTypeUuid", descriptionTypeUuid.toString())
                    .setParameter("repositoryUuid", repositoryUuid.toString())
                    .getSingleResult();
        } catch (NoResultException e) {
            return null;
        }
    }

    /**
     * Returns an empty list rather than null when no type in the repository matches the object
     * type.
     */
    public List<DescriptionTypeEntity> getDescriptionTypeByObjectType(String objectType, UUID repositoryUuid) {
        return entityManager
                .createNamedQuery("descriptionType.objectType", DescriptionTypeEntity.class)
                .setParameter("objectType", objectType)
                .setParameter("repositoryUuid", repositoryUuid.toString())
                .getResultList();
    }

    /**
     * Steps run in a fixed order: access check, privilege check, repository lookup, the type with
     * its entries, then one language row per requested title, then copies for the remaining
     * repository languages; the returned DTO is built from the in-memory entity, so it already
     * contains the copied rows.
     */
    public MtbDescriptionTypeDto create(MtbDescriptionTypeDto mtbDescriptionTypeDto, UUID repositoryUuid) {
        if (!accessBean.isAllowedAccessTo(repositoryUuid)) {
            throw new ForbiddenException("Access to repository with id %s is not permitted.".formatted(repositoryUuid));
        }
        if (!accessBean.hasPrivilege(repositoryUuid, Privileges.Privilege.MANAGE_FIELDS)) {
            throw new ForbiddenException("User '%s' don't have permissions for this action on the repository '%s'".formatted(accessBean.getUserId(), repositoryUuid));
        }
        RepositoryEntity repository = repositoryBean.validateAndGetRepository(repositoryUuid);

        DescriptionTypeEntity descriptionType = new DescriptionTypeEntity();

        // DescriptionType
        descriptionType.setRepositoryEntity(repository);
        descriptionType.setDataType(mtbDescriptionTypeDto.getDataType());
        descriptionType.setInputType(mtbDescriptionTypeDto.getInputType());
        // Without an icon in the request the entity's icon is left at whatever the new entity
        // starts with.
        if(mtbDescriptionTypeDto.getIcon() != null) {
            descriptionType.setIconURL(IconUrlHelper.toStoredIconName(mtbDescriptionTypeDto.getIcon()));
        }

        // DescriptionTypeEntry
        List<DescriptionTypeEntryEntity> entries= new ArrayList<>();
        // Each entry DTO becomes one entry row pointing back to the new type, with position and
        // hidden taken exactly as sent; update, by contrast, reassigns positions.
        mtbDescriptionTypeDto.getEntries().forEach(entryDto -> {
            DescriptionTypeEntryEntity descriptionTypeEntry = new DescriptionTypeEntryEntity();
            descriptionTypeEntry.setObjectType(entryDto.getObjectType());
            descriptionTypeEntry.setPosition(entryDto.getPosition());
            descriptionTypeEntry.setHidden(entryDto.getHidden());
            descriptionTypeEntry.setDescriptionTypeEntity(descriptionType);
            entries.add(descriptionTypeEntry);
            loggingBean.logCreate(DescriptionTypeEntryEntity.class.getSimpleName(), entryDto.getObjectType());
        });
        descriptionType.setEntries(entries);

        // The type is persisted before any of the language rows that reference it are persisted.
        entityManager.persist(descriptionType);

        // DescriptionTypeLanguage
        Map<UUID, MtbDescriptionTypeTitleDto> languageMap = mtbDescriptionTypeDto.getTitles();
        List<DescriptionTypeLanguageEntity> descriptionTypeLanguages = new ArrayList<>();
        List<LanguageEntity> languagesIncluded = new ArrayList<>();
        for (Map.Entry<UUID, MtbDescriptionTypeTitleDto> entry : languageMap.entrySet()) {
            UUID languageUuid = entry.getKey();
            MtbDescriptionTypeTitleDto dto = entry.getValue();
            // The language must belong to this repository; an unknown uuid ends the whole create
            // with BadRequestException.
            LanguageEntity language = languageBean.getLanguageByUuid(languageUuid, repositoryUuid);

            if (language == null) {
                throw new BadRequestException("Language with uuid %s not found".formatted(entry.getKey()));
            }

            DescriptionTypeLanguageEntity descriptionTypeLanguage = new DescriptionTypeLanguageEntity();
            descriptionTypeLanguage.setDescriptionTypeEntity(descriptionType);
            descriptionTypeLanguage.setLanguageEntity(language);

            // Fields not provided in the request stay unset on the new row.
            dto.getTitle().ifProvided(descriptionTypeLanguage::setTitle);
            dto.getSummary().ifProvided(descriptionTypeLanguage::setSummary);
            dto.getRefinement().ifProvided(descriptionTypeLanguage::setRefinement);

            // A default-language row is always marked translated; any other language takes the
            // sent flag or false, e.g. sv without a flag is stored as translated false, sv with
            // true as true.
            if(language.isDefaultLanguage()) {
                descriptionTypeLanguage.setTranslated(true);
            } else {
                if (entry.getValue().getTranslated().isValueProvided()) {
                    descriptionTypeLanguage.setTranslated(entry.getValue().getTranslated().getValue());
                } else {
                    descriptionTypeLanguage.setTranslated(false);
                }
            }

            descriptionTypeLanguages.add(descriptionTypeLanguage);
            languagesIncluded.add(language);
            entityManager.persist(descriptionTypeLanguage);

            loggingBean.logCreate(DescriptionTypeLanguageEntity.class.getSimpleName(), descriptionTypeLanguage.getUuid());
        }

        // Copy Titles to non-translated languages
        List<LanguageEntity> repositoryLanguages = languageBean.getAllLanguagesInRepository(repositoryUuid);

        // Copies come from the default-language row if the request sent one. Otherwise they come
        // from the first row added, which follows the titles map's iteration order. An empty
        // titles map is rejected as a bad request.
        DescriptionTypeLanguageEntity descriptionTypeLanguageToCopyFrom = descriptionTypeLanguages.stream()
                .filter(l -> l.getLanguageEntity().isDefaultLanguage())
                .findFirst()
                .or(() -> descriptionTypeLanguages.stream().findFirst())
                .orElseThrow(() -> new BadRequestException("At least one title is required"));

        // Every repository language absent from the request gets a copy of the chosen source row,
        // always marked untranslated. Example: languages en (default), sv and de with only sv sent
        // gives the sv row from the request plus en and de copies of sv's texts, both with
        // translated false, the default language included.
        repositoryLanguages.stream()
                .filter(repositoryLanguage -> !languagesIncluded.contains(repositoryLanguage))
                .forEach(
                        repositoryLanguage -> {
                            String title = descriptionTypeLanguageToCopyFrom.getTitle();
                            String summary = descriptionTypeLanguageToCopyFrom.getSummary();
                            String refinement = descriptionTypeLanguageToCopyFrom.getRefinement();
                            DescriptionTypeLanguageEntity copiedDescriptionTypeLanguage =
                                    new DescriptionTypeLanguageEntity(title, summary, descriptionType, repositoryLanguage);
                            copiedDescriptionTypeLanguage.setRefinement(refinement);
                            copiedDescriptionTypeLanguage.setTranslated(false);
                            descriptionTypeLanguages.add(copiedDescriptionTypeLanguage);
                            entityManager.persist(copiedDescriptionTypeLanguage);
                            loggingBean.logCreate(DescriptionTypeLanguageEntity.class.getSimpleName(), copiedDescriptionTypeLanguage.getUuid());
                        }
                );

        // All rows, requested and copied, are added to the type's language list, which
        // descriptionTypeDtoFrom reads to build the response titles.
        descriptionType.getLanguages().addAll(descriptionTypeLanguages);

        loggingBean.logCreate(DescriptionTypeEntity.class.getSimpleName(), descriptionType.getUuid());
        repository.setLastModifiedDate(Instant.now());
        return descriptionTypeDtoFrom(descriptionType);
    }

    /**
     * Partial update: only the icon, the language rows and the entries can change; data type and
     * input type are never touched here.
     */
    public void update(MtbDescriptionTypeDto dto, UUID repositoryUuid, UUID descriptionTypeUuid) {
        if (!accessBean.isAllowedAccessTo(repositoryUuid)) {
            throw new ForbiddenException("Access to repository with id %s is not permitted.".formatted(repositoryUuid));
        }
        if (!accessBean.hasPrivilege(repositoryUuid, Privileges.Privilege.MANAGE_FIELDS)) {
            throw new ForbiddenException("User '%s' don't have permissions for this action on the repository '%s'".formatted(accessBean.getUserId(), repositoryUuid));
        }

        RepositoryEntity repository = repositoryBean.validateAndGetRepository(repositoryUuid);
        DescriptionTypeEntity descriptionType = validateDescriptionType(descriptionTypeUuid, repositoryUuid);

        // Update DescriptionType icon
        if (dto.getIcon() != null) {
            descriptionType.setIconURL(IconUrlHelper.toStoredIconName(dto.getIcon()));
        }

        // Handle DescriptionTypeLanguage updates
        if(dto.getTitles() != null && !dto.getTitles().isEmpty()) {
            List<DescriptionTypeLanguageEntity> allLanguages =
                    descriptionTypeLanguageBean.getDescriptionTypeLanguagesByDescriptionType(descriptionType.getId());
            Set<UUID> requestLanguageUuids = dto.getTitles().keySet();
            boolean defaultLanguageUpdated = false;

            // Only language rows that already exist for this type are edited; request keys with no
            // matching row are ignored and no new row is created.
            for (DescriptionTypeLanguageEntity dtLang : allLanguages) {
                UUID langUuid = UUID.fromString(dtLang.getLanguageEntity().getUuid());

                MtbDescriptionTypeTitleDto titleDto = dto.getTitles().get(langUuid);
                if (titleDto != null) {
                    InputField<String> title = titleDto.getTitle();
                    InputField<String> summary = titleDto.getSummary();
                    InputField<String> refinement = titleDto.getRefinement();
                    InputField<Boolean> translated = titleDto.getTranslated();

                    // Update default language flag
                    if (dtLang.getLanguageEntity().isDefaultLanguage() &&
                            ((title.isValueProvided() && !title.getValue().isBlank()) ||
                                    (summary.isValueProvided() && !summary.getValue().isBlank()) ||
                                    (refinement.isValueProvided() && !refinement.getValue().isBlank()))) {
                        defaultLanguageUpdated = true;
                    }

                    // Update fields - only update if value is provided and not blank
                    if (title.isValueProvided() && !title.getValue().isBlank()) {
                        dtLang.setTitle(title.getValue());
                    }
                    if (summary.isValueProvided() && !summary.getValue().isBlank()) {
                        dtLang.setSummary(summary.getValue());
                    }
                    if (refinement.isValueProvided() && !refinement.getValue().isBlank()) {
                        dtLang.setRefinement(titleDto.getRefinement().getValue());
                    }

                    // Update translated flag
                    if (translated.isValueProvided()) {
                        dtLang.setTranslated(translated.getValue());
                    } else {
                        dtLang.setTranslated(true);
                    }

                    loggingBean.logUpdate(DescriptionTypeLanguageEntity.class.getSimpleName(), dtLang.getUuid());
                }
            }

            // Mark untranslated languages if a default language was updated
            if (defaultLanguageUpdated) {
                for (DescriptionTypeLanguageEntity dtLang : allLanguages) {
                    if (!dtLang.getLanguageEntity().isDefaultLanguage() &&
                            !requestLanguageUuids.contains(UUID.fromString(dtLang.getLanguageEntity().getUuid()))) {
                        dtLang.setTranslated(false);
                        loggingBean.logUpdate(DescriptionTypeLanguageEntity.class.getSimpleName(), dtLang.getUuid());
                    }
                }
            }
        }

        // Handle DescriptionTypeEntry updates
        if(dto.getEntries() != null && !dto.getEntries().isEmpty()) {
            dto.getEntries().forEach(entry -> {
                String objectType = entry.getObjectType();
                Integer position = entry.getPosition();

                if (objectType == null || objectType.isBlank()) {
                    throw new BadRequestException("Object type is null or empty");
                }
                // A position is replaced by max + 1 when it is null, negative, already used, or at
                // or above the current maximum. Example: positions 0 and 2 give max 2, so 1 is
                // kept, while 2 or 5 become 3; with no entries the maximum reads as 0, so a
                // requested 0 becomes 1.
                if(position == null || position < 0 || entryPositionExists(position, descriptionType.getId())
                        || position >= getMaxEntryPosition(descriptionType.getId())){
                    // Auto-assign position to max existing + 1
                    Integer originalPosition = position;
                    position = getMaxEntryPosition(descriptionType.getId()) + 1;
                    loggingBean.logUpdate(DescriptionTypeEntryEntity.class.getSimpleName(),
                            String.format("Auto-assigned position %d (original: %s) for objectType: %s",
                                    position, originalPosition, objectType));
                }

                // The lookup uses the position as sent, not the reassigned one, so an existing
                // entry is still found by its object type and original position and only its
                // hidden value changes; the reassigned position matters only for a new row.
                DescriptionTypeEntryEntity updateEntry = getDescriptionTypeEntry(
                        objectType,
                        entry.getPosition(),
                        descriptionType.getId());

                if(updateEntry != null) {
                    // The sent hidden value is copied as is, null included, whereas a new row
                    // stores null as an empty string.
                    updateEntry.setHidden(entry.getHidden());
                    loggingBean.logUpdate(DescriptionTypeEntryEntity.class.getSimpleName(), objectType);
                } else {
                    // The new entry is only added to the type's entry list; no persist call is
                    // made for it here.
                    DescriptionTypeEntryEntity newEntry = new DescriptionTypeEntryEntity(objectType, descriptionType);
                    newEntry.setPosition(position);
                    newEntry.setHidden(entry.getHidden() == null ? "" : entry.getHidden());
                    descriptionType.getEntries().add(newEntry);

                    loggingBean.logCreate(DescriptionTypeEntryEntity.class.getSimpleName(), objectType);
                }
            });
        }

        // Update timestamps
        descriptionType.setLastModified(Instant.now());
        repository.setLastModifiedDate(Instant.now());
        loggingBean.logUpdate(DescriptionTypeEntity.class.getSimpleName(), descriptionType.getUuid());
    }

    /**
     * The description type is removed only after the access and privilege checks pass and it is
     * found in the given repository; an unknown uuid gives NotFoundException.
     */
    public void delete(UUID descriptionTypeUuid, UUID repositoryUuid) {
        if (!accessBean.isAllowedAccessTo(repositoryUuid)) {
            throw new ForbiddenException("Access to repository with id %s is not permitted.".formatted(repositoryUuid));
        }
        if (!accessBean.hasPrivilege(repositoryUuid, Privileges.Privilege.MANAGE_FIELDS)) {
            throw new ForbiddenException("User '%s' don't have permissions for this action on the repository '%s'".formatted(accessBean.getUserId(), repositoryUuid));
        }

        RepositoryEntity repository = repositoryBean.validateAndGetRepository(repositoryUuid);
        DescriptionTypeEntity entity = validateDescriptionType(descriptionTypeUuid, repositoryUuid);

        entityManager.remove(entity);
        loggingBean.logDelete(DescriptionTypeEntity.class.getSimpleName(), descriptionTypeUuid.toString());
        repository.setLastModifiedDate(Instant.now());
    }

    /**
     * Uses a different named query from getDescriptionType; this is the lookup that
     * validateDescriptionType relies on, and it returns null when nothing matches.
     */
    public DescriptionTypeEntity getDescriptionTypeByUuid(UUID uuid, UUID repositoryUuid) {
        try {
            return entityManager
                    .createNamedQuery("descriptiontype.getDescriptionTypeByUuid", DescriptionTypeEntity.class)
                    .setParameter("repositoryUuid", repositoryUuid.toString())
                    .setParameter("uuid", uuid.toString())
                    .getSingleResult();
        } catch (NoResultException ignored) {
        }

        return null;
    }

    /**
     * Matches on object type, position and type id together, so the same object type at another
     * position counts as no match and null is returned.
     */
    public DescriptionTypeEntryEntity getDescriptionTypeEntry(String objectType, Integer position, Long descriptionTypeId) {
        try {
            return entityManager
                    .createNamedQuery("descriptiontype.getDescriptionTypeEntry", DescriptionTypeEntryEntity.class)
                    .setParameter("objectType", objectType)
                    .setParameter("position", position)
                    .setParameter("descriptionTypeId", descriptionTypeId)
                    .getSingleResult();
        } catch (NoResultException ignored) {
        }

        return null;
    }

    /**
     * Validates the repository again, even though the public callers have already done so, then
     * converts a missing type into NotFoundException.
     */
    private DescriptionTypeEntity validateDescriptionType(UUID descriptionTypeUuid, UUID repositoryUuid) {
        repositoryBean.validateAndGetRepository(repositoryUuid);
        DescriptionTypeEntity descriptionType = getDescriptionTypeByUuid(descriptionTypeUuid, repositoryUuid);

        if (descriptionType == null) {
            throw new NotFoundException("DescriptionType with uuid %s not found".formatted(descriptionTypeUuid.toString()));
        }

        return descriptionType;
    }

    /**
     * True when any entry of the type already occupies the position.
     */
    private boolean entryPositionExists(Integer position, Long descriptionTypeId){
        return !entityManager
                .createNamedQuery("descriptiontype.getDescriptionTypeEntryPosition", DescriptionTypeEntryEntity.class)
                .setParameter("position", position)
                .setParameter("descriptionTypeId", descriptionTypeId)
                .getResultList().isEmpty();
    }

    /**
     * The aggregate returns null when the type has no entries, which is read as 0; a type whose
     * only entry sits at position 0 also gives 0.
     */
    private int getMaxEntryPosition(Long descriptionTypeId) {
        Integer max = entityManager
                .createNamedQuery("descriptiontype.getDescriptionTypeEntryMaxPosition", Integer.class)
                .setParameter("descriptionTypeId", descriptionTypeId)
                .getSingleResult();
        return max == null ? 0 : max;
    }

    /**
     * Titles are keyed by language uuid in a HashMap, so if two rows share a language the later
     * one in the list replaces the earlier; the stored icon name is turned into a public URL, and
     * entries keep the list's order.
     */
    private MtbDescriptionTypeDto descriptionTypeDtoFrom(DescriptionTypeEntity entity) {
        MtbDescriptionTypeDto dto = new MtbDescriptionTypeDto();
        dto.setUuid(UUID.fromString(entity.getUuid()));

        // Languages
        Map<UUID, MtbDescriptionTypeTitleDto> languageMap = new HashMap<>();
        entity.getLanguages().forEach(
                language -> languageMap.put(UUID.fromString(language.getLanguageEntity().getUuid()), new MtbDescriptionTypeTitleDto(
                        language.getTitle(),
                        language.isTranslated(),
                        language.getSummary(),
                        language.getRefinement())
                )
        );
        dto.setTitles(languageMap);

        //DescriptionType
        dto.setDataType(entity.getDataType());
        dto.setInputType(entity.getInputType());
        dto.setIcon(IconUrlHelper.toPublicIconUrl(entity.getIcon()));

        //Entries
        List<MtbDescriptionTypeEntryDto> entries = new ArrayList<>();
        entity.getEntries().forEach(
                entry -> entries.add(
                        new MtbDescriptionTypeEntryDto(
                        entry.getObjectType(),
                        entry.getPosition(),
                        entry.getHidden())
                )
        );
        dto.setEntries(entries);

        return dto;
    }
}
