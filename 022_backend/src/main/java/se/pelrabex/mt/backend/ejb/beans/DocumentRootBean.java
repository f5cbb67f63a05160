/*
 * Creates, updates, deletes and looks up document roots, stored as VariableEntity rows tagged with
 * the mtDocumentRoot type that carry one VariableLanguageEntity title per language. Each write
 * first resolves the repository through RepositoryBean; update and delete then find the root
 * through validateDocumentRootInRepositoryExists, which turns a miss from getDocumentRoot into a
 * NotFoundException. Titles are tied to languages through LanguageBean, and an unknown language
 * ends the call with a BadRequestException. Each write logs through LoggingBean and passes the
 * repository to LastModifiedUpdater.touchRepository.
 */
package se.pelrabex.mt.backend.ejb.beans;

import jakarta.ejb.EJBException;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.inject.Inject;
import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.PersistenceContext;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.NotFoundException;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import se.pelrabex.mt.backend.dto.MtbDocumentRootDto;
import se.pelrabex.mt.backend.dto.MtbTitleDto;
import se.pelrabex.mt.backend.utils.EjbExceptionUtils;
import se.pelrabex.mt.backend.web.db.entities.LanguageEntity;
import se.pelrabex.mt.backend.web.db.entities.RepositoryEntity;
import se.pelrabex.mt.backend.web.db.entities.VariableEntity;
import se.pelrabex.mt.backend.web.db.entities.VariableLanguageEntity;

/**
 * REQUIRED makes each public method join the caller's transaction or start one, so the changes one
 * call makes commit together.
 */
@Stateless
@TransactionAttribute(value = TransactionAttributeType.REQUIRED)
public class DocumentRootBean {
  /**
   * Written on every root that create stores and passed to the lookup query, so variables of other
   * types are never returned as document roots.
   */
  private static final String MT_DOCUMENT_ROOT = "mtDocumentRoot";
  @PersistenceContext(unitName = "mt-backend")
  EntityManager entityManager;
  @Inject
  LoggingBean loggingBean;
  @Inject
  RepositoryBean repositoryBean;
  @Inject
  LanguageBean languageBean;

  /**
   * Every title key must resolve to a language of the same repository; otherwise a
   * BadRequestException is thrown before the root is persisted.
   */
  public MtbDocumentRootDto create(MtbDocumentRootDto dto, UUID repositoryUuid) {

    RepositoryEntity repository = repositoryBean.validateAndGetRepository(repositoryUuid);

    VariableEntity documentRoot = new VariableEntity();

    Map<UUID, MtbTitleDto> completedTitles = null;
    try {
      // The map returned by hydrateTitles, not the dto's own titles, drives the loop below.
      completedTitles = languageBean.hydrateTitles(repositoryUuid, dto.getTitles());
    } catch (EJBException e) {
      // Lets EjbExceptionUtils rethrow a known cause; if it returns, the original EJBException
      // propagates unchanged.
      EjbExceptionUtils.rethrowKnownCause(e);
      throw e;
    }

    //create Title
    List<VariableLanguageEntity> documentRootLanguages = new ArrayList<>();
    for (Map.Entry<UUID, MtbTitleDto> entry : completedTitles.entrySet()) {
      UUID languageUuid = entry.getKey();
      LanguageEntity language = languageBean.getLanguageByUuid(languageUuid, repositoryUuid);
      if (language != null) {
        VariableLanguageEntity documentRootLanguageEntity =
            new VariableLanguageEntity(documentRoot, language);
        // A language whose title was not provided fails the whole create with a 400 naming that
        // language.
        String title = entry.getValue().getTitle().ifNotProvidedThrow(() -> new BadRequestException("Title not provided and fallback failed for language " + languageUuid)).getValue();
        documentRootLanguageEntity.setTitle(title);
        documentRootLanguages.add(documentRootLanguageEntity);
        loggingBean.logCreate(VariableLanguageEntity.class.getSimpleName(), documentRootLanguageEntity.getUuid());
      } else {
        throw new BadRequestException("Language with uuid %s not found".formatted(languageUuid));
      }
    }

    // Titles join the root's collection before persist, so they belong to the entity passed to the
    // persistence context.
    documentRoot.getLanguages().addAll(documentRootLanguages);

    documentRoot.setType(MT_DOCUMENT_ROOT);
    documentRoot.setRepositoryID(repository.getId());
    documentRoot.setKey(dto.getKey());
    documentRoot.setValue(dto.getValue());
    entityManager.persist(documentRoot);
    loggingBean.logCreate(VariableEntity.class.getSimpleName(), documentRoot.getUuid());
    LastModifiedUpdater.touchRepository(repository, Instant.now());
    return documentRootDtoFrom(documentRoot);
  }

