/*
 * Creates, updates, deletes and looks up document types and their per-language titles through JPA.
 * Each validate method runs its checks and fills in the data that its matching create, update or
 * delete method relies on, so it should be called first. Create persists the type, lets
 * LanguageBean complete the titles, then persists one language row per completed title. Update
 * changes the managed entities in place and lets JPA write the changes. Both keep the rule that
 * the default language's title is always translated, and each write also updates the repository's
 * last-modified time.
 */
package se.pelrabex.mt.backend.ejb.beans.documents;

import jakarta.ejb.EJBException;
import jakarta.ejb.Stateless;
import jakarta.inject.Inject;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.NotFoundException;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import se.pelrabex.mt.backend.dto.MtbDocumentTypeDto;
import se.pelrabex.mt.backend.dto.MtbDocumentTypeLanguageDto;
import se.pelrabex.mt.backend.dto.MtbTitleDto;
import se.pelrabex.mt.backend.dto.input.InputField;
import se.pelrabex.mt.backend.ejb.beans.LanguageBean;
import se.pelrabex.mt.backend.ejb.beans.LastModifiedUpdater;
import se.pelrabex.mt.backend.ejb.beans.LoggingBean;
import se.pelrabex.mt.backend.ejb.beans.RepositoryBean;
import se.pelrabex.mt.backend.utils.EjbExceptionUtils;
import se.pelrabex.mt.backend.web.db.entities.DocumentTypeEntity;
import se.pelrabex.mt.backend.web.db.entities.DocumentTypeLanguageEntity;
import se.pelrabex.mt.backend.web.db.entities.LanguageEntity;
import se.pelrabex.mt.backend.web.db.entities.RepositoryEntity;

@Stateless
public class DocumentTypeBean {

    @PersistenceContext(unitName = "mt-backend")
    EntityManager entityManager;

    @Inject
    private LoggingBean loggingBean;

    @Inject
    private LanguageBean languageBean;

    @Inject
    private RepositoryBean repositoryBean;

    /**
     * Checks in order: titles present and non-empty, each entry with a non-null value and title
     * field, repository existing, and every language UUID resolving in that repository. The first
     * failure throws, as 400 for bad input and 404 for missing data. The title check tests only
     * that the field object is non-null, not what it holds.
     */
    public void validateDocumentTypePropertiesForCreate(MtbDocumentTypeDto mtbDocumentTypeDto, UUID repositoryUuid) {
        Map<UUID, MtbDocumentTypeLanguageDto> titles = mtbDocumentTypeDto.getTitles();
        if (titles == null || titles.isEmpty()) {
            throw new BadRequestException("Document type titles must be provided when creating a document type.");
        }

        for (Map.Entry<UUID, MtbDocumentTypeLanguageDto> entry : titles.entrySet()) {
            MtbDocumentTypeLanguageDto languageDto = entry.getValue();
            if (languageDto == null || languageDto.getTitle() == null) {
                throw new BadRequestException("Title entry must be provided for language %s.".formatted(entry.getKey()));
            }
        }

        if (repositoryBean.repositoryDoesNotExist(repositoryUuid)) {
            throw new NotFoundException("Repository with uuid %s not found.".formatted(repositoryUuid));
        }

        for (UUID languageUuid : titles.keySet()) {
            if (languageBean.getLanguageByUuid(languageUuid, repositoryUuid) == null) {
                throw new NotFoundException("Language with uuid %s not found.".formatted(languageUuid));
            }
        }
    }

