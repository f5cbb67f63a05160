package se.pelrabex.mt.web.beans.store;

import jakarta.ejb.SessionContext;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.DocumentService;
import se.pelrabex.mt.server.DocumentSource;
import se.pelrabex.mt.server.LockException;
import se.pelrabex.mt.server.OutOfDateException;
import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.mt.web.beans.Privileges;
import se.pelrabex.mt.web.beans.entities.ChartModelEntity;
import se.pelrabex.mt.web.beans.entities.DocumentTypeEntity;
import se.pelrabex.mt.web.beans.entities.DocumentTypeLanguageEntity;
import se.pelrabex.mt.web.beans.entities.ExternalDocEntity;
import se.pelrabex.mt.web.beans.entities.ExternalDocLanguageEntity;
import se.pelrabex.mt.web.beans.entities.ExternalDocLinkEntity;
import se.pelrabex.mt.web.beans.entities.GroupEntity;
import se.pelrabex.mt.web.beans.entities.LanguageEntity;
import se.pelrabex.mt.web.beans.entities.RepositoryEntity;
import se.pelrabex.mt.web.beans.entities.SymbolEntity;
import se.pelrabex.mt.web.beans.entities.UserEntity;

/**
 * Database implementation of the document service: the documents a repository keeps itself
 * (managed text or links), their document types, and the extension documents that plug-ins attach
 * to models and symbols. Models and symbols refer to the repository's documents through links of
 * the document source "mt.documents" by document UUID.
 */
public class DBDocumentService extends AbstractDBService implements DocumentService {

    static final String SQL_DOCUMENT_PROPERTIES =
            "SELECT fk_doc, plugin_uuid, property_name, property_value FROM external_doc_property WHERE fk_doc IN ?";

    private static final String SQL_EXTENSION_DOCUMENTS =
            "SELECT e.id, e.uuid, e.href, e.name_, e.provider, e.created, e.is_leaf, e.is_new, e.list_position, e.icon, "
            + "e.fk_model, m.uuid, e.fk_symbol, s.uuid, e.fk_repository "
            + "FROM extension_document e LEFT JOIN model m ON m.model_id = e.fk_model "
            + "LEFT JOIN symbol s ON s.id = e.fk_symbol WHERE e.id IN ?";

    public DBDocumentService(SessionContext ctx) {
        super(ctx);
    }

    @Override
    public Long getDocumentByPrefix(String prefix, long repositoryID) {
        List<Long> ids = em.createNamedQuery("DocumentService.documentIdByPrefix", Long.class)
                .setParameter("repositoryID", repositoryID)
                .setParameter("prefix", prefix)
                .getResultList();
        return ids.isEmpty() ? null : ids.get(0);
    }

    /**
     * The readable documents of a repository whose title or content in a language contains a
     * text, ignoring case.
     *
     * @param modelID The language
     * @param symbolID The repository
     */
    @Override
    public List<Long> searchDocument(String searchString, Long modelID, Long symbolID) {
        List<Long> result = new ArrayList<>();
        if (searchString == null) {
            return result;
        }
        String text = searchString.toLowerCase();
        for (ExternalDocLanguageEntity lang : em.createNamedQuery("DocumentService.textsInRepository", ExternalDocLanguageEntity.class)
                .setParameter("repositoryID", symbolID)
                .setParameter("languageID", modelID)
                .getResultList()) {
            String title = lang.getTitle() == null ? "" : lang.getTitle().toLowerCase();
            String content = lang.getXmlData() == null ? "" : lang.getXmlData().toLowerCase();
            if ((title.contains(text) || content.contains(text)) && !result.contains(lang.getExternalDocID())) {
                result.add(lang.getExternalDocID());
            }
        }
        filterReadable(ExternalDocEntity.class, symbolID, result);
        return result;
    }

    @Override
    public ValueMap getDocumentByUUID(long repositoryID, String documentUUID) {
        List<ValueMap> maps = getDocumentsByUUID(repositoryID, List.of(documentUUID));
        return maps.isEmpty() ? null : maps.get(0);
    }

    /**
     * The readable documents of a repository, by title in the language when one is given.
     *
     * @param modelID The language, null for no order
     */
    @Override
    public List<Long> getDocumentIDs(long repositoryID, Long modelID) {
        List<ExternalDocEntity> docs = em.createNamedQuery("DocumentService.documentsInRepository", ExternalDocEntity.class)
                .setParameter("repositoryID", repositoryID)
                .getResultList();
        if (modelID != null) {
            LanguageEntity language = em.find(LanguageEntity.class, modelID);
            if (language != null) {
                Collator collator = Collator.getInstance(Locale.ROOT);
                collator.setStrength(Collator.SECONDARY);
                docs.sort(Comparator.comparing((ExternalDocEntity d) -> d.getTitle(language),
                        Comparator.nullsLast(collator::compare)));
            }
        }
        List<Long> ids = new ArrayList<>();
        for (ExternalDocEntity doc : docs) {
            ids.add(doc.getId());
        }
        filterReadable(ExternalDocEntity.class, repositoryID, ids);
        return ids;
    }

    @Override
    public List<ValueMap> getDocumentHeaders(List<Long> documentIDs) {
        return toDocumentMaps(findDocuments(documentIDs), false);
    }

    /**
     * The readable documents connected to a model in a workspace, with their content in the
     * language given by its ISO code.
     */
    @Override
    public List<ValueMap> getDocumentsWithContent(long repositoryID, long modelID, String language, int snapshotID) {
        List<Long> ids = createService(DBModelService.class).getDocuments(modelID, repositoryID);
        List<ValueMap> result = new ArrayList<>();
        for (ValueMap vm : getDocuments(ids)) {
            Map<Long, Map<String, Object>> languageMap = vm.getMap(Key.LANGUAGE_MAP);
            boolean hasContent = false;
            for (Map.Entry<Long, Map<String, Object>> entry : languageMap.entrySet()) {
                LanguageEntity lang = em.find(LanguageEntity.class, entry.getKey());
                Object content = entry.getValue().get(Key.LANGUAGE_MAP_CONTENT);
                if (lang != null && (language == null || language.equalsIgnoreCase(lang.getLocale()))
                        && content != null && !content.toString().isEmpty()) {
                    hasContent = true;
                }
            }
            if (hasContent) {
                result.add(vm);
            }
        }
        return result;
    }

