/*
 * Stores and reads the per-language data of a model repository through JPA named queries on the
 * inherited entity manager em. getLanguageHeaders and getLanguages turn query rows into value
 * maps. saveLanguage creates or updates one language and can make it the repository's only
 * default, and removeLanguage deletes any language but the default. getEntryIDs and createEntries
 * work as a pair: the first collects the entry ids of one kind for a language, and the second
 * copies the rows that a query returns for such ids into another language. Writes that change a
 * language also bump the owning repository's last-modified date.
 */
package se.pelrabex.mt.web.beans.store;

import jakarta.ejb.SessionContext;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.LanguageService;
import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.mt.web.beans.entities.BoundsEntity;
import se.pelrabex.mt.web.beans.entities.DescriptionLanguageEntity;
import se.pelrabex.mt.web.beans.entities.DescriptionTypeLanguageEntity;
import se.pelrabex.mt.web.beans.entities.DocumentTypeLanguageEntity;
import se.pelrabex.mt.web.beans.entities.EdgeLanguageEntity;
import se.pelrabex.mt.web.beans.entities.ExternalDocLanguageEntity;
import se.pelrabex.mt.web.beans.entities.LanguageEntity;
import se.pelrabex.mt.web.beans.entities.LanguageLayerEntity;
import se.pelrabex.mt.web.beans.entities.ListLanguageEntity;
import se.pelrabex.mt.web.beans.entities.ModelLanguageEntity;
import se.pelrabex.mt.web.beans.entities.RepositoryEntity;
import se.pelrabex.mt.web.beans.entities.SymbolLanguageEntity;
import se.pelrabex.mt.web.beans.entities.VariableLanguageEntity;