    public MtbDocumentTypeDto createDocumentType(MtbDocumentTypeDto mtbDocumentTypeDto, UUID repositoryUuid) {

        DocumentTypeEntity documentTypeEntity = new DocumentTypeEntity();

        // Throws if the repository cannot be resolved, before anything is persisted.
        RepositoryEntity repository = repositoryBean.validateAndGetRepository(repositoryUuid);

        documentTypeEntity.setRepositoryEntity(repository);

        repository.setLastModifiedDate(Instant.now());

        // The entity's UUID is read right after persist, so it must be set by then;
        // UUID.fromString throws on a null value.
        entityManager.persist(documentTypeEntity);

        mtbDocumentTypeDto.setUuid(UUID.fromString(documentTypeEntity.getUuid()));

        loggingBean.logCreate(DocumentTypeEntity.class.getSimpleName(), documentTypeEntity.getUuid());

        // Copies only title and translated into the form hydrateTitles accepts; a null titles map
        // gives an empty input.
        Map<UUID, MtbTitleDto> inputTitles = new HashMap<>();

        if (mtbDocumentTypeDto.getTitles() != null)     {
            mtbDocumentTypeDto.getTitles().forEach((k, v) -> {
                MtbTitleDto titleDto = new MtbTitleDto();
                titleDto.setTitle(v.getTitle());
                titleDto.setTranslated(v.getTranslated());
                inputTitles.put(k, titleDto);
            });
        }


        Map<UUID, MtbTitleDto> completedTitles = null;

        try {
            // hydrateTitles returns the completed title map for the repository, and the loop below
            // runs over that map, not over the caller's input, so it can include languages the
            // caller left out.
            completedTitles = languageBean.hydrateTitles(
                    repositoryUuid,
                    inputTitles
            );

        } catch (EJBException e) {
            // Unwraps the container's EJBException so a known cause such as a 400 or 404 reaches
            // the caller; any other cause is rethrown as the EJBException.
            EjbExceptionUtils.rethrowKnownCause(e);
            // this line should never be reached if EjbExceptionUtils.rethrowKnownCause properly rethrows the cause
            throw e;
        }


        List<DocumentTypeLanguageEntity> documentTypeLanguageEntities = new ArrayList<>();

        // Each completed title becomes one language row. The language is looked up again here
        // because the completed map may hold UUIDs that were never validated.
        completedTitles.forEach((uuid, titleDto) -> {
            LanguageEntity languageEntity = languageBean.getLanguageByUuid(uuid, repositoryUuid);
            if (languageEntity == null) {
                throw new NotFoundException("Language with uuid %s was not found for repository with uuid %s.".formatted(uuid, repositoryUuid));
            }
            DocumentTypeLanguageEntity entity = new DocumentTypeLanguageEntity();
            entity.setDocumentTypeEntity(documentTypeEntity);
            // Title rule: an explicit null or an absent title throws 400, so every persisted row
            // has a title.
            entity.setLanguageEntity(languageEntity);

            // now we should have a title
            titleDto
                    .getTitle()
                    .ifExplicitNullThrow(() -> new BadRequestException("Title cannot be null"))
                    .ifProvided(entity::setTitle)
                    .ifNotProvidedThrow(() -> new BadRequestException("Title not provided and fallback failed for language " + uuid));

            // Non-default languages take the given translated flag and use false when it is null
            // or absent. For the default language, an absent flag leaves the entity's own default,
            // and false is refused.
            if (!languageEntity.isDefaultLanguage()) {
                titleDto.getTranslated()
                        .ifProvided(entity::setTranslated)
                        .ifExplicitNull(() -> entity.setTranslated(false))
                        .ifNotProvided(() -> entity.setTranslated(false));
            }
            else
            {
                // The logic below ensures that if the title for the default language is explicitly set as not translated,
                // a BadRequestException is thrown to prevent inconsistent state in the data.
                // This is because the default language should always be considered as translated.
                titleDto.getTranslated().ifProvided(translated -> {
                    if(!translated){
                        throw new BadRequestException("The title for the default language cannot be set as not translated.");
                    }
                    entity.setTranslated(true);
                });
            }

            // Each row is persisted and logged inside the loop, so a later title that fails throws
            // after earlier rows were already persisted.
            entityManager.persist(entity);

            loggingBean.logCreate(DocumentTypeLanguageEntity.class.getSimpleName(), entity.getUuid());

            documentTypeLanguageEntities.add(entity);
        });

        // Attaching the list in memory lets the conversion below see the new rows without
        // reloading the entity.
        documentTypeEntity.setLanguages(documentTypeLanguageEntities);

        return convertDocumentTypeEntityToDto(documentTypeEntity);
    }