    @Override
    public List<ValueMap> getDocuments(List<Long> documentIDs) {
        return toDocumentMaps(findDocuments(documentIDs), true);
    }

    /**
     * The readable documents whose title in one of the languages matches a search text.
     *
     * @param documentIDs The languages searched
     */
    @Override
    public List<Long> getDocumentsByName(String searchTerm, Collection<Long> documentIDs, boolean matchWhole,
            boolean caseSensitive) {
        List<Long> result = new ArrayList<>();
        if (searchTerm == null || documentIDs == null || documentIDs.isEmpty()) {
            return result;
        }
        String pattern = caseSensitive ? searchTerm : searchTerm.toLowerCase();
        Long repositoryID = null;
        for (ExternalDocLanguageEntity lang : em.createNamedQuery("DocumentService.titlesInLanguages", ExternalDocLanguageEntity.class)
                .setParameter("languageIDs", documentIDs)
                .getResultList()) {
            if (lang.getTitle() == null) {
                continue;
            }
            String title = caseSensitive ? lang.getTitle() : lang.getTitle().toLowerCase();
            if ((matchWhole ? title.equals(pattern) : title.contains(pattern)) && !result.contains(lang.getExternalDocID())) {
                result.add(lang.getExternalDocID());
                repositoryID = lang.getExternalDocEntity().getRepositoryEntity().getId();
            }
        }
        if (repositoryID != null) {
            filterReadable(ExternalDocEntity.class, repositoryID, result);
        }
        return result;
    }

    @Override
    public List<ValueMap> getDocumentsByUUID(long repositoryID, List<String> uuids) {
        if (uuids.isEmpty()) {
            return new ArrayList<>();
        }
        List<ExternalDocEntity> docs = em.createNamedQuery("DocumentService.documentsByUuids", ExternalDocEntity.class)
                .setParameter("repositoryID", repositoryID)
                .setParameter("uuidList", uuids)
                .getResultList();
        docs.removeIf(doc -> !isReadable(ExternalDocEntity.class, repositoryID, doc.getId()));
        docs.sort((a, b) -> uuids.indexOf(a.getUuid()) - uuids.indexOf(b.getUuid()));
        return toDocumentMaps(docs, true);
    }

    /**
     * Groups of the documents connected to a model (or of the whole repository for model 0) that
     * have the same source, titles and content in every language.
     */
    @Override
    public List<List<ValueMap>> getAllDuplicateDocuments(long repositoryID, long modelID) {
        List<Long> ids = modelID == 0L ? getDocumentIDs(repositoryID, null)
                : createService(DBModelService.class).getDocuments(modelID, repositoryID);
        return duplicates(ids);
    }

    /**
     * Groups of the given documents that duplicate each other.
     */
    @Override
    public List<List<ValueMap>> getDuplicateDocuments(long repositoryID, long modelID, List<Long> documentIDs) {
        List<Long> ids = new ArrayList<>(documentIDs);
        if (modelID != 0L) {
            ids.retainAll(createService(DBModelService.class).getDocuments(modelID, repositoryID));
        }
        return duplicates(ids);
    }

    @Override
    public List<ValueMap> getExtensionDocuments(List<Long> extensionDocumentIDs) {
        List<ValueMap> result = new ArrayList<>();
        if (extensionDocumentIDs.isEmpty()) {
            return result;
        }
        JPQLResultSet rs = new NativeQuery.Longs(em, SQL_EXTENSION_DOCUMENTS)
                .setListParam(1, extensionDocumentIDs)
                .getResultSet();
        while (rs.nextRow()) {
            ValueMap vm = new ValueMap(ValueMap.Type.FULL, "ExtensionDocumentEntity");
            vm.putLong(Key.ID, rs.nextLong());
            vm.putString(Key.UUID, rs.nextString());
            vm.putString(Key.HREF, rs.nextString());
            vm.putString(Key.NAME, rs.nextString());
            vm.putString(Key.PROVIDER, rs.nextString());
            vm.putDate(Key.CREATED, rs.nextDate());
            vm.putBoolean(Key.IS_LEAF, rs.nextBoolean());
            vm.putBoolean(Key.IS_NEW, rs.nextBoolean());
            vm.putInteger(Key.POSITION, rs.nextInteger());
            vm.putByteArray(Key.ICON, rs.nextByteArray());
            vm.putLong(Key.MODEL_ID, rs.nextLong());
            vm.putString(Key.MODEL_UUID, rs.nextString());
            vm.putLong(Key.SYMBOL_ID, rs.nextLong());
            vm.putString(Key.SYMBOL_UUID, rs.nextString());
            vm.putLong(Key.REPOSITORY_ID, rs.nextLong());
            result.add(vm);
        }
        sortValueMaps(result, Key.ID, extensionDocumentIDs);
        return result;
    }