public class DBLanguageService extends AbstractDBService
  implements LanguageService {
  /************************** CONSTRUCTORS & BOILER PLATE **********************/

  public DBLanguageService(SessionContext ctx) {
    super(ctx);
  }

  /************************** PUBLIC METHODS ***********************************/

  /**
   * Returns a list of header value maps of all languages in the repository.
   *
   * @param repositoryID the id of the repository
   *
   * @return a list of language value maps
   */
  public List<ValueMap> getLanguageHeaders(long repositoryID) {
    // JPQLResultSet wraps the raw row list. Each nextRow call moves to the next row, and
    // createLanguageHeader reads that row's columns in order. A repository with no languages
    // yields an empty list.
    List<ValueMap> result = new ArrayList<>();
    JPQLResultSet rs = new JPQLResultSet(
      em.createNamedQuery("LanguageService.listLanguagesInRepository")
        .setParameter("repositoryID", repositoryID).getResultList());
    while (rs.nextRow()) {
      result.add(createLanguageHeader(rs));
    }
    return result;
  }

  /**
   * Returns a list of full value maps of all languages in the repository.
   *
   * @param repositoryID the id of the repository
   *
   * @return a list of language value maps
   */
  public List<ValueMap> getLanguages(long repositoryID) {
    // No extra data is loaded: a FULL map has the same keys as a header and is only relabelled.
    // The label matters because saveLanguage rejects HEADER maps, so this is the way to get a map
    // that can be edited and saved back.
    List<ValueMap> result = getLanguageHeaders(repositoryID);
    for (ValueMap vm : result) {
      vm.setType(ValueMap.Type.FULL);
    }
    return result;
  }

  /**
   * Creates or updates the language named by the map's id and returns its id. The repository is
   * taken from the map's repositoryID, and the caller must hold privileges there.
   */
  public long saveLanguage(ValueMap vm) {
    // A map from getLanguageHeaders must first be switched to FULL, as getLanguages does, or it is
    // refused here.
    if (vm.getType() == ValueMap.Type.HEADER) {
      throw new IllegalArgumentException("Cannot save a header value map");
    }
    // The type name must equal the one that createLanguageHeader stamps on the maps it builds.
    if (!"LanguageEntity".equals(vm.getEntityTypeName())) {
      throw new IllegalArgumentException("Not a language value map, type is: \""
        + vm.getEntityTypeName() + "\"");
    }
    long repositoryID = vm.getLong("repositoryID");
    // A null privilege result is read as no access. Any non-null result lets the save go ahead.
    if (getPrivileges(repositoryID) == null) {
      throw new AccessDeniedException("User cannot save languages in this repository");
    }
    // em.find returns null when no row has this id, and that is what sends the call down the
    // create path below.
    LanguageEntity lang = em.find(LanguageEntity.class, vm.getLong("id"));
    RepositoryEntity repository = em.find(
      RepositoryEntity.class, repositoryID);
    // Blocks editing a language of one repository through a repository the caller has privileges
    // in. The check only applies to existing languages.
    if (lang != null && !repository.equals(lang.getRepositoryEntity())) {
      throw new AccessDeniedException("Language does not belong to this repository");
    }
    // The repository date is bumped before any field is compared, so a save that changes nothing
    // still marks the repository as modified.
    repository.setLastModifiedDate(new Date());
    // The uuid is set only when the language is created. Later saves ignore any uuid in the map.
    if (lang == null) {
      lang = new LanguageEntity();
      lang.setRepositoryEntity(repository);
      lang.setUuid(vm.getString("uuid"));
      em.persist(lang);
    }
    // The map key "title" is stored as the entity's name, matching the key that
    // createLanguageHeader fills.
    lang.setName(vm.getString("title"));
    lang.setLocale(vm.getString("locale"));
    lang.setHyphenationDictionary(vm.getString("hyphenationDictionary"));
    // Only an explicit TRUE takes action. False or null leaves every default flag as it is, so a
    // save cannot clear an existing default.
    Boolean setAsDefault = vm.getBoolean("setAsDefault");
    if (Boolean.TRUE.equals(setAsDefault)) {
      // All defaults in the repository are cleared first and then this language alone is set,
      // which keeps at most one default. In the reverse order the first update would clear the new
      // default too. These are bulk updates, so JPA does not refresh the in-memory lang object's
      // flag.
      em.createNamedQuery("LanguageService.setAllDefault")
        .setParameter("defaultLanguage", false)
        .setParameter("repositoryID", repositoryID).executeUpdate();
      em.createNamedQuery("LanguageService.setLanguageDefault")
        .setParameter("defaultLanguage", true)
        .setParameter("languageID", lang.getId())
        .executeUpdate();
    }
    return lang.getId();
  }

  /**
   * Returns the ids of entries of the given kind for one language, with duplicates collapsed by
   * the set. A type that has no case below returns an empty set.
   */
  public Set<Long> getEntryIDs(EntryType type, long languageID) {
    Set<Long> result = new HashSet<>();
    switch (type) {
      // Every case has the same shape and differs only in the query name. A new EntryType needs a
      // case here and a matching one in createEntries.
      case DESCRIPTION: {
        result.addAll(em
          .createNamedQuery("LanguageService.descriptionEntryIds")
          .setParameter("languageID", languageID).getResultList());
        break;
      }
      case DESCRIPTION_TYPE: {
        result.addAll(em
          .createNamedQuery("LanguageService.descriptionTypeEntryIds")
          .setParameter("languageID", languageID).getResultList());
        break;
      }
      case DOCUMENT: {
        result.addAll(em
          .createNamedQuery("LanguageService.documentEntryIds")
          .setParameter("languageID", languageID).getResultList());
        break;
      }
      case DOCUMENT_TYPE: {
        result.addAll(em
          .createNamedQuery("LanguageService.documentTypeEntryIds")
          .setParameter("languageID", languageID).getResultList());
        break;
      }
      case EDGE: {
        result.addAll(em
          .createNamedQuery("LanguageService.edgeEntryIds")
          .setParameter("languageID", languageID).getResultList());
        break;
      }
      case LABEL_BOUNDS: {
        result.addAll(em
          .createNamedQuery("LanguageService.labelBoundsEntryIds")
          .setParameter("languageID", languageID).getResultList());
        break;
      }
      case LAYER_TYPE: {
        result.addAll(em
          .createNamedQuery("LanguageService.layerTypeEntryIds")
          .setParameter("languageID", languageID).getResultList());
        break;
      }
      case LIST: {
        result.addAll(em
          .createNamedQuery("LanguageService.listEntryIds")
          .setParameter("languageID", languageID).getResultList());
        break;
      }
      case MODEL: {
        result.addAll(em
          .createNamedQuery("LanguageService.modelEntryIds")
          .setParameter("languageID", languageID).getResultList());
        break;
      }
      case SYMBOL: {
        result.addAll(em
          .createNamedQuery("LanguageService.symbolEntryIds")
          .setParameter("languageID", languageID).getResultList());
        break;
      }
      case VARIABLE: {
        result.addAll(em
          .createNamedQuery("LanguageService.variableEntryIds")
          .setParameter("languageID", languageID).getResultList());
        break;
      }
    }
    return result;
  }

  /**
   * Copies the rows for entryIDs into the target language, dispatching on type to the matching
   * helper.
   */
  public void createEntries(EntryType type, long languageID, Set<Long> entryIDs) {
    // An empty set returns before the language lookup, so neither entries nor the repository date
    // are touched.
    if (entryIDs.isEmpty()) {
      return;
    }
    // The target language is loaded once and handed to the helper, which attaches every new row to
    // it.
    LanguageEntity language = em.find(LanguageEntity.class,
      languageID);
    switch (type) {
      case DESCRIPTION: {
        createDescriptionEntries(language, entryIDs);
        break;
      }
      case DESCRIPTION_TYPE: {
        createDescriptionTypeEntries(language, entryIDs);
        break;
      }
      case DOCUMENT: {
        createDocumentEntries(language, entryIDs);
        break;
      }
      case DOCUMENT_TYPE: {
        createDocumentTypeEntries(language, entryIDs);
        break;
      }
      case EDGE: {
        createEdgeEntries(language, entryIDs);
        break;
      }
      case LABEL_BOUNDS: {
        createLabelBoundsEntries(language, entryIDs);
        break;
      }
      case LAYER_TYPE: {
        createLayerTypeEntries(language, entryIDs);
        break;
      }
      case LIST: {
        createListEntries(language, entryIDs);
        break;
      }
      case MODEL: {
        createModelEntries(language, entryIDs);
        break;
      }
      case SYMBOL: {
        createSymbolEntries(language, entryIDs);
        break;
      }
      case VARIABLE: {
        createVariableEntries(language, entryIDs);
        break;
      }
    }
    // This runs after any non-empty call, even for a type with no case, because it sits outside
    // the switch.
    updateRepositoryLastModified(language.getRepositoryEntity());
  }

  /**
   * Deletes one language after a privilege check on its own repository.
   */
  public void removeLanguage(long languageID) {
    LanguageEntity language = em.find(LanguageEntity.class,
      languageID);
    if (getPrivileges(language.getRepositoryEntity().getId()) == null) {
      throw new AccessDeniedException("User cannot remove languages in this repository");
    }
    // The default language cannot be removed. Another language must first be made default through
    // saveLanguage with setAsDefault.
    if (language.isDefaultLanguage()) {
      throw new IllegalStateException("Cannot remove default language");
    }
    language.getRepositoryEntity().setLastModifiedDate(new Date());
    em.remove(language);
  }

  /**************************** HELPER METHODS *********************************/

  private ValueMap createLanguageHeader(JPQLResultSet rs) {
    // The reads are positional and must follow the query's column order: id, uuid, title, locale,
    // iso, default flag, repositoryID, hyphenation dictionary. The default flag is read under
    // "isDefault", while saveLanguage reads "setAsDefault".
    ValueMap vm = new ValueMap(ValueMap.Type.HEADER, "LanguageEntity");
    vm.putLong("id", rs.nextLong());
    vm.putString("uuid", rs.nextString());
    vm.putString("title", rs.nextString());
    vm.putString("locale", rs.nextString());
    vm.putString("iso", rs.nextString());
    vm.putBoolean("isDefault", rs.nextBoolean());
    vm.putLong("repositoryID", rs.nextLong());
    vm.putString("hyphenationDictionary", rs.nextString());
    return vm;
  }

  /**
   * Each create helper follows the same pattern. It loads the rows the query returns for idList
   * and persists one new row per result, with the same owner and content but the target language.
   * For example, if the query returns two model rows, two new ModelLanguageEntity rows are written
   * with the same models and titles. The source rows are left unchanged.
   */
  private void createModelEntries(LanguageEntity language, Set<Long> entityIDs) {
    List<ModelLanguageEntity> existing = em
      .createNamedQuery("LanguageService.modelEntries")
      .setParameter("idList", entityIDs)
      .getResultList();
    for (ModelLanguageEntity entry : existing) {
      ModelLanguageEntity newEntry = new ModelLanguageEntity();
      newEntry.setLanguageEntity(language);
      newEntry.setModelEntity(entry.getModelEntity());
      newEntry.setTitle(entry.getTitle());
      em.persist(newEntry);
    }
  }

  /**
   * Layer-type rows link their language through setLanguage and setLayerType rather than the
   * *Entity setters used elsewhere.
   */
  private void createLayerTypeEntries(LanguageEntity language,
    Set<Long> entityIDs) {
    List<LanguageLayerEntity> existing = em
      .createNamedQuery("LanguageService.layerTypeEntries")
      .setParameter("idList", entityIDs)
      .getResultList();
    for (LanguageLayerEntity entry : existing) {
      LanguageLayerEntity newEntry = new LanguageLayerEntity();
      newEntry.setLanguage(language);
      newEntry.setLayerType(entry.getLayerType());
      newEntry.setTitle(entry.getTitle());
      em.persist(newEntry);
    }
  }

  /**
   * Symbol titles are copied as they are, with the same symbol reference.
   */
  private void createSymbolEntries(LanguageEntity language, Set<Long> entityIDs) {
    List<SymbolLanguageEntity> existing = em
      .createNamedQuery("LanguageService.symbolEntries")
      .setParameter("idList", entityIDs)
      .getResultList();
    for (SymbolLanguageEntity entry : existing) {
      SymbolLanguageEntity newEntry = new SymbolLanguageEntity();
      newEntry.setLanguageEntity(language);
      newEntry.setSymbolEntity(entry.getSymbolEntity());
      newEntry.setTitle(entry.getTitle());
      em.persist(newEntry);
    }
  }

  /**
   * Edge titles are copied onto the target language, keeping the edge reference.
   */
  private void createEdgeEntries(LanguageEntity language, Set<Long> entityIDs) {
    List<EdgeLanguageEntity> existing = em
      .createNamedQuery("LanguageService.edgeEntries")
      .setParameter("idList", entityIDs)
      .getResultList();
    for (EdgeLanguageEntity entry : existing) {
      EdgeLanguageEntity newEntry = new EdgeLanguageEntity();
      newEntry.setLanguageEntity(language);
      newEntry.setEdgeEntity(entry.getEdgeEntity());
      newEntry.setTitle(entry.getTitle());
      em.persist(newEntry);
    }
  }

  /**
   * Label bounds copy both the vertex and the edge reference along with the stored bounds, so the
   * copied rows carry positions rather than titles.
   */
  private void createLabelBoundsEntries(LanguageEntity language,
    Set<Long> entityIDs) {
    List<BoundsEntity> existing = em
      .createNamedQuery("LanguageService.labelBoundsEntries")
      .setParameter("idList", entityIDs)
      .getResultList();
    for (BoundsEntity entry : existing) {
      BoundsEntity newEntry = new BoundsEntity();
      newEntry.setLanguageEntity(language);
      newEntry.setVertexEntity(entry.getVertexEntity());
      newEntry.setEdgeEntity(entry.getEdgeEntity());
      newEntry.setBounds(entry.getBounds());
      em.persist(newEntry);
    }
  }

  /**
   * Document-type titles are copied with the same document type reference.
   */
  private void createDocumentTypeEntries(LanguageEntity language,
    Set<Long> entityIDs) {
    List<DocumentTypeLanguageEntity> existing = em
      .createNamedQuery("LanguageService.documentTypeEntries")
      .setParameter("idList", entityIDs)
      .getResultList();
    for (DocumentTypeLanguageEntity entry : existing) {
      DocumentTypeLanguageEntity newEntry = new DocumentTypeLanguageEntity();
      newEntry.setLanguageEntity(language);
      newEntry.setDocumentTypeEntity(entry.getDocumentTypeEntity());
      newEntry.setTitle(entry.getTitle());
      em.persist(newEntry);
    }
  }

  /**
   * External documents also copy their XML payload, not just the title.
   */
  private void createDocumentEntries(LanguageEntity language,
    Set<Long> entityIDs) {
    List<ExternalDocLanguageEntity> existing = em
      .createNamedQuery("LanguageService.documentEntries")
      .setParameter("idList", entityIDs)
      .getResultList();
    for (ExternalDocLanguageEntity entry : existing) {
      ExternalDocLanguageEntity newEntry = new ExternalDocLanguageEntity();
      newEntry.setLanguageEntity(language);
      newEntry.setExternalDocEntity(entry.getExternalDocEntity());
      newEntry.setTitle(entry.getTitle());
      newEntry.setXmlData(entry.getXmlData());
      em.persist(newEntry);
    }
  }

  /**
   * Description types carry three text fields: title, summary and refinement. All of them are
   * copied.
   */
  private void createDescriptionTypeEntries(LanguageEntity language,
    Set<Long> entityIDs) {
    List<DescriptionTypeLanguageEntity> existing = em
      .createNamedQuery("LanguageService.descriptionTypeEntries")
      .setParameter("idList", entityIDs)
      .getResultList();
    for (DescriptionTypeLanguageEntity entry : existing) {
      DescriptionTypeLanguageEntity newEntry = new DescriptionTypeLanguageEntity();
      newEntry.setLanguageEntity(language);
      newEntry.setDescriptionTypeEntity(entry.getDescriptionTypeEntity());
      newEntry.setTitle(entry.getTitle());
      newEntry.setSummary(entry.getSummary());
      newEntry.setRefinement(entry.getRefinement());
      em.persist(newEntry);
    }
  }

  /**
   * Descriptions copy only their text, since these rows have no title.
   */
  private void createDescriptionEntries(LanguageEntity language,
    Set<Long> entityIDs) {
    List<DescriptionLanguageEntity> existing = em
      .createNamedQuery("LanguageService.descriptionEntries")
      .setParameter("idList", entityIDs)
      .getResultList();
    for (DescriptionLanguageEntity entry : existing) {
      DescriptionLanguageEntity newEntry = new DescriptionLanguageEntity();
      newEntry.setLanguageEntity(language);
      newEntry.setDescriptionEntity(entry.getDescriptionEntity());
      newEntry.setText(entry.getText());
      em.persist(newEntry);
    }
  }

  /**
   * List titles are copied with the same list reference.
   */
  private void createListEntries(LanguageEntity language, Set<Long> entityIDs) {
    List<ListLanguageEntity> existing = em
      .createNamedQuery("LanguageService.listEntries")
      .setParameter("idList", entityIDs)
      .getResultList();
    for (ListLanguageEntity entry : existing) {
      ListLanguageEntity newEntry = new ListLanguageEntity();
      newEntry.setLanguageEntity(language);
      newEntry.setListEntity(entry.getListEntity());
      newEntry.setTitle(entry.getTitle());
      em.persist(newEntry);
    }
  }

  /**
   * Variable rows store the language by its numeric id via setLanguageID instead of an entity
   * reference.
   */
  private void createVariableEntries(LanguageEntity language, Set<Long> entityIDs) {
    List<VariableLanguageEntity> existing = em
      .createNamedQuery("LanguageService.variableEntries")
      .setParameter("idList", entityIDs)
      .getResultList();
    for (VariableLanguageEntity entry : existing) {
      VariableLanguageEntity newEntry = new VariableLanguageEntity();
      newEntry.setLanguageID(language.getId());
      newEntry.setVariable(entry.getVariable());
      newEntry.setTitle(entry.getTitle());
      em.persist(newEntry);
    }
  }

}