    /**
     * Relies on validateDocumentTypePropertiesForUpdate, which sets the DTO's UUID and checks that
     * titles are non-empty. The lookup is scoped to the repository. Only languages listed in the
     * DTO are changed, others are left as they are. A language without an existing row throws 404,
     * and no new rows are created.
     */
    public void updateDocumentType(MtbDocumentTypeDto mtbDocumentTypeDto, UUID repositoryUuid) {


        DocumentTypeEntity documentTypeEntity = entityManager
                .createNamedQuery("QueryService.documentTypeByUuidAndRepositoryUuid", DocumentTypeEntity.class)
                .setParameter("documentTypeUuid", mtbDocumentTypeDto.getUuid().toString())
                .setParameter("repositoryUuid", repositoryUuid.toString())
                .getResultStream()
                .findFirst()
                .orElseThrow(() -> new NotFoundException("Document type with uuid %s not found for the repository uuid %s".formatted(mtbDocumentTypeDto.getUuid(), repositoryUuid.toString())));


        // Update only the mutable fields
        List<DocumentTypeLanguageEntity> documentTypeLanguageEntities = documentTypeEntity.getLanguages()
                .stream()
                .toList();

        // JPA dirty check will update changes to the DB when the transaction is committed
        mtbDocumentTypeDto.getTitles().forEach((uuid, mtbDocumentTypeLanguageDto) -> {
            // Matches on the language UUID as a string, because the entity stores UUIDs as
            // strings.
            DocumentTypeLanguageEntity docLangEntity = documentTypeLanguageEntities.stream()
                    .filter(dtl -> dtl.getLanguageEntity().getUuid().equals(uuid.toString()))
                    .findFirst()
                    .orElseThrow(() -> new NotFoundException("No document type language found for language uuid %s".formatted(uuid)));

            // An absent title leaves the stored title unchanged.
            mtbDocumentTypeLanguageDto.getTitle().ifProvided(docLangEntity::setTitle);
            mtbDocumentTypeLanguageDto.getTranslated().ifProvided(x -> {
                // If the language entity is the default language we will set the translated property to true since the default language should always be translated.
                if(docLangEntity.getLanguageEntity().isDefaultLanguage() && !x){
                    throw new BadRequestException("The title for the default language cannot be set as not translated.");
                }
                // For the default language, x must be true to get here, so the result is true;
                // otherwise the result is x.
                docLangEntity.setTranslated(docLangEntity.getLanguageEntity().isDefaultLanguage() || x) ;
            });
        });

        // One instant is shared so the type and its repository get the same last-modified time.
        final var now = Instant.now();
        documentTypeEntity.setLastModified(now);
        LastModifiedUpdater.touchRepository(documentTypeEntity.getRepositoryEntity(), now);

        loggingBean.logUpdate(DocumentTypeEntity.class.getSimpleName(), documentTypeEntity.getUuid());
    }

    /**
     * Unlike create, this checks the repository first. It does not check that the document type
     * exists; updateDocumentType does that and throws 404.
     */
    public void validateDocumentTypePropertiesForUpdate(MtbDocumentTypeDto mtbDocumentTypeDto, UUID documentTypeUuid, UUID repositoryUuid) {
        if(repositoryBean.repositoryDoesNotExist(repositoryUuid)) {
            throw new NotFoundException("Repository with uuid %s not found.".formatted(repositoryUuid));
        }
        Map<UUID, MtbDocumentTypeLanguageDto> titles = mtbDocumentTypeDto.getTitles();
        if (titles == null || titles.isEmpty()) {
            throw new BadRequestException("Document type titles must be provided when updating a document type.");
        }

        for (Map.Entry<UUID, MtbDocumentTypeLanguageDto> entry : titles.entrySet()) {
            MtbDocumentTypeLanguageDto languageDto = entry.getValue();
            if (languageDto == null || languageDto.getTitle() == null) {
                throw new BadRequestException("Title entry must be provided for language %s.".formatted(entry.getKey()));
            }
        }

        for(UUID languageUuid : titles.keySet()) {
            if (languageBean.getLanguageByUuid(languageUuid, repositoryUuid) == null) {
                throw new NotFoundException("Language with uuid %s not found.".formatted(languageUuid));
            }
        }

        // Copies the path UUID into the DTO, which updateDocumentType uses to look up the entity.
        mtbDocumentTypeDto.setUuid(documentTypeUuid);
    }

    /**
     * Only checks existence within the repository and has no side effects.
     */
    public void validateDocumentTypeForDelete(UUID repositoryUuid, UUID documentTypeUuid) {
        var documentTypeEntity = entityManager
                .createNamedQuery("QueryService.documentTypeByUuidAndRepositoryUuid", DocumentTypeEntity.class)
                .setParameter("documentTypeUuid", documentTypeUuid.toString())
                .setParameter("repositoryUuid", repositoryUuid.toString())
                .getResultStream()
                .findFirst();

        if (documentTypeEntity.isEmpty()) {
            throw new NotFoundException("Document type with uuid %s not found for the repository uuid %s".formatted(documentTypeUuid, repositoryUuid));
        }
    }