    /**
     * Stores an extension document of a model or symbol; the model or symbol is found by id or,
     * for one saved in the same bulk, by UUID.
     *
     * @return The id of the extension document
     */
    @Override
    public long saveExtensionDocument(ValueMap extensionDocument) throws IllegalArgumentException {
        long repositoryID = extensionDocument.getLong(Key.REPOSITORY_ID);
        if (getPrivileges(repositoryID) == null) {
            throw new AccessDeniedException("User cannot save extension documents in this repository");
        }
        Long modelID = resolve(extensionDocument.getLong(Key.MODEL_ID), extensionDocument.getString(Key.MODEL_UUID),
                "ModelService.modelIdsByUuid", repositoryID);
        Long symbolID = resolve(extensionDocument.getLong(Key.SYMBOL_ID), extensionDocument.getString(Key.SYMBOL_UUID),
                "SymbolService.symbolIdsByUuidInRepository", repositoryID);
        if (modelID == null && symbolID == null) {
            throw new IllegalArgumentException("An extension document needs a model or a symbol");
        }
        String uuid = extensionDocument.getString(Key.UUID);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
        }
        Date created = extensionDocument.getDate(Key.CREATED);
        Integer position = extensionDocument.getInteger(Key.POSITION);
        Long id = extensionDocument.getLong(Key.ID);
        if (id == null || id == 0L) {
            id = nextId("EXTENSION_DOCUMENT");
            em.createNativeQuery("INSERT INTO extension_document (id, href, name_, provider, uuid, created, is_leaf, is_new, "
                    + "list_position, icon, fk_model, fk_symbol, fk_repository) "
                    + "VALUES (?1, ?2, ?3, ?4, ?5, ?6, ?7, ?8, ?9, ?10, ?11, ?12, ?13)")
                    .setParameter(1, id)
                    .setParameter(2, extensionDocument.getString(Key.HREF))
                    .setParameter(3, extensionDocument.getString(Key.NAME))
                    .setParameter(4, extensionDocument.getString(Key.PROVIDER))
                    .setParameter(5, uuid)
                    .setParameter(6, created == null ? new Date() : created)
                    .setParameter(7, Boolean.TRUE.equals(extensionDocument.getBoolean(Key.IS_LEAF)))
                    .setParameter(8, Boolean.TRUE.equals(extensionDocument.getBoolean(Key.IS_NEW)))
                    .setParameter(9, position == null ? 0 : position)
                    .setParameter(10, extensionDocument.getByteArray(Key.ICON))
                    .setParameter(11, modelID)
                    .setParameter(12, symbolID)
                    .setParameter(13, repositoryID)
                    .executeUpdate();
        } else {
            em.createNativeQuery("UPDATE extension_document SET href = ?1, name_ = ?2, provider = ?3, is_leaf = ?4, "
                    + "is_new = ?5, list_position = ?6, icon = ?7, fk_model = ?8, fk_symbol = ?9 WHERE id = ?10 "
                    + "AND fk_repository = ?11")
                    .setParameter(1, extensionDocument.getString(Key.HREF))
                    .setParameter(2, extensionDocument.getString(Key.NAME))
                    .setParameter(3, extensionDocument.getString(Key.PROVIDER))
                    .setParameter(4, Boolean.TRUE.equals(extensionDocument.getBoolean(Key.IS_LEAF)))
                    .setParameter(5, Boolean.TRUE.equals(extensionDocument.getBoolean(Key.IS_NEW)))
                    .setParameter(6, position == null ? 0 : position)
                    .setParameter(7, extensionDocument.getByteArray(Key.ICON))
                    .setParameter(8, modelID)
                    .setParameter(9, symbolID)
                    .setParameter(10, id)
                    .setParameter(11, repositoryID)
                    .executeUpdate();
        }
        updateRepositoryLastModified(repositoryID);
        return id;
    }

    @Override
    public void removeExtensionDocuments(List<Long> extensionDocumentIDs) {
        for (Long id : extensionDocumentIDs) {
            for (Object repositoryID : em.createNativeQuery("SELECT fk_repository FROM extension_document WHERE id = ?1")
                    .setParameter(1, id).getResultList()) {
                if (repositoryID != null && getPrivileges(((Number) repositoryID).longValue()) == null) {
                    throw new AccessDeniedException("User cannot remove extension documents in this repository");
                }
            }
        }
        if (!extensionDocumentIDs.isEmpty()) {
            new NativeQuery.Longs(em, "DELETE FROM extension_document WHERE id IN ?")
                    .setListParam(1, extensionDocumentIDs)
                    .executeUpdate();
        }
    }

    /**
     * Creates a document (id 0) or changes one; the map carries the document types added and
     * removed since it was read.
     *
     * @return The id of the document
     */
    @Override
    public long saveDocument(ValueMap newDocument) {
        if (newDocument.getType() == ValueMap.Type.HEADER) {
            throw new IllegalArgumentException("Cannot save a header value map");
        }
        if (!"ExternalDocEntity".equals(newDocument.getEntityTypeName())) {
            throw new IllegalArgumentException("Not a document value map, type is: \"" + newDocument.getEntityTypeName() + "\"");
        }
        Long id = newDocument.getLong(Key.ID);
        ExternalDocEntity doc = (id == null || id == 0L) ? null : em.find(ExternalDocEntity.class, id);
        boolean isNew = doc == null;
        RepositoryEntity repository;
        if (isNew) {
            repository = em.find(RepositoryEntity.class, newDocument.getLong(Key.REPOSITORY_ID));
            if (repository == null) {
                throw new IllegalArgumentException("No repository " + newDocument.getLong(Key.REPOSITORY_ID));
            }
            if (getPrivileges(repository.getId()) == null) {
                throw new AccessDeniedException("User cannot create documents in this repository");
            }
            doc = new ExternalDocEntity();
            String uuid = newDocument.getString(Key.UUID);
            doc.setUuid(uuid == null ? UUID.randomUUID().toString() : uuid);
            doc.setRepositoryEntity(repository);
            doc.setLanguages(new ArrayList<>());
            doc.setDocumentTypeEntities(new ArrayList<>());
            Date created = newDocument.getDate(Key.OVERRIDE_CREATED);
            doc.setCreated(created == null ? new Date() : created);
            doc.setCreatedBy(userOf(newDocument.getValueMap(Key.CREATED_BY), getUser()));
            doc.setOwner(userOf(newDocument.getValueMap(Key.OWNER), getUser()));
        } else {
            repository = doc.getRepositoryEntity();
            if (!isWritable(ExternalDocEntity.class, repository.getId(), doc.getId())) {
                throw new AccessDeniedException("User cannot change the document " + doc.getId());
            }
            if (newDocument.getValueMap(Key.OWNER) != null) {
                doc.setOwner(userOf(newDocument.getValueMap(Key.OWNER), doc.getOwner()));
            }
        }
        DocumentSource source = newDocument.getEnum(DocumentSource.class, Key.DOCUMENT_SOURCE);
        if (source != null) {
            doc.setDocumentSource(source);
        }
        if (newDocument.containsKey(Key.COPY_ON_PUBLISH)) {
            doc.setCopyOnPublish(Boolean.TRUE.equals(newDocument.getBoolean(Key.COPY_ON_PUBLISH)));
        }
        if (newDocument.containsKey(Key.SHOW_IN_PANEL)) {
            doc.setShowInPanel(Boolean.TRUE.equals(newDocument.getBoolean(Key.SHOW_IN_PANEL)));
        }
        if (newDocument.containsKey(Key.PREFIX)) {
            doc.setPrefix(newDocument.getString(Key.PREFIX));
        }
        if (newDocument.containsKey(Key.PREFIX_LOCKED)) {
            boolean locked = Boolean.TRUE.equals(newDocument.getBoolean(Key.PREFIX_LOCKED));
            if (!isNew && locked != doc.isPrefixLocked()) {
                Privileges privileges = getPrivileges(repository.getId());
                if (privileges == null || !privileges.hasPrivilege(Privileges.Privilege.LOCK_PREFIX)) {
                    throw new AccessDeniedException("User cannot lock prefixes in this repository");
                }
            }
            doc.setPrefixLocked(locked);
        }
        if (newDocument.containsKey(Key.ICON)) {
            doc.setIcon(newDocument.getString(Key.ICON));
        }
        if (newDocument.getInteger(Key.PERMISSIONS) != null) {
            doc.setPermissions(newDocument.getInteger(Key.PERMISSIONS));
        }
        if (newDocument.containsKey("group")) {
            ValueMap group = newDocument.getValueMap("group");
            doc.setGroup(group == null || group.getLong("id") == null ? null : em.find(GroupEntity.class, group.getLong("id")));
        }
        if (newDocument.containsKey(Key.RESPONSIBLE)) {
            ValueMap responsible = newDocument.getValueMap(Key.RESPONSIBLE);
            Long symbolID = responsible == null ? null : responsible.getLong("id");
            doc.setResponsible(symbolID == null || symbolID == 0L ? null : em.find(SymbolEntity.class, symbolID));
        }
        if (newDocument.containsKey(Key.LANGUAGE_MAP)) {
            Map<Long, Map<String, Object>> languageMap = newDocument.getMap(Key.LANGUAGE_MAP);
            for (Map.Entry<Long, Map<String, Object>> entry : languageMap.entrySet()) {
                setText(doc, entry.getKey(), entry.getValue());
            }
        }
        Date lastModified = newDocument.getDate(Key.OVERRIDE_LAST_MODIFIED);
        doc.setLastModified(lastModified == null ? new Date() : lastModified);
        doc.setLastModifiedBy(getUser());
        doc.setHistoryEdited(true);
        if (isNew) {
            em.persist(doc);
            em.flush();
        }
        List<Long> added = newDocument.getList(Key.ADDED_TYPES);
        if (added != null) {
            for (Long typeID : added) {
                DocumentTypeEntity type = em.find(DocumentTypeEntity.class, typeID);
                if (type != null && !doc.getDocumentTypeEntities().contains(type)) {
                    doc.getDocumentTypeEntities().add(type);
                }
            }
        }
        List<Long> removed = newDocument.getList(Key.REMOVED_TYPES);
        if (removed != null) {
            doc.getDocumentTypeEntities().removeIf(type -> removed.contains(type.getId()));
        }
        if (newDocument.containsKey(Key.PROPERTIES)) {
            DBVertexService.saveProperties(em, "external_doc_property", "fk_doc", doc.getId(),
                    newDocument.getMap(Key.PROPERTIES));
        }
        updateRepositoryLastModified(repository);
        return doc.getId();
    }

    /**
     * Removes documents with their links from models and symbols.
     */
    @Override
    public void removeDocuments(long repositoryID, List<Long> documentIDs) {
        List<Long> writable = new ArrayList<>(documentIDs);
        filterWritable(ExternalDocEntity.class, repositoryID, writable);
        if (writable.size() != documentIDs.size()) {
            throw new AccessDeniedException("User cannot remove these documents");
        }
        for (Long id : documentIDs) {
            ExternalDocEntity doc = em.find(ExternalDocEntity.class, id);
            if (doc == null || doc.getRepositoryEntity().getId() != repositoryID) {
                continue;
            }
            em.createNamedQuery("DocumentService.removeLinks")
                    .setParameter("sourceID", DBSymbolService.MT_DOCUMENTS)
                    .setParameter("docID", doc.getUuid())
                    .executeUpdate();
            em.createNativeQuery("DELETE FROM external_doc_property WHERE fk_doc = ?1")
                    .setParameter(1, id)
                    .executeUpdate();
            doc.getDocumentTypeEntities().clear();
            em.remove(doc);
        }
        updateRepositoryLastModified(repositoryID);
    }

    /**
     * Lets the models and symbols of a workspace that refer to one of the old documents refer to
     * the new one instead.
     *
     * @param repositoryID The workspace
     * @return The models whose links or whose symbols' links changed
     */
    @Override
    public Collection<Long> replaceDocuments(long repositoryID, List<Long> oldDocuments, Long newDocument)
            throws OutOfDateException, LockException {
        ExternalDocEntity replacement = em.find(ExternalDocEntity.class, newDocument);
        if (replacement == null) {
            throw new IllegalArgumentException("No document " + newDocument);
        }
        Set<Long> models = new LinkedHashSet<>();
        for (Long id : oldDocuments) {
            ExternalDocEntity old = em.find(ExternalDocEntity.class, id);
            if (old == null || id.equals(newDocument)) {
                continue;
            }
            for (ExternalDocLinkEntity link : em.createNamedQuery("DocumentService.linksToDocument", ExternalDocLinkEntity.class)
                    .setParameter("sourceID", DBSymbolService.MT_DOCUMENTS)
                    .setParameter("docID", old.getUuid())
                    .getResultList()) {
                if (link.getModelEntity() != null) {
                    lockModel(link.getModelEntity(), link.getModelEntity().getLastModified());
                    models.add(link.getModelEntity().getId());
                }
                if (link.getSymbolEntity() != null) {
                    lockSymbol(link.getSymbolEntity(), link.getSymbolEntity().getLastModified());
                    models.addAll(em.createNamedQuery("ModelService.modelIdsShowingSymbolInSnapshot", Long.class)
                            .setParameter("snapshotID", repositoryID)
                            .setParameter("symbolID", link.getSymbolEntity().getId())
                            .getResultList());
                }
                boolean duplicate = !em.createNamedQuery("DocumentService.sameLink", ExternalDocLinkEntity.class)
                        .setParameter("sourceID", DBSymbolService.MT_DOCUMENTS)
                        .setParameter("docID", replacement.getUuid())
                        .setParameter("modelID", link.getModelEntity() == null ? -1L : link.getModelEntity().getId())
                        .setParameter("symbolID", link.getSymbolEntity() == null ? -1L : link.getSymbolEntity().getId())
                        .getResultList().isEmpty();
                if (duplicate) {
                    em.remove(link);
                } else {
                    link.setDocId(replacement.getUuid());
                }
            }
        }
        updateRepositoryLastModified(replacement.getRepositoryEntity());
        return models;
    }

    /**
     * Gives the documents of the old types the new type instead.
     *
     * @return The documents changed
     */
    @Override
    public Collection<Long> replaceDocumentTypes(long repositoryID, List<Long> oldDocumentTypes, Long newDocumentType)
            throws OutOfDateException, LockException {
        checkManageFields(repositoryID);
        DocumentTypeEntity replacement = em.find(DocumentTypeEntity.class, newDocumentType);
        if (replacement == null) {
            throw new IllegalArgumentException("No document type " + newDocumentType);
        }
        Set<Long> documents = new LinkedHashSet<>();
        for (ExternalDocEntity doc : em.createNamedQuery("DocumentService.documentsInRepository", ExternalDocEntity.class)
                .setParameter("repositoryID", repositoryID)
                .getResultList()) {
            boolean changed = doc.getDocumentTypeEntities().removeIf(type -> oldDocumentTypes.contains(type.getId())
                    && !type.getId().equals(newDocumentType));
            if (changed) {
                if (!doc.getDocumentTypeEntities().contains(replacement)) {
                    doc.getDocumentTypeEntities().add(replacement);
                }
                doc.setLastModified(new Date());
                doc.setLastModifiedBy(getUser());
                documents.add(doc.getId());
            }
        }
        updateRepositoryLastModified(repositoryID);
        return documents;
    }

    /**
     * The models of a workspace connected to a document.
     *
     * @param repositoryID The workspace
     */
    @Override
    public List<Long> getModelsUsingDocument(long repositoryID, long documentID) {
        ExternalDocEntity doc = em.find(ExternalDocEntity.class, documentID);
        if (doc == null) {
            return new ArrayList<>();
        }
        List<Long> ids = em.createNamedQuery("DocumentService.modelsUsingDocumentInSnapshot", Long.class)
                .setParameter("snapshotID", repositoryID)
                .setParameter("sourceID", DBSymbolService.MT_DOCUMENTS)
                .setParameter("docID", doc.getUuid())
                .getResultList();
        filterReadable(ChartModelEntity.class, doc.getRepositoryEntity().getId(), ids);
        return ids;
    }

    /**
     * The symbols of a workspace connected to a document.
     *
     * @param repositoryID The workspace
     */
    @Override
    public List<Long> getSymbolsUsingDocument(long repositoryID, long documentID) {
        ExternalDocEntity doc = em.find(ExternalDocEntity.class, documentID);
        if (doc == null) {
            return new ArrayList<>();
        }
        List<Long> ids = em.createNamedQuery("DocumentService.symbolsUsingDocumentInSnapshot", Long.class)
                .setParameter("snapshotID", repositoryID)
                .setParameter("sourceID", DBSymbolService.MT_DOCUMENTS)
                .setParameter("docID", doc.getUuid())
                .getResultList();
        filterReadable(SymbolEntity.class, doc.getRepositoryEntity().getId(), ids);
        return ids;
    }

    @Override
    public ValueMap getDocumentTypeByUUID(long repositoryID, String uuid) {
        List<DocumentTypeEntity> types = em.createNamedQuery("DocumentService.documentTypeByUuid", DocumentTypeEntity.class)
                .setParameter("repositoryID", repositoryID)
                .setParameter("uuid", uuid)
                .getResultList();
        return types.isEmpty() ? null : toTypeMap(types.get(0), true);
    }

    /**
     * The document types of a repository, by title in the language when one is given.
     *
     * @param symbolTypeID The language, null for no order
     */
    @Override
    public List<Long> getDocumentTypeIDs(long repositoryID, Long symbolTypeID) {
        List<DocumentTypeEntity> types = em.createNamedQuery("DocumentService.documentTypesInRepository", DocumentTypeEntity.class)
                .setParameter("repositoryID", repositoryID)
                .getResultList();
        if (symbolTypeID != null) {
            LanguageEntity language = em.find(LanguageEntity.class, symbolTypeID);
            if (language != null) {
                Collator collator = Collator.getInstance(Locale.ROOT);
                collator.setStrength(Collator.SECONDARY);
                types.sort(Comparator.comparing((DocumentTypeEntity t) -> t.getTitle(language),
                        Comparator.nullsLast(collator::compare)));
            }
        }
        List<Long> ids = new ArrayList<>();
        for (DocumentTypeEntity type : types) {
            ids.add(type.getId());
        }
        return ids;
    }

    @Override
    public List<ValueMap> getDocumentTypeHeaders(List<Long> documentTypeIDs) {
        return toTypeMaps(findTypes(documentTypeIDs), false);
    }

    @Override
    public List<ValueMap> getDocumentTypes(List<Long> documentTypeIDs) {
        return toTypeMaps(findTypes(documentTypeIDs), true);
    }

    @Override
    public List<ValueMap> getTypeHeadersForDocument(long documentID) {
        ExternalDocEntity doc = em.find(ExternalDocEntity.class, documentID);
        return doc == null ? new ArrayList<>() : toTypeMaps(doc.getDocumentTypeEntities(), false);
    }

    @Override
    public List<ValueMap> getTypesForDocument(long documentID) {
        ExternalDocEntity doc = em.find(ExternalDocEntity.class, documentID);
        return doc == null ? new ArrayList<>() : toTypeMaps(doc.getDocumentTypeEntities(), true);
    }

    /**
     * Creates a document type (id 0) or changes its titles.
     *
     * @return The id of the document type
     */
    @Override
    public long saveDocumentType(ValueMap values) {
        if (!"DocumentTypeEntity".equals(values.getEntityTypeName())) {
            throw new IllegalArgumentException("Not a document type value map, type is: \"" + values.getEntityTypeName() + "\"");
        }
        long repositoryID = values.getLong(Key.REPOSITORY_ID);
        checkManageFields(repositoryID);
        Long id = values.getLong(Key.ID);
        DocumentTypeEntity type = (id == null || id == 0L) ? null : em.find(DocumentTypeEntity.class, id);
        boolean isNew = type == null;
        if (!isNew) {
            checkManageFields(type.getRepositoryEntity().getId());
        }
        if (isNew) {
            type = new DocumentTypeEntity();
            String uuid = values.getString(Key.UUID);
            type.setUuid(uuid == null ? UUID.randomUUID().toString() : uuid);
            type.setRepositoryEntity(em.find(RepositoryEntity.class, repositoryID));
            type.setLanguages(new ArrayList<>());
        }
        if (values.containsKey(Key.LANGUAGE_MAP)) {
            Map<Long, Map<String, Object>> languageMap = values.getMap(Key.LANGUAGE_MAP);
            for (Map.Entry<Long, Map<String, Object>> entry : languageMap.entrySet()) {
                String title = (String) entry.getValue().get(Key.LANGUAGE_MAP_TITLE);
                DocumentTypeLanguageEntity found = null;
                for (DocumentTypeLanguageEntity lang : type.getLanguages()) {
                    if (lang.getLanguageEntity().getId() == entry.getKey()) {
                        found = lang;
                    }
                }
                if (found == null) {
                    LanguageEntity language = em.find(LanguageEntity.class, entry.getKey());
                    if (language == null) {
                        continue;
                    }
                    found = new DocumentTypeLanguageEntity();
                    found.setUuid(UUID.randomUUID().toString());
                    found.setLanguageEntity(language);
                    found.setDocumentTypeEntity(type);
                    type.getLanguages().add(found);
                }
                found.setTitle(title == null ? "" : title);
            }
        }
        Date lastModified = values.getDate(Key.OVERRIDE_LAST_MODIFIED);
        type.setLastModified(lastModified == null ? new Date() : lastModified);
        type.setHistoryEdited(true);
        if (isNew) {
            em.persist(type);
            em.flush();
        }
        updateRepositoryLastModified(repositoryID);
        return type.getId();
    }

    @Override
    public void removeDocumentTypes(long repositoryID, List<Long> documentTypeIDs) {
        checkManageFields(repositoryID);
        for (Long id : documentTypeIDs) {
            DocumentTypeEntity type = em.find(DocumentTypeEntity.class, id);
            if (type == null || type.getRepositoryEntity().getId() != repositoryID) {
                continue;
            }
            for (ExternalDocEntity doc : em.createNamedQuery("DocumentService.documentsOfType", ExternalDocEntity.class)
                    .setParameter("typeID", id)
                    .getResultList()) {
                doc.getDocumentTypeEntities().remove(type);
            }
            em.remove(type);
        }
        updateRepositoryLastModified(repositoryID);
    }

    @Override
    public Map<Long, List<Long>> getDocumentIDsForSymbols(List<Long> symbolIDs) {
        Map<Long, List<Long>> result = new HashMap<>();
        for (List<Long> part : partitionIdList(symbolIDs)) {
            JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("DocumentService.documentIdsForSymbols")
                    .setParameter("idList", part)
                    .setParameter("sourceID", DBSymbolService.MT_DOCUMENTS)
                    .getResultList());
            while (rs.nextRow()) {
                long symbolID = rs.nextLong();
                result.computeIfAbsent(symbolID, key -> new ArrayList<>()).add(rs.nextLong());
            }
        }
        return result;
    }

    @Override
    public Map<Long, List<Long>> getExtensionDocumentIDsForSymbols(List<Long> symbolIDs) {
        Map<Long, List<Long>> result = new HashMap<>();
        if (symbolIDs.isEmpty()) {
            return result;
        }
        JPQLResultSet rs = new NativeQuery.Longs(em,
                "SELECT fk_symbol, id FROM extension_document WHERE fk_symbol IN ? ORDER BY list_position")
                .setListParam(1, symbolIDs)
                .getResultSet();
        while (rs.nextRow()) {
            long symbolID = rs.nextLong();
            result.computeIfAbsent(symbolID, key -> new ArrayList<>()).add(rs.nextLong());
        }
        return result;
    }

    private List<List<ValueMap>> duplicates(List<Long> ids) {
        Map<String, List<ValueMap>> groups = new LinkedHashMap<>();
        for (ValueMap vm : getDocuments(ids)) {
            StringBuilder key = new StringBuilder(String.valueOf(vm.getObject(Key.DOCUMENT_SOURCE)));
            Map<Long, Map<String, Object>> languageMap = new java.util.TreeMap<>(vm.getMap(Key.LANGUAGE_MAP));
            for (Map.Entry<Long, Map<String, Object>> entry : languageMap.entrySet()) {
                key.append('\u0000').append(entry.getKey())
                        .append('\u0000').append(entry.getValue().get(Key.LANGUAGE_MAP_TITLE))
                        .append('\u0000').append(entry.getValue().get(Key.LANGUAGE_MAP_CONTENT));
            }
            groups.computeIfAbsent(key.toString(), k -> new ArrayList<>()).add(vm);
        }
        List<List<ValueMap>> result = new ArrayList<>();
        for (List<ValueMap> group : groups.values()) {
            if (group.size() > 1) {
                result.add(group);
            }
        }
        return result;
    }

    private Long resolve(Long id, String uuid, String queryName, long repositoryID) {
        if (id != null && id != 0L) {
            return id;
        }
        if (uuid == null) {
            return null;
        }
        List<Long> ids = em.createNamedQuery(queryName, Long.class)
                .setParameter("repositoryID", repositoryID)
                .setParameter("uuid", uuid)
                .getResultList();
        return ids.isEmpty() ? null : ids.get(0);
    }

    /**
     * Takes the next id of a table from the id generator table, as the table generators of the
     * entities do.
     */
    private long nextId(String table) {
        int updated = em.createNativeQuery("UPDATE id_gen SET id = id + 1 WHERE table_id = ?1")
                .setParameter(1, table)
                .executeUpdate();
        long id;
        if (updated == 0) {
            id = 1L;
            em.createNativeQuery("INSERT INTO id_gen (table_id, id) VALUES (?1, ?2)")
                    .setParameter(1, table)
                    .setParameter(2, id + 1)
                    .executeUpdate();
        } else {
            id = ((Number) em.createNativeQuery("SELECT id FROM id_gen WHERE table_id = ?1")
                    .setParameter(1, table)
                    .getSingleResult()).longValue();
        }
        return id;
    }

    private void checkManageFields(long repositoryID) {
        Privileges privileges = getPrivileges(repositoryID);
        if (privileges == null || !privileges.hasPrivilege(Privileges.Privilege.MANAGE_FIELDS)) {
            throw new AccessDeniedException("User cannot manage document types in this repository");
        }
    }

    private void setText(ExternalDocEntity doc, long languageID, Map<String, Object> values) {
        String title = (String) values.get(Key.LANGUAGE_MAP_TITLE);
        String content = (String) values.get(Key.LANGUAGE_MAP_CONTENT);
        Boolean translated = (Boolean) values.get(Key.LANGUAGE_MAP_TRANSLATED);
        ExternalDocLanguageEntity found = null;
        for (ExternalDocLanguageEntity lang : doc.getLanguages()) {
            if (lang.getLanguageEntity().getId() == languageID) {
                found = lang;
            }
        }
        if (found == null) {
            LanguageEntity language = em.find(LanguageEntity.class, languageID);
            if (language == null) {
                return;
            }
            found = new ExternalDocLanguageEntity(title == null ? "" : title, doc, language);
            doc.getLanguages().add(found);
        }
        found.setTitle(title == null ? "" : title);
        found.setXmlData(content);
        found.setTranslated(translated != null && translated);
    }

    private UserEntity userOf(ValueMap userMap, UserEntity fallback) {
        if (userMap == null || userMap.getString("userId") == null) {
            return fallback;
        }
        UserEntity user = em.find(UserEntity.class, userMap.getString("userId"));
        return user == null ? fallback : user;
    }

    private List<ExternalDocEntity> findDocuments(List<Long> ids) {
        List<ExternalDocEntity> result = new ArrayList<>();
        for (List<Long> part : partitionIdList(ids)) {
            result.addAll(em.createNamedQuery("DocumentService.documentsByIds", ExternalDocEntity.class)
                    .setParameter("idList", part)
                    .getResultList());
        }
        result.removeIf(doc -> !isReadable(ExternalDocEntity.class, doc.getRepositoryEntity().getId(), doc.getId()));
        result.sort((a, b) -> ids.indexOf(a.getId()) - ids.indexOf(b.getId()));
        return result;
    }

    private List<DocumentTypeEntity> findTypes(List<Long> ids) {
        List<DocumentTypeEntity> result = new ArrayList<>();
        for (List<Long> part : partitionIdList(ids)) {
            result.addAll(em.createNamedQuery("DocumentService.documentTypesByIds", DocumentTypeEntity.class)
                    .setParameter("idList", part)
                    .getResultList());
        }
        result.sort((a, b) -> ids.indexOf(a.getId()) - ids.indexOf(b.getId()));
        return result;
    }

    private List<ValueMap> toDocumentMaps(List<ExternalDocEntity> docs, boolean full) {
        List<Long> ids = new ArrayList<>();
        for (ExternalDocEntity doc : docs) {
            ids.add(doc.getId());
        }
        Set<Long> withPluginData = new HashSet<>();
        Map<Long, Map<String, Map<String, String>>> properties = new HashMap<>();
        if (!ids.isEmpty()) {
            withPluginData.addAll(DBSymbolService.longs(new NativeQuery.Longs(em,
                    "SELECT DISTINCT fk_document FROM plugin_data WHERE fk_document IN ?")
                    .setListParam(1, ids).getResultSet()));
            if (full) {
                properties = DBVertexService.loadProperties(em, SQL_DOCUMENT_PROPERTIES, ids);
            }
        }
        DBSymbolService symbolService = createService(DBSymbolService.class);
        List<ValueMap> result = new ArrayList<>();
        for (ExternalDocEntity doc : docs) {
            long repositoryID = doc.getRepositoryEntity().getId();
            ValueMap vm = new ValueMap(full ? ValueMap.Type.FULL : ValueMap.Type.HEADER, "ExternalDocEntity");
            vm.setLastSeenDate(doc.getLastModified());
            vm.putLong(Key.ID, doc.getId());
            vm.putString(Key.UUID, doc.getUuid());
            vm.putEnum(Key.DOCUMENT_SOURCE, doc.getDocumentSource() == null ? DocumentSource.MANAGED : doc.getDocumentSource());
            vm.putBoolean(Key.COPY_ON_PUBLISH, doc.isCopyOnPublish());
            vm.putBoolean(Key.SHOW_IN_PANEL, doc.isShowInPanel());
            vm.putString(Key.PREFIX, doc.getPrefix());
            vm.putBoolean(Key.PREFIX_LOCKED, doc.isPrefixLocked());
            vm.putString(Key.OWNER_NAME, DBSymbolService.fullName(doc.getOwner()));
            vm.putString(Key.LAST_MODIFIED_BY_NAME, DBSymbolService.fullName(doc.getLastModifiedBy()));
            vm.putDate(Key.LAST_MODIFIED, doc.getLastModified());
            vm.putDate(Key.CREATED, doc.getCreated());
            vm.putBoolean(Key.EDITABLE, isWritable(ExternalDocEntity.class, repositoryID, doc.getId()));
            vm.putLong(Key.REPOSITORY_ID, repositoryID);
            vm.putInteger(Key.PERMISSIONS, doc.getPermissions());
            vm.putString(Key.ICON, doc.getIcon());
            vm.putBoolean(Key.HAS_PLUGIN_DATA, withPluginData.contains(doc.getId()));
            LanguageEntity defaultLanguage = doc.getRepositoryEntity().getDefaultLanguage();
            List<String> typeTitles = new ArrayList<>();
            for (DocumentTypeEntity type : doc.getDocumentTypeEntities()) {
                typeTitles.add(defaultLanguage == null ? null : type.getTitle(defaultLanguage));
            }
            vm.putList(Key.TYPE_TITLES, typeTitles);
            Map<Long, Map<String, Object>> languageMap = new HashMap<>();
            for (ExternalDocLanguageEntity lang : doc.getLanguages()) {
                Map<String, Object> entry = new HashMap<>();
                entry.put(Key.LANGUAGE_MAP_TITLE, lang.getTitle());
                entry.put(Key.LANGUAGE_MAP_TRANSLATED, lang.isTranslated());
                entry.put(Key.LANGUAGE_MAP_CONTENT, lang.getXmlData());
                languageMap.put(lang.getLanguageEntity().getId(), entry);
            }
            vm.putMap(Key.LANGUAGE_MAP, languageMap);
            if (full) {
                vm.putValueMap(Key.OWNER, DBSymbolService.userMap(doc.getOwner()));
                vm.putValueMap(Key.LAST_MODIFIED_BY, DBSymbolService.userMap(doc.getLastModifiedBy()));
                vm.putValueMap(Key.CREATED_BY, DBSymbolService.userMap(doc.getCreatedBy()));
                vm.putValueMap("group", symbolService.groupMap(doc.getGroup(), repositoryID));
                vm.putValueMap(Key.RESPONSIBLE, doc.getResponsible() == null ? null
                        : symbolService.toSymbolMap(doc.getResponsible(), false));
                vm.putList(Key.DOCUMENT_TYPES, toTypeMaps(doc.getDocumentTypeEntities(), false));
                vm.putMap(Key.PROPERTIES, properties.getOrDefault(doc.getId(), new HashMap<>()));
                vm.putString("path", doc.getHistoryPath());
                vm.putBoolean("edited", doc.isHistoryEdited());
            }
            result.add(vm);
        }
        return result;
    }

    private List<ValueMap> toTypeMaps(Collection<DocumentTypeEntity> types, boolean full) {
        List<ValueMap> result = new ArrayList<>();
        for (DocumentTypeEntity type : types) {
            result.add(toTypeMap(type, full));
        }
        return result;
    }

    private ValueMap toTypeMap(DocumentTypeEntity type, boolean full) {
        ValueMap vm = new ValueMap(full ? ValueMap.Type.FULL : ValueMap.Type.HEADER, "DocumentTypeEntity");
        vm.putLong(Key.ID, type.getId());
        vm.putString(Key.UUID, type.getUuid());
        vm.putLong(Key.REPOSITORY_ID, type.getRepositoryEntity().getId());
        vm.putDate(Key.LAST_MODIFIED, type.getLastModified());
        Map<Long, Map<String, Object>> languageMap = new HashMap<>();
        for (DocumentTypeLanguageEntity lang : type.getLanguages()) {
            Map<String, Object> entry = new HashMap<>();
            entry.put(Key.LANGUAGE_MAP_TITLE, lang.getTitle());
            entry.put(Key.LANGUAGE_MAP_TRANSLATED, lang.getTitle() != null && !lang.getTitle().isEmpty());
            languageMap.put(lang.getLanguageEntity().getId(), entry);
        }
        vm.putMap(Key.LANGUAGE_MAP, languageMap);
        if (full) {
            vm.putString("path", type.getHistoryPath());
            vm.putBoolean("edited", type.isHistoryEdited());
        }
        return vm;
    }
}