  /**
   * Partial update: only non-blank titles, key and value replace stored data, so this method
   * cannot clear any of them.
   */
  public void update(UUID documentRootId, UUID repositoryUuid, MtbDocumentRootDto dto) {

    VariableEntity documentRoot = validateDocumentRootInRepositoryExists(documentRootId, repositoryUuid);

    // update title
    if (dto.getTitles() != null && !dto.getTitles().isEmpty()) {
      Map<UUID, MtbTitleDto> languageMap = dto.getTitles();

      for (Map.Entry<UUID, MtbTitleDto> entry : languageMap.entrySet()) {

        UUID languageUuid = entry.getKey();
        MtbTitleDto titleDto = entry.getValue();

        // Example: titles {A: "Intro", B: ""} update or add language A and leave B untouched; a
        // null entry is skipped the same way, but a title that was not provided throws a 400.
        if (titleDto == null) {
          continue;
        }

        String title = titleDto.getTitle().ifNotProvidedThrow(() -> new BadRequestException("title not provided")).getValue();

        if (title.isBlank()) {
          continue;
        }

        LanguageEntity language = languageBean.getLanguageByUuid(languageUuid, repositoryUuid);
        if (language != null) {
          // An existing title row for this language and root is overwritten; if none exists, a new
          // row is added to the root's collection.
          VariableLanguageEntity documentRootLanguage =
              languageBean.getVariableLanguageById(language.getId(), documentRoot.getId());

          if (documentRootLanguage != null) {
            documentRootLanguage.setTitle(title);
            loggingBean.logUpdate(VariableLanguageEntity.class.getSimpleName(), documentRootLanguage.getUuid());
          } else {
            VariableLanguageEntity newTitle = new VariableLanguageEntity(documentRoot, language);
            newTitle.setTitle(title);
            documentRoot.getLanguages().add(newTitle);
            loggingBean.logCreate(VariableLanguageEntity.class.getSimpleName(), newTitle.getUuid());
          }
        } else {
          // Thrown mid-loop, after earlier entries may already have changed the managed entities.
          throw new BadRequestException("Language with uuid %s not found".formatted(languageUuid));
        }
      }
    }

    if (dto.getKey() != null && !dto.getKey().isBlank()) {
      documentRoot.setKey(dto.getKey());
    }

    if (dto.getValue() != null && !dto.getValue().isBlank()) {
      documentRoot.setValue(dto.getValue());
    }
    // One instant is taken, so the root and its repository get the same last-modified value.
    Instant now = Instant.now();
    documentRoot.setLastModified(now);
    LastModifiedUpdater.touchRepository(documentRoot.getRepository(), now);
    loggingBean.logUpdate(VariableEntity.class.getSimpleName(), documentRoot.getUuid());
  }

  public void delete(UUID documentRootId, UUID repositoryUuid) {
    VariableEntity documentRoot = validateDocumentRootInRepositoryExists(documentRootId, repositoryUuid);
    RepositoryEntity repository = documentRoot.getRepository();
    // Repository and UUID are read before remove, so the touch and the log after it still have
    // them.
    var uuid = documentRoot.getUuid();
    entityManager.remove(documentRoot);
    LastModifiedUpdater.touchRepository(repository, Instant.now());
    loggingBean.logDelete(VariableEntity.class.getSimpleName(), uuid);
  }

  /**
   * Matches the UUID as a string together with repository id and type; no match gives null, while
   * several matches make getSingleResult throw NonUniqueResultException, which is not caught.
   */
  public VariableEntity getDocumentRoot(UUID documentRootId, Long repositoryId) {
    try {
      return entityManager.createNamedQuery("documentRoot.byUuid", VariableEntity.class)
          .setParameter("documentRootId", documentRootId.toString())
          .setParameter("repositoryId", repositoryId)
          .setParameter("type", MT_DOCUMENT_ROOT)
          .getSingleResult();
    } catch (NoResultException e) {
      return null;
    }
  }

  /**
   * Callers get either a non-null root or a NotFoundException, which JAX-RS maps to a 404.
   */
  private VariableEntity validateDocumentRootInRepositoryExists(UUID documentRootId, UUID repositoryUuid) {
    RepositoryEntity repository = repositoryBean.validateAndGetRepository(repositoryUuid);

    VariableEntity documentRoot = getDocumentRoot(documentRootId, repository.getId());

    if (documentRoot == null) {
      throw new NotFoundException("Document root with id %s not found".formatted(documentRootId.toString()));
    }
    return documentRoot;
  }

  private MtbDocumentRootDto documentRootDtoFrom(VariableEntity documentRootEntity) {
    MtbDocumentRootDto dto = new MtbDocumentRootDto();
    dto.setUuid(UUID.fromString(documentRootEntity.getUuid()));
    Map<UUID, MtbTitleDto> languageMap = new HashMap<>();
    // Titles are keyed by their language's UUID; if two rows share a language, HashMap.put keeps
    // the later one.
    documentRootEntity.getLanguages().forEach(l -> languageMap.put(UUID.fromString(l.getLanguageEntity().getUuid()), new MtbTitleDto(l.getTitle())));
    dto.setTitles(languageMap);
    dto.setKey(documentRootEntity.getKey());
    dto.setValue(documentRootEntity.getValue());
    dto.setLastModified(documentRootEntity.getLastModified());
    dto.setHistoryEdited(documentRootEntity.isHistoryEdited());
    return dto;
  }
}