    /**
     * Touches the repository's last-modified time before removing. The UUID for the log is read
     * from the removed instance, which is still in memory.
     */
    public void deleteDocumentType(UUID repositoryUuid, UUID documentTypeUuid) {
        var documentTypeEntity = entityManager
                .createNamedQuery("QueryService.documentTypeByUuidAndRepositoryUuid", DocumentTypeEntity.class)
                .setParameter("documentTypeUuid", documentTypeUuid.toString())
                .setParameter("repositoryUuid", repositoryUuid.toString())
                .getResultStream()
                .findFirst();

        if (documentTypeEntity.isPresent()) {
            documentTypeEntity.get().getRepositoryEntity().setLastModifiedDate(Instant.now());
            entityManager.remove(documentTypeEntity.get());

            loggingBean.logDelete(DocumentTypeEntity.class.getSimpleName(), documentTypeEntity.get().getUuid());
        } else {
            throw new NotFoundException("Document type with uuid %s not found for the repository uuid %s".formatted(documentTypeUuid, repositoryUuid));
        }
    }

    /**
     * Returns an empty Optional rather than throwing when the type is not in that repository.
     */
    public Optional<DocumentTypeEntity> getDocumentType(UUID documentTypeUuid, UUID repositoryUuid) {
        return entityManager
            .createNamedQuery("QueryService.documentTypeByUuidAndRepositoryUuid", DocumentTypeEntity.class)
            .setParameter("documentTypeUuid", documentTypeUuid.toString())
            .setParameter("repositoryUuid", repositoryUuid.toString())
            .getResultStream()
            .findFirst();
    }



    /**
     * Builds a DTO keyed by language UUID, with one entry per language row, and wraps each stored
     * value in an InputField.
     */
    private MtbDocumentTypeDto convertDocumentTypeEntityToDto(DocumentTypeEntity documentTypeEntity) {
        MtbDocumentTypeDto mtbDocumentTypeDto = new MtbDocumentTypeDto();
        mtbDocumentTypeDto.setUuid(UUID.fromString(documentTypeEntity.getUuid()));
        Map<UUID, MtbDocumentTypeLanguageDto> titles = new HashMap<>();


        documentTypeEntity.getLanguages()
                .stream()
                .toList()
                .forEach(documentTypeLanguageEntity -> {
                    MtbDocumentTypeLanguageDto mtbDocumentTypeLanguageDto = new MtbDocumentTypeLanguageDto();
                    mtbDocumentTypeLanguageDto.setUuid(UUID.fromString(documentTypeLanguageEntity.getUuid()));
                    mtbDocumentTypeLanguageDto.setTitle(
                            InputField.ofNullable(documentTypeLanguageEntity.getTitle())
                    );
                    // Left null when the row has no parent document type.
                    mtbDocumentTypeLanguageDto.setDocumentTypeUuid(
                            documentTypeLanguageEntity.getDocumentTypeEntity() != null ?
                            InputField.ofNullable(
                                    UUID.fromString(documentTypeLanguageEntity.getDocumentTypeEntity().getUuid())
                            ) :
                            null
                    );
                    mtbDocumentTypeLanguageDto.setLanguageUuid(
                            documentTypeLanguageEntity.getLanguageEntity() != null ?
                                    InputField.ofNullable(
                                            UUID.fromString(documentTypeLanguageEntity.getLanguageEntity().getUuid())
                                    ) :
                                    null
                    );
                    // The boolean is wrapped as stored, so a default-language row created without
                    // a flag shows the entity's own value.
                    mtbDocumentTypeLanguageDto.setTranslated(InputField.ofNullable(documentTypeLanguageEntity.isTranslated()));
                    titles.put(
                            UUID.fromString(documentTypeLanguageEntity.getLanguageEntity().getUuid()),
                            mtbDocumentTypeLanguageDto
                    );
                });


        mtbDocumentTypeDto.setTitles(titles);
        return mtbDocumentTypeDto;
    }
}
