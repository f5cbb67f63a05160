/*
 * Creates, finds and updates the per-language parts of an external document:
 * ExternalDocLanguageEntity rows joining an ExternalDocEntity to a LanguageEntity with a title,
 * XML content and a translated flag. createExternalDocLanguage resolves both sides within the
 * given repository, throws a BadRequestException if either is missing, persists the row and
 * returns it as a DTO. updateExternalDocLanguages goes through a document DTO's languages and, for
 * each one, either edits the row found by getExternalDocLanguageByLanguageUuidAndDocumentUuid or
 * hands it to createExternalDocLanguage. Fields arrive as InputField wrappers, and updates write
 * only the provided ones.
 */
package se.pelrabex.mt.backend.ejb.beans;

import jakarta.ejb.Stateless;
import jakarta.inject.Inject;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.ws.rs.BadRequestException;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import se.pelrabex.mt.backend.dto.MtbDocumentDto;
import se.pelrabex.mt.backend.dto.MtbExternalDocLanguageDto;
import se.pelrabex.mt.backend.dto.MtbLanguageContentDto;
import se.pelrabex.mt.backend.dto.input.InputField;
import se.pelrabex.mt.backend.web.db.entities.ExternalDocEntity;
import se.pelrabex.mt.backend.web.db.entities.ExternalDocLanguageEntity;
import se.pelrabex.mt.backend.web.db.entities.LanguageEntity;

@Stateless
public class ExternalDocLanguageBean {

  @Inject
  private LoggingBean loggingBean;
  @PersistenceContext(unitName = "mt-backend")
  private EntityManager entityManager;
  @Inject
  private LanguageBean languageBean;
  @Inject
  private MTDocumentBean mtDocumentBean;

  public MtbExternalDocLanguageDto createExternalDocLanguage(
      MtbLanguageContentDto mtbLanguageContentDto,
      UUID externalDocUuid,
      UUID languageUuid,
      UUID repositoryUuid) {
    // A title that is absent becomes an empty string; translated is true only if the field was
    // provided and holds Boolean.TRUE, so missing, null or false all give false.
    InputField<Boolean> translatedField = mtbLanguageContentDto.getTranslated();
    String title = mtbLanguageContentDto.getTitle().orElse("");
    boolean translated = ((translatedField.isValueProvided()) && (Boolean.TRUE.equals(translatedField.getValue())));

    // Matching on repository UUID as well means a document from another repository counts as not
    // found.
    ExternalDocEntity externalDocEntity = mtDocumentBean.getExternalDocByUuidAndRepositoryUuid(
            externalDocUuid.toString(),
            repositoryUuid.toString())
        .orElseThrow(() -> new BadRequestException("External document not found."));

    LanguageEntity languageEntity = languageBean.getLanguageByUuid(languageUuid,repositoryUuid);
    if(languageEntity == null) {
      throw new BadRequestException("Language not found.");
    }

    ExternalDocLanguageEntity externalDocLanguageEntity = new ExternalDocLanguageEntity(
        title,
        externalDocEntity,
        languageEntity,
        translated);

    // XML content is only set when provided; otherwise it is left as the constructor set it.
    mtbLanguageContentDto.getContent().ifProvided(externalDocLanguageEntity::setXmlData);

    entityManager.persist(externalDocLanguageEntity);
    loggingBean.logCreate(ExternalDocLanguageEntity.class.getSimpleName(), externalDocLanguageEntity.getUuid());

    return convertExternalDocLanguageEntityToDto(externalDocLanguageEntity);
  }

  /**
   * An empty result gives Optional.empty; if several rows match, only the first in the list is
   * returned.
   */
  public Optional<ExternalDocLanguageEntity> getExternalDocLanguageByLanguageUuidAndDocumentUuid(
      String languageUuid, String externalDocumentUuid, UUID repositoryUuid) {

    var externalDocLanguageEntities = entityManager.createNamedQuery(
            "QueryService.getExternalDocLanguagesByExternalDocumentLanguageUuidAndExternalDocUuidAndRepositoryUuid",
            ExternalDocLanguageEntity.class).setParameter("externalDocUuid", externalDocumentUuid)
        .setParameter("languageUuid", languageUuid)
        .setParameter("repositoryUuid", repositoryUuid.toString())
        .getResultList();

    if (externalDocLanguageEntities.isEmpty()) {
      return Optional.empty();
    }

    return Optional.of(externalDocLanguageEntities.getFirst());
  }

  /**
   * Existing rows are found by the DTO's document UUID, while missing ones are created for the
   * document with primary key externalDocId.
   */
  public void updateExternalDocLanguages(MtbDocumentDto mtbDocumentsDto, UUID repositoryUuid, Long externalDocId) {
    List<UUID> languageUuids = mtbDocumentsDto.getLanguages().keySet().stream().toList();
    languageUuids.forEach(languageUuid -> {
      Optional<ExternalDocLanguageEntity> optionalMtbExternalDocLanguageDto =
          getExternalDocLanguageByLanguageUuidAndDocumentUuid(
              languageUuid.toString(),
              mtbDocumentsDto.getUuid().toString(),
              repositoryUuid);
      if(optionalMtbExternalDocLanguageDto.isPresent()) {
        MtbLanguageContentDto langDto = mtbDocumentsDto.getLanguages().get(languageUuid);
        // find by primary key returns the managed instance, so setter changes are written at
        // commit without a merge.
        ExternalDocLanguageEntity externalDocLanguageEntity = entityManager.find(
            ExternalDocLanguageEntity.class,
            optionalMtbExternalDocLanguageDto.get().getId());

        // Only provided fields change; for example, a title without content renames the row and
        // keeps its XML.
        langDto.getTitle().ifProvided(externalDocLanguageEntity::setTitle);
        langDto.getContent().ifProvided(externalDocLanguageEntity::setXmlData);
        langDto.getTranslated().ifProvided(externalDocLanguageEntity::setTranslated);
        loggingBean.logUpdate(ExternalDocLanguageEntity.class.getSimpleName(), externalDocLanguageEntity.getUuid());
      } else {
        // Checked here too, so an unknown language fails before the external document is loaded.
        LanguageEntity languageEntity = languageBean.getLanguageByUuid(languageUuid, repositoryUuid);
        if(languageEntity == null) {
          throw new BadRequestException("Language not found.");
        }
        ExternalDocEntity externalDocEntity = entityManager.find(
            ExternalDocEntity.class, externalDocId);
        // Goes through createExternalDocLanguage, which resolves document and language again
        // within the repository and applies its defaults for title and translated.
        MtbExternalDocLanguageDto createdMtbExternalDocLanguageDto = createExternalDocLanguage(
            mtbDocumentsDto.getLanguages().get(languageUuid),
            UUID.fromString(externalDocEntity.getUuid()),
            UUID.fromString(languageEntity.getUuid()),
            repositoryUuid);
        loggingBean.logUpdate(ExternalDocLanguageEntity.class.getSimpleName(), createdMtbExternalDocLanguageDto.getUuid().toString());
      }
    });

  }


  private MtbExternalDocLanguageDto convertExternalDocLanguageEntityToDto(
      ExternalDocLanguageEntity externalDocLanguageEntity
      ) {
    MtbExternalDocLanguageDto dto = new MtbExternalDocLanguageDto();
    dto.setUuid(UUID.fromString(externalDocLanguageEntity.getUuid()));
    // Nullable values are wrapped with InputField.ofNullable; the external document id is passed
    // on as its UUID string.
    dto.setTitle(InputField.ofNullable(externalDocLanguageEntity.getTitle()));
    dto.setExternalDocId(externalDocLanguageEntity.getExternalDocEntity().getUuid());
    dto.setLanguageId(UUID.fromString(externalDocLanguageEntity.getLanguageEntity().getUuid()));
    dto.setXmlData(InputField.ofNullable(externalDocLanguageEntity.getXmlData()));
    dto.setTranslated(InputField.ofNullable(externalDocLanguageEntity.isTranslated()));
    return dto;
  }
}
