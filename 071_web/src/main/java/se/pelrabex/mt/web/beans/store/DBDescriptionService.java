/*
 * Stores and loads descriptions and description types of a repository through the JPA
 * EntityManager `em`, handing them to callers as ValueMap objects. Reads build HEADER maps row by
 * row from named queries, then fill them in with the collect helpers; the full variants relabel
 * those maps FULL and, for descriptions, attach the type's map. Writes refuse when getPrivileges
 * returns null for the repository, check that target IDs belong to it, then persist entities or
 * run bulk queries. Writes that change something also set the repository's last-modified date.
 * Long ID lists are queried in slices of 500.
 */
package se.pelrabex.mt.web.beans.store;

import jakarta.ejb.SessionContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.DescriptionService;
import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.mt.web.beans.Privileges;
import se.pelrabex.mt.web.beans.entities.ChartModelEntity;
import se.pelrabex.mt.web.beans.entities.DescriptionEntity;
import se.pelrabex.mt.web.beans.entities.DescriptionLanguageEntity;
import se.pelrabex.mt.web.beans.entities.DescriptionTypeEntity;
import se.pelrabex.mt.web.beans.entities.DescriptionTypeEntryEntity;
import se.pelrabex.mt.web.beans.entities.DescriptionTypeLanguageEntity;
import se.pelrabex.mt.web.beans.entities.LanguageEntity;
import se.pelrabex.mt.web.beans.entities.RepositoryEntity;
import se.pelrabex.mt.web.beans.entities.SymbolEntity;

/**
 * em, getPrivileges, removeFirstNElements, partitionIdList, sortValueMaps and
 * updateRepositoryLastModified are used unqualified without being declared here, so they come from
 * AbstractDBService.
 */
public class DBDescriptionService extends AbstractDBService implements DescriptionService {
    
    public DBDescriptionService(SessionContext ctx) {
        super(ctx);
    }

    /**
     * Adds the default description type to the repository, unless a type with
     * its UUID already exists. The type gets a title and summary in every
     * language of the repository and is connected to the given symbol types
     * and to models.
     * 
     * @param repositoryID the ID of the repository.
     * @param name the title of the description type.
     * @param summary the summary of the description type.
     * @param connectedTo the symbol types the type should be connected to.
     */
    public void createDefaultDescriptionType(long repositoryID, String name, String summary, Set<String> connectedTo) {
        // The lookup below runs before anything is created, so repeated calls for the same
        // repository add the type only once.
        RepositoryEntity repository = em.find(RepositoryEntity.class, repositoryID);
        List<Long> existing = em.createNamedQuery("DescriptionService.descriptionTypeByUuid")
            .setParameter("repositoryID", repositoryID)
            .setParameter("uuid", "f21aef69-9772-49bd-b6c1-4f3e55fc3887")
            .getResultList();
        if(!existing.isEmpty()) {
            return;                                                             // Already added.
        }
        // The type gets one language row per repository language, all carrying the same name and
        // summary text.
        DescriptionTypeEntity defaultType = new DescriptionTypeEntity();
        for(LanguageEntity lang : repository.getLanguages()) {
            defaultType.getLanguages().add(new DescriptionTypeLanguageEntity(name, summary, defaultType, lang));
        }
        defaultType.setUuid("f21aef69-9772-49bd-b6c1-4f3e55fc3887");
        defaultType.setRepositoryEntity(repository);
        em.persist(defaultType);
        // Each connected symbol type becomes an entry at position 1 with an empty hidden string,
        // the form collectEntries reads as nothing hidden.
        for(String type : connectedTo) {
            DescriptionTypeEntryEntity entry = new DescriptionTypeEntryEntity(type, defaultType);
            entry.setPosition(1);
            entry.setHidden("");
            em.persist(entry);
            defaultType.getEntries().add(entry);
        }
        // A MODEL entry is always added on top of connectedTo, so the type is offered for models
        // too. Its hidden value is left unset.
        DescriptionTypeEntryEntity modelEntry = new DescriptionTypeEntryEntity("MODEL", defaultType);
        modelEntry.setPosition(1);
        em.persist(modelEntry);
        defaultType.getEntries().add(modelEntry);
        
        updateRepositoryLastModified(repository);
    }

    /**
     * Returns HEADER maps in the order of idList; IDs with no matching row are left out, and an ID
     * repeated within one slice of 500 gives a single map.
     */
    public List<ValueMap> getDescriptionHeaders(List<Long> idList) {
        List<ValueMap> result = new ArrayList<ValueMap>();
        if(!idList.isEmpty()) {
            // removeFirstNElements is handed a copy, so nothing it does to its argument reaches
            // idList, which is still needed as the sort order below.
            List<Long> idListCopy = new ArrayList<Long>(idList);
            List<Long> subset;
            // The loop stops once removeFirstNElements returns an empty list. For example, 1200
            // IDs with a size argument of 500 give queries of 500, 500 and 200.
            while((subset = removeFirstNElements(idListCopy , 500)).size() > 0) {
                // Keyed by description ID so collectDescriptionTexts can attach text rows to the
                // right map; being a HashMap, it keeps no order.
                Map<Long, ValueMap> vmMap = new HashMap<Long, ValueMap>();
                JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("DescriptionService.listDescriptionHeaders").setParameter("idList", subset).getResultList());
                while(rs.nextRow()) {
                    ValueMap vm = createDescriptionHeader(rs);
                    long descID = vm.getLong("id");
                    vmMap.put(descID, vm);
                }
                collectDescriptionTexts(vmMap);
                result.addAll(vmMap.values());
            }
            // All slices are sorted together on "id" against the caller's list.
            sortValueMaps(result, "id", idList);
        }
        return result;    
    }
    
    @Override
    public List<ValueMap> getDescriptions(List<Long> idList) {
        List<ValueMap> result = getDescriptionHeaders(idList);
        Map<Long, ValueMap> vmMap = new HashMap<Long, ValueMap>();
        for(ValueMap vm : result) {
            vm.setType(ValueMap.Type.FULL);
            vmMap.put(vm.getLong("id"), vm);    
        }
        // vmMap holds the same objects as result, so the type maps attached here show up in the
        // returned list.
        collectDescriptionTypes(vmMap);
        return result;
    }
    
    public List<Long> getDescriptionIDs(long repositoryID) {
        return em.createNamedQuery("DescriptionService.listDescriptionIds").setParameter("repoID", repositoryID).getResultList();
    }

    public List<Long> getDescriptionIDsByDescriptionType(long repositoryID, long descriptionTypeID) {
        return em.createNamedQuery("DescriptionService.listDescriptionIdsByDescriptionType").setParameter("repoID", repositoryID).setParameter("descriptionTypeID", descriptionTypeID).getResultList();
    }

    /**
     * Unlike getDescriptionHeaders, the whole idList goes into a single query with no slicing.
     */
    public List<ValueMap> getDescriptionTypeHeaders(List<Long> idList) {
        if(idList.isEmpty()) {
            return new ArrayList<ValueMap>();
        }
        Map<Long, ValueMap> vmMap = new HashMap<Long, ValueMap>();
        JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("DescriptionService.listTypeHeaders").setParameter("idList", idList).getResultList());
        while(rs.nextRow()) {
            ValueMap vm = createTypeHeader(rs);
            long typeID = vm.getLong("id");
            vmMap.put(typeID, vm);
        }
        // Titles must be collected before entries only in the sense that both fill the same maps.
        // Each adds different keys, so neither overwrites the other.
        collectTypeTitles(vmMap);
        collectEntries(vmMap);
        ArrayList<ValueMap> ret = new ArrayList<ValueMap>(vmMap.values());
        sortValueMaps(ret, "id", idList);
        return ret;
    }
    
    /**
     * The FULL maps carry the same data as the headers; only the type label changes.
     */
    public List<ValueMap> getDescriptionTypes(List<Long> idList) {
        List<ValueMap> result = getDescriptionTypeHeaders(idList);
        for(ValueMap vm : result) {
            vm.setType(ValueMap.Type.FULL);
        }
        return result;
    }
    
    public List<ValueMap> getDescriptionTypeHeadersInRepository(long repositoryID) {
        return getDescriptionTypeHeaders(em.createNamedQuery("DescriptionService.typesInRepository").setParameter("repositoryID", repositoryID).getResultList());
    }
    
    public List<ValueMap> getDescriptionTypesInRepository(long repositoryID) {
        return getDescriptionTypes(em.createNamedQuery("DescriptionService.typesInRepository").setParameter("repositoryID", repositoryID).getResultList());
    }
    
    /**
     * Returns null when no type in the repository has this UUID. Throws when more than one has it,
     * so callers can rely on a single match.
     */
    public ValueMap getDescriptionTypeByUUID(long repositoryID, String uuid) {
        List<Long> idList = em.createNamedQuery("DescriptionService.descriptionTypeByUuid").setParameter("repositoryID", repositoryID).setParameter("uuid", uuid).getResultList();
        if(idList.isEmpty()) {
            return null;
        }
        else if(idList.size() > 1) {
            throw new RuntimeException("Found more than one description type with this UUID.");
        }
        List<ValueMap> vmList = getDescriptionTypes(idList);
        return vmList.isEmpty() ? null : vmList.get(0);
    }
    
    public long saveDescription(ValueMap vm) {
        // A null result from getPrivileges is passed through and turned into AccessDeniedException
        // by the implementation.
        return saveDescriptionImpl(vm, getPrivileges(vm.getLong("repositoryID")));
    }
    
    /**
     * A description ID of 0 means a new description; any other ID is an update of texts only. The
     * type, owner and UUID stay as they are.
     */
    public long saveDescriptionImpl(ValueMap vm, Privileges privileges) {
        // Value Map type tests.
        if(vm.getType() == ValueMap.Type.HEADER) {
            throw new IllegalArgumentException("Cannot save a header value map");
        }
        if(!"DescriptionEntity".equals(vm.getEntityTypeName())) {
            throw new IllegalArgumentException("Not a description value map, type is: \"" + vm.getEntityTypeName() + "\"");
        }
        if(privileges == null) {
            throw new AccessDeniedException("User cannot save descriptions in this repository");
        }
        
        // Create or save description.
        RepositoryEntity repo = em.find(RepositoryEntity.class, vm.getLong("repositoryID"));
        long descriptionID = vm.getLong("id");
        if(descriptionID == 0) {
            return createDescription(repo, vm);
        }
        else {
            // The ownership check reuses the header query. A description of another repository, or
            // an ID with no row, is refused in the same way.
            if(!descriptionIDsInRepository(vm.getLong("repositoryID"), Collections.singletonList(descriptionID)).contains(descriptionID)) {
                throw new AccessDeniedException("User cannot save descriptions in this repository");
            }
            Map<Long, String> langMap = vm.getMap("languageMap");
            Map<Long, Boolean> translatedMap = vm.getMap("translatedMap");
            // Runs one named update per entry in languageMap. translatedMap must carry a value for
            // every language key there, because it is unboxed to a boolean.
            for(Map.Entry<Long, String> entry : langMap.entrySet()) {
                long langID = entry.getKey();
                String text = entry.getValue();
                boolean translated = translatedMap.get(langID);
                em.createNamedQuery("DescriptionService.saveTexts").setParameter("text", text).setParameter("translated", translated).setParameter("languageID", langID).setParameter("descriptionID", descriptionID).executeUpdate();
            }
            // The repository is a managed entity from em.find, so this date change is written with
            // the transaction and needs no persist call.
            repo.setLastModifiedDate(new Date());
            return descriptionID;
        }
    }
    
    /**
     * Expects the FULL form, where "descriptionType" is a nested ValueMap and not a Long ID. The
     * type must belong to repo.
     */
    private long createDescription(RepositoryEntity repo, ValueMap vm) {
        // Description data..
        long descriptionTypeId = vm.getValueMap("descriptionType").getLong("id");
        DescriptionTypeEntity typeEntity = em.find(DescriptionTypeEntity.class, descriptionTypeId);
        if(typeEntity == null || typeEntity.getRepositoryEntity().getId() != repo.getId()) {
            throw new IllegalArgumentException("No description type with id " + descriptionTypeId);
        }
        // Missing modelId or symbolId values count as 0, meaning none.
        Object modelIdObj = vm.getObject("modelId");
        Object symbolIdObj = vm.getObject("symbolId");
        long modelId = modelIdObj != null ? ((Long)modelIdObj).longValue() : 0;
        long symbolId = symbolIdObj != null ? ((Long)symbolIdObj).longValue() : 0;
        
        // Create and connect.
        DescriptionEntity entity;
        // A positive symbolId wins. Otherwise the description is attached to a model, and a
        // missing modelId (0) fails the lookup with IllegalArgumentException.
        if(symbolId > 0) {
            SymbolEntity symbol = em.find(SymbolEntity.class, symbolId);
            // A symbol or model that exists but belongs to another repository is reported the same
            // way as a missing one.
            if(symbol == null || symbol.getRepositoryEntity().getId() != repo.getId()) {
                throw new IllegalArgumentException("No symbol with id " + symbolId);
            }
            entity = new DescriptionEntity(symbol);
            entity.setSymbolEntity(symbol);
        } else {
            ChartModelEntity model = em.find(ChartModelEntity.class, modelId);
            if(model == null || model.getRepositoryEntity().getId() != repo.getId()) {
                throw new IllegalArgumentException("No model with id " + modelId);
            }
            entity = new DescriptionEntity(model);
            entity.setModelEntity(model);
        }
        entity.setUuid(vm.getString("uuid"));
        entity.setDescriptionTypeEntity(typeEntity);
        entity.setRepositoryEntity(repo);
        
        // Save language contents.
        Map<Long, String> langMap = vm.getMap("languageMap");
        Map<Long, Boolean> translatedMap = vm.getMap("translatedMap");
        // Each language ID in languageMap is looked up as a LanguageEntity. The translated flag is
        // set only when translatedMap is present and has that key; otherwise the entity's default
        // is kept.
        for(Map.Entry<Long, String> entry : langMap.entrySet()) {
            LanguageEntity lang = em.find(LanguageEntity.class, entry.getKey());
            String text = entry.getValue();
            DescriptionLanguageEntity l = new DescriptionLanguageEntity(text, entity, lang);
            if(translatedMap != null && translatedMap.containsKey(entry.getKey())) {
                l.setTranslated(translatedMap.get(entry.getKey()));
            }
            entity.getLanguages().add(l);
        }
        em.persist(entity);
        repo.setLastModifiedDate(new Date());
        return entity.getId();
    }
    
    public void removeDescriptions(long repositoryID, List<Long> idList) {
        removeDescriptionsImpl(repositoryID, idList, getPrivileges(repositoryID));
    }
    
    /**
     * Privileges are checked once for the whole call. IDs are then filtered page by page so only
     * descriptions of this repository are deleted; others are skipped without error.
     */
    public void removeDescriptionsImpl(long repositoryID, List<Long> idList, Privileges privileges) {
        if(privileges == null) {
            throw new AccessDeniedException("User cannot remove descriptions in this repository");
        }
        if(!idList.isEmpty()) {
            List<List<Long>> pages = super.partitionIdList(idList);
            for(List<Long> page : pages) {
                List<Long> repositoryPage = descriptionIDsInRepository(repositoryID, page);
                if(repositoryPage.isEmpty()) {
                    continue;
                }
                // The date is stamped only for pages that contained at least one matching
                // description, so a call that deletes nothing leaves it alone.
                RepositoryEntity rep = em.find(RepositoryEntity.class, repositoryID);
                rep.setLastModifiedDate(new Date());
                em.createNamedQuery("DescriptionService.removeDescriptions").setParameter("idList", repositoryPage).executeUpdate();
            }
        }
    }

    /**
     * Loads full headers only to read their repositoryID. IDs with no row, or from another
     * repository, drop out. The result follows idList's order.
     */
    private List<Long> descriptionIDsInRepository(long repositoryID, List<Long> idList) {
        List<Long> result = new ArrayList<Long>();
        for(ValueMap vm : getDescriptionHeaders(idList)) {
            if(vm.getLong("repositoryID") == repositoryID) {
                result.add(vm.getLong("id"));
            }
        }
        return result;
    }

    /**
     * Removes deleted option or checklist keys from every stored value of one description type.
     * Empty values lose their language row, and descriptions left with no rows are deleted. Types
     * of any other data type are left untouched.
     */
    public void removeRefinementValues(long repositoryID, long descriptionTypeID, Set<String> removedKeys) {
        if(getPrivileges(repositoryID) == null) {
            throw new AccessDeniedException("User cannot modify descriptions in this repository");
        }
        if(removedKeys == null || removedKeys.isEmpty()) {
            return;
        }

        DescriptionTypeEntity type = em.find(DescriptionTypeEntity.class, descriptionTypeID);
        if(type == null) {
            return;
        }

        String dataType = type.getDataType();
        // Only these two data types store keys. An option value is one key, while a checklist
        // value joins several keys with '|'.
        boolean option = "se.pelrabex.option.attribute".equals(dataType);
        boolean checklist = "se.pelrabex.checklist.attribute".equals(dataType);
        if(!option && !checklist) {
            return;
        }

        final int batchSize = 500;
        int offset = 0;
        java.util.Set<Long> affectedDescriptions = new java.util.HashSet<Long>();
        while(true) {
            List<DescriptionLanguageEntity> langEntities = em.createNamedQuery("DescriptionService.listDescriptionLanguagesByDescriptionType")
                    .setParameter("repoID", repositoryID)
                    .setParameter("descriptionTypeID", descriptionTypeID)
                    .setFirstResult(offset)
                    .setMaxResults(batchSize)
                    .getResultList();
            if(langEntities.isEmpty()) {
                break;
            }
            // A batch shorter than batchSize is the last page of the result, so the loop can stop
            // without one more query that would come back empty.
            boolean lastBatch = langEntities.size() < batchSize;
            int removedInBatch = 0;
            java.util.Set<DescriptionEntity> descriptionsWithRemovedLanguage = new java.util.HashSet<DescriptionEntity>();

            for(DescriptionLanguageEntity langEntity : langEntities) {
                String value = langEntity.getText();
                // Both strip helpers return value itself when it is null or empty, so cleaned is
                // null only when value is null. Such rows count as unchanged.
                String cleaned = checklist
                        ? stripChecklistKeys(value, removedKeys)
                        : stripOptionKey(value, removedKeys);
                boolean changed = cleaned == null ? value != null : !cleaned.equals(value);
                if(!changed) {
                    continue;
                }
                DescriptionEntity description = langEntity.getDescriptionEntity();
                affectedDescriptions.add(description.getId());
                // An emptied value removes the language row rather than storing an empty string.
                // The description is remembered so it can be checked once the batch is done.
                if(cleaned == null || cleaned.isEmpty()) {
                    description.getLanguages().remove(langEntity);
                    em.remove(langEntity);
                    descriptionsWithRemovedLanguage.add(description);
                    removedInBatch++;
                } else {
                    langEntity.setText(cleaned);
                }
            }

            // Descriptions are checked after the whole batch, because one description can lose
            // several language rows in the same batch.
            for(DescriptionEntity description : descriptionsWithRemovedLanguage) {
                if(description.getLanguages().isEmpty()) {
                    em.remove(description);
                }
            }

            // Flushing writes the batch to the database before the next paged query reads it.
            // Clearing detaches the loaded entities so memory does not grow with each batch.
            em.flush();
            em.clear();

            if(lastBatch) {
                break;
            }

            // Removed rows no longer count towards the offset of the next batch.
            offset += (langEntities.size() - removedInBatch);
        }

        // After em.clear the repository is looked up again as a fresh managed entity. The date
        // changes only when at least one value changed.
        if(!affectedDescriptions.isEmpty()) {
            RepositoryEntity rep = em.find(RepositoryEntity.class, repositoryID);
            rep.setLastModifiedDate(new Date());
        }

        return;
    }

    /**
     * An option value is dropped whole when it equals a removed key; otherwise it is returned as
     * it is.
     */
    private static String stripOptionKey(String value, Set<String> removedKeys) {
        if(value == null || value.isEmpty()) {
            return value;
        }
        return removedKeys.contains(value) ? "" : value;
    }

    /**
     * Rebuilds a '|'-separated key list without the removed keys. For example, "|a|b|c|" with b
     * removed splits into "", "a", "b", "c" and becomes "|a|c|". If all keys are removed the
     * result is "".
     */
    private static String stripChecklistKeys(String value, Set<String> removedKeys) {
        if(value == null || value.isEmpty()) {
            return value;
        }

        StringBuilder result = new StringBuilder();
        boolean changed = false;
        // Empty pieces from the leading '|' or from doubled separators are skipped rather than
        // kept as keys.
        for(String key : value.split("\\|")) {
            if(key.isEmpty()) {
                continue;
            }
            if(removedKeys.contains(key)) {
                changed = true;
            } else {
                result.append("|").append(key);
            }
        }
        // When nothing was removed the original string is returned unchanged, so the caller's
        // equality test sees no change even if the value was not in the canonical form.
        if(!changed) {
            return value;
        }
        if(result.length() == 0) {
            return "";
        }
        // The closing '|' keeps the canonical form: every key sits between two separators.
        return result.append("|").toString();
    }
    
    public void removeDescriptionTypes(long repositoryID, List<Long> idList) {
        if(getPrivileges(repositoryID) == null) {
            throw new AccessDeniedException("User cannot remove descriptions in this repository");
        }
        // Works on a copy because retainAll changes its list. IDs of types outside the repository
        // are dropped silently before the bulk delete.
        List<Long> typeIDs = new ArrayList<Long>(idList);
        if(!typeIDs.isEmpty()) {
            typeIDs.retainAll(em.createNamedQuery("DescriptionService.typesInRepository").setParameter("repositoryID", repositoryID).getResultList());
        }
        if(!typeIDs.isEmpty()) {
            RepositoryEntity rep = em.find(RepositoryEntity.class, repositoryID);
            rep.setLastModifiedDate(new Date());
            em.createNamedQuery("DescriptionService.removeDescriptionTypes").setParameter("idList", typeIDs).executeUpdate();
        }
    }
    
    /**
     * Creates a type when "id" is 0, otherwise updates it. Both paths then apply, in order:
     * removed symbol types, added types, repositioned types and hidden values.
     */
    public long saveDescriptionType(ValueMap vm) {
        // Value Map type tests.
        if(vm.getType() == ValueMap.Type.HEADER) {
            throw new IllegalArgumentException("Cannot save a header value map");
        }
        if(!"DescriptionTypeEntity".equals(vm.getEntityTypeName())) {
            throw new IllegalArgumentException("Not a description type value map, type is: \"" + vm.getEntityTypeName() + "\"");
        }
            
        // Save or update type.
        long repositoryID = vm.getLong("repositoryID");
        if(getPrivileges(repositoryID) == null) {
            throw new AccessDeniedException("User cannot save description types in this repository");
        }
        long typeID = vm.getLong("id");
        RepositoryEntity rep = em.find(RepositoryEntity.class, repositoryID);
        String inputType = vm.getString("inputType");
        String dataType = vm.getString("dataType");
        String iconPath = vm.getString("iconURL");
        // A missing icon falls back to a default icon path on both create and update.
        iconPath = iconPath == null ? "icon:t16/object_ball.png" : iconPath;
        DescriptionTypeEntity type;
        // For a new type, the no-argument constructor is used only when both inputType and
        // dataType are missing. If just one is missing it gets the same default that the update
        // path uses.
        if(typeID == 0) {
            if(inputType == null && dataType == null){
                type = new DescriptionTypeEntity();
            }else{
                if(inputType == null){
                    inputType = "rich-text-editor";
                    type = new DescriptionTypeEntity(inputType, dataType);
                }else{
                    if(dataType == null){
                        dataType = "se.pelrabex.rich.text";
                        type = new DescriptionTypeEntity(inputType, dataType);
                    }else{
                        type = new DescriptionTypeEntity(inputType, dataType);
                    }
                }
            }
            type.setRepositoryEntity(rep);
            type.setUuid(vm.getString("uuid"));
            type.setIconURL(iconPath);
            // A caller-supplied "updatedLastModified" is kept. Without it, the current time is
            // used.
            Date lastModified = vm.getDate("updatedLastModified");
            if(lastModified == null){
                lastModified = new Date();
            }
            type.setLastModified(lastModified);
            type.setHistoryEdited(true);

            // Each languageMap value is a map with keys languageMapTitle, languageMapSummary and
            // languageMapRefinement, the shape collectTypeTitles produces. Unknown language IDs
            // are skipped.
            Map<Long, Map> langMap = vm.getMap("languageMap");
            for(Map.Entry<Long, Map> entry : langMap.entrySet()) {
                LanguageEntity lang = em.find(LanguageEntity.class, entry.getKey());
                String title = (String)entry.getValue().get("languageMapTitle");
                String summary = (String)entry.getValue().get("languageMapSummary");
                String refinement = (String)entry.getValue().get("languageMapRefinement");
                if(lang != null) {
                    DescriptionTypeLanguageEntity l = new DescriptionTypeLanguageEntity();
                    l.setDescriptionTypeEntity(type);
                    l.setLanguageEntity(lang);
                    l.setTitle(title);
                    l.setSummary(summary);
                    l.setRefinement(refinement);
                    type.getLanguages().add(l);
                }
            }
            em.persist(type);
        } else {
            // An existing type is only updated when the repository's type list contains it; this
            // also refuses IDs that do not exist.
            if(!em.createNamedQuery("DescriptionService.typesInRepository").setParameter("repositoryID", repositoryID).getResultList().contains(typeID)) {
                throw new AccessDeniedException("User cannot save description types in this repository");
            }
            type = em.find(DescriptionTypeEntity.class, typeID);
            Date lastModified = vm.getDate("updatedLastModified");
            if(lastModified == null){
                lastModified = new Date();
            }
            type.setLastModified(lastModified);
            type.setHistoryEdited(true);
            // On update, missing input and data types are reset to the defaults rather than kept
            // from the stored type.
            type.setInputType(inputType == null ? "rich-text-editor" : inputType);
            type.setDataType(dataType == null ? "se.pelrabex.rich.text" : dataType);
            type.setIconURL(iconPath);
            Map<Long, Map> langMap = vm.getMap("languageMap");
            // Only languages the type already has are updated. Languages in the map with no row on
            // the type are not added here.
            for(DescriptionTypeLanguageEntity l : type.getLanguages()) {
                Map info = langMap.get(l.getLanguageEntity().getId());
                if(info != null) {
                    l.setTitle((String)info.get("languageMapTitle"));
                    l.setSummary((String)info.get("languageMapSummary"));
                    l.setRefinement((String)info.get("languageMapRefinement"));
                }
            }
        }
        
        // Delete symbol types .
        Set<String> removedTypes = vm.getSet("removeFromSymbolTypes");
        // Removing a connection first deletes descriptions of this type for those targets, then
        // the entry rows themselves.
        if(removedTypes != null && !removedTypes.isEmpty()) {
            List<String> ids = new ArrayList<String>();
            boolean hasModel = false;
            for(String removed : removedTypes) {
                ids.add(removed);
                if("MODEL".equals(removed)) {
                    hasModel = true;
                }
            }
            
            // Clean up existing symbol descriptions.
            if(!hasModel || ids.size() > 1) {
                em.createNamedQuery("DescriptionService.removeForSymbolByDescriptionType").setParameter("dTypeID", type.getId()).setParameter("objectTypes", ids).executeUpdate();
            }
            if(hasModel) {
                em.createNamedQuery("DescriptionService.removeForModelByDescriptionType").setParameter("dTypeID", type.getId()).executeUpdate();
            }
            
            // Clean up description type entries.
            em.flush();
            (new NativeQuery.Strings(em, SQL_REMOVE_FROM_SYMBOL_TYPES)).setParam(1, type.getId()).setListParam(2, ids).executeUpdate();
        }
        
        // Add symbol types.
        Map<String, Integer> connectedTo = vm.getMap("connectedTo");
        // connectedTo maps each object type to a list position, where -1 means append at the end.
        Set<String> addedTypes = vm.getSet("addToSymbolTypes");
        if(addedTypes != null && !addedTypes.isEmpty()) {
            List<String> ids = new ArrayList<String>();
            for(String objectType : addedTypes) {
                ids.add(objectType);
            }
            em.flush();
            // Requested types that already have an entry are dropped from addedTypes, so no
            // duplicate entry is made. maxPos becomes the highest position among those existing
            // entries, and never less than 1.
            JPQLResultSet rs = new NativeQuery.Strings(em, SQL_EXISTING_ENTRIES_BY_OBJECT_TYPES).setParam(1, type.getId()).setListParam(2, ids).getResultSet();
            int maxPos = 1;
            while(rs.nextRow()) {
                addedTypes.remove(rs.nextString());
                maxPos = Math.max(maxPos, rs.nextInteger());
            }
            for(String objectType : addedTypes) {
                DescriptionTypeEntryEntity entry = new DescriptionTypeEntryEntity(objectType, type);
                Integer pos = connectedTo.get(objectType);
                // For example, if existing requested entries sit at positions 1 and 3 and two new
                // types arrive with -1, they get positions 4 and 5.
                if(pos == -1) {
                    maxPos++;
                    pos = maxPos;
                }
                entry.setPosition(pos);
                em.persist(entry);
                type.getEntries().add(entry);
            }
        }
        Set<String> repositionedSymbolTypes = vm.getSet("repositionedSymbolTypes");
        if(repositionedSymbolTypes != null && !repositionedSymbolTypes.isEmpty()) {
            // Every entry of the type whose object type matches gets the position from
            // connectedTo.
            for(String objectType : repositionedSymbolTypes) {
                Integer pos = connectedTo.get(objectType);
                for(DescriptionTypeEntryEntity entry : type.getEntries()) {
                    if(entry.getObjectType().equals(objectType)) {
                        entry.setPosition(pos);
                    }
                }
            }
        }
        
        // Save hidden values.
        Map<String, Set<String>> hiddenMap = vm.getMap("hiddenMap");
        // All entries are reset to an empty hidden string first, so object types left out of
        // hiddenMap are shown again after saving.
        if(hiddenMap != null) {
            Map<String, DescriptionTypeEntryEntity> connectionMap = new HashMap<String, DescriptionTypeEntryEntity>();
            List<DescriptionTypeEntryEntity> typeEntries = em.createNamedQuery("DescriptionService.descriptionTypeEntries").setParameter("dTypeID", type.getId()).getResultList();
            for(DescriptionTypeEntryEntity typeEntry : typeEntries) {
                connectionMap.put(typeEntry.getObjectType(), typeEntry);
                typeEntry.setHidden("");
            }
            // hiddenMap maps a key to the object types hidden for it. The save inverts this into a
            // ';'-joined list of keys on each entry. For example, {"X":{"A"}, "Y":{"A"}} makes
            // entry A "X;Y" or "Y;X", depending on map iteration order.
            for(Map.Entry<String, Set<String>> hiddenEntry : hiddenMap.entrySet()) {
                for(String objectType : hiddenEntry.getValue()) {
                    if(connectionMap.containsKey(objectType)) {
                        String hiddens = connectionMap.get(objectType).getHidden();
                        if(hiddens.isEmpty()) {
                            hiddens = hiddenEntry.getKey();
                        } else {
                            hiddens = hiddens + ";" + hiddenEntry.getKey();
                        }
                        connectionMap.get(objectType).setHidden(hiddens);
                    }
                }
            }
        }

        rep.setLastModifiedDate(new Date());
        return type.getId();
    }
    
    @Override
    public Map<Long, List<Long>> getDescriptionIDsForSymbols(List<Long> symbolIDList) {
        if(symbolIDList.isEmpty()) {
            return new HashMap<Long, List<Long>>();
        }
        Map<Long, List<Long>> result = new HashMap<Long, List<Long>>();
        // The parameter is replaced by a copy, so the slicing loop works on this method's own
        // list.
        symbolIDList = new ArrayList<Long>(symbolIDList);
        List<Long> subset;
        while((subset = removeFirstNElements(symbolIDList , 500)).size() > 0) {
            JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("DescriptionService.descriptionIdsForSymbols").setParameter("idList", subset).getResultList());
            while(rs.nextRow()) {
                // Each row gives the symbol ID first, then the description ID; this order is what
                // the reads rely on.
                long symbolID = rs.nextLong();
                long descID = rs.nextLong();
                List<Long> list = result.get(symbolID);
                if(list == null) {
                    list = new ArrayList<Long>();
                    result.put(symbolID, list);
                }
                list.add(descID);
            }
        }
        return result;
    }
    
    /**
     * Same grouping as getDescriptionIDsForSymbols, but limited to the description types in
     * typeIdList. Only the symbol list is sliced; the whole type list goes with every slice.
     */
    public Map<Long, List<Long>> getDescriptionIDsForSymbolsByType(List<Long> symbolIDList, List<Long> typeIdList) {
        if(symbolIDList.isEmpty()) {
            return new HashMap<Long, List<Long>>();
        }
        Map<Long, List<Long>> result = new HashMap<Long, List<Long>>();
        symbolIDList = new ArrayList<Long>(symbolIDList);
        List<Long> subset;
        while((subset = removeFirstNElements(symbolIDList, 500)).size() > 0) {
            JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("DescriptionService.descriptionIdsForSymbolsByType").setParameter("idList", subset).setParameter("typeList", typeIdList).getResultList());
            while(rs.nextRow()) {
                long symbolID = rs.nextLong();
                long descID = rs.nextLong();
                List<Long> list = result.get(symbolID);
                if(list == null) {
                    list = new ArrayList<Long>();
                    result.put(symbolID, list);
                }
                list.add(descID);
            }
        }
        return result;
    }
    
    @Override
    public Map<Long, List<Long>> getDescriptionIDsForModels(List<Long> modelIdList) {
        if(modelIdList.isEmpty()) {
            return new HashMap<Long, List<Long>>();
        }
        Map<Long, List<Long>> result = new HashMap<Long, List<Long>>();
        modelIdList = new ArrayList<Long>(modelIdList);
        List<Long> subset;
        while((subset = removeFirstNElements(modelIdList, 500)).size() > 0) {
            JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("DescriptionService.descriptionIdsForModels").setParameter("idList", subset).getResultList());
            while(rs.nextRow()) {
                long modelID = rs.nextLong();
                long descID = rs.nextLong();
                List<Long> list = result.get(modelID);
                if(list == null) {
                    list = new ArrayList<Long>();
                    result.put(modelID, list);
                }
                list.add(descID);
            }
        }
        return result;
    }
    
    /**
     * Only the model list is sliced; typeIdList is passed whole to each query.
     */
    public Map<Long, List<Long>> getDescriptionIDsForModelsByType(List<Long> modelIdList, List<Long> typeIdList) {
        if(modelIdList.isEmpty()) {
            return new HashMap<Long, List<Long>>();
        }
        Map<Long, List<Long>> result = new HashMap<Long, List<Long>>();
        modelIdList = new ArrayList<Long>(modelIdList);
        List<Long> subset;
        while((subset = removeFirstNElements(modelIdList, 500)).size() > 0) {
            JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("DescriptionService.descriptionIdsForModelsByType").setParameter("idList", subset).setParameter("typeList", typeIdList).getResultList());
            while(rs.nextRow()) {
                long modelID = rs.nextLong();
                long descID = rs.nextLong();
                List<Long> list = result.get(modelID);
                if(list == null) {
                    list = new ArrayList<Long>();
                    result.put(modelID, list);
                }
                list.add(descID);
            }
        }
        return result;
    }
    
    /**
     * Returns FULL maps for the description types whose entries include the given object type in
     * the repository.
     */
    public List<ValueMap> getDescriptionTypesForSymbolType(long repositoryID, String typeId) {
        return getDescriptionTypes(em.createNamedQuery("DescriptionService.descriptionTypeIdBySymbolType").setParameter("repo", repositoryID).setParameter("type", typeId).getResultList());
    }
    
    /**
     * Only models and symbols have descriptions here. Any other class throws before a query is
     * made.
     */
    List<ValueMap> getConnectedDescriptionHeaders(Class entityClass, long entityID) {
        if(entityClass == ChartModelEntity.class) {
            return getDescriptionHeaders(em.createNamedQuery("DescriptionService.modelDescriptions").setParameter("modelID", entityID).getResultList());
        }
        else if(entityClass == SymbolEntity.class) {
            return getDescriptionHeaders(em.createNamedQuery("DescriptionService.symbolDescriptions").setParameter("symbolID", entityID).getResultList());
        }
        else {
            throw new RuntimeException("Invalid entity class.");
        }
    }
    
    List<ValueMap> getConnectedDescriptions(Class entityClass, long entityID) {
        String fieldName = "";
        if(entityClass == ChartModelEntity.class) {
            return getDescriptions(em.createNamedQuery("DescriptionService.modelDescriptions").setParameter("modelID", entityID).getResultList());
        }
        else if(entityClass == SymbolEntity.class) {
            return getDescriptions(em.createNamedQuery("DescriptionService.symbolDescriptions").setParameter("symbolID", entityID).getResultList());
        }
        else {
            throw new RuntimeException("Invalid entity class.");
        }
    }
    
    /**
     * Reads seven columns in a fixed order. The named query must select them in exactly this
     * order, because each next call takes the following column.
     */
    private ValueMap createDescriptionHeader(JPQLResultSet rs) {
        ValueMap map = new ValueMap(ValueMap.Type.HEADER, "DescriptionEntity");
        long typeID = rs.nextLong();
        // The first column is the description's own ID, stored as "id".
        map.putLong("id", typeID);
        map.putString("uuid", rs.nextString());
        map.putLong("descriptionType", rs.nextLong());
        map.putString("descriptionTypeUUID", rs.nextString());
        map.putLong("repositoryID", rs.nextLong());
        map.putLong("modelId", rs.nextLong());
        map.putLong("symbolId", rs.nextLong());
        return map;
    }
    
    /**
     * Reads nine columns in a fixed order that must match the select list of the listTypeHeaders
     * query.
     */
    private ValueMap createTypeHeader(JPQLResultSet rs) {
        ValueMap map = new ValueMap(ValueMap.Type.HEADER, "DescriptionTypeEntity");
        long typeID = rs.nextLong();
        map.putLong("id", typeID);
        map.putString("uuid", rs.nextString());
        map.putDate("lastModified", rs.nextDate());
        map.putLong("repositoryID", rs.nextLong());
        map.putString("path", rs.nextString());
        map.putBoolean("edited", rs.nextBoolean());
        map.putString("inputType", rs.nextString());
        map.putString("dataType", rs.nextString());
        map.putString("iconURL", rs.nextString());
        return map;
    }
    
    /**
     * Adds two maps keyed by language ID: languageMap holding text and translatedMap holding the
     * translated flag. They are created on the first row, so a description with no text rows gets
     * neither map.
     */
    private void collectDescriptionTexts(Map<Long, ValueMap> vmMap) {
        List<Long> idList = new ArrayList<Long>();
        for(ValueMap vm : vmMap.values()) {
            idList.add(vm.getLong("id"));    
        }
        if(!idList.isEmpty()) {
            JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("DescriptionService.listDescriptionTexts").setParameter("idList", idList).getResultList());
            while(rs.nextRow()) {
                Long descID = rs.nextLong();
                // Texts are read with nextStringNotNull, while the translated flag is kept as a
                // Boolean.
                String text = rs.nextStringNotNull();
                Long langID = rs.nextLong();
                Boolean translated = rs.nextBoolean();
                // The query is limited to IDs taken from vmMap, so each returned row finds its
                // map.
                ValueMap vm = vmMap.get(descID);
                Map langMap = vm.getMap("languageMap");
                if(langMap == null) {
                    langMap = new HashMap<Long, String>();
                    vm.putMap("languageMap", langMap);
                }
                langMap.put(langID, text);
                Map translatedMap = vm.getMap("translatedMap");
                if(translatedMap == null) {
                    translatedMap = new HashMap<Long, String>();
                    vm.putMap("translatedMap", translatedMap);
                }
                translatedMap.put(langID, translated);
            }
        }
    }
    
    /**
     * Stores, per language ID, a small map of title, summary and refinement. saveDescriptionType
     * reads the same three keys back from languageMap.
     */
    private void collectTypeTitles(Map<Long, ValueMap> vmMap) {
        List<Long> idList = new ArrayList<Long>();
        for(ValueMap vm : vmMap.values()) {
            idList.add(vm.getLong("id"));    
        }
        if(!idList.isEmpty()) {
            JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("DescriptionService.listTypeTitles").setParameter("idList", idList).getResultList());
            while(rs.nextRow()) {
                Long typeID = rs.nextLong();
                String title = rs.nextStringNotNull();
                // Summary is read with nextString, unlike title and refinement, which use
                // nextStringNotNull.
                String summary = rs.nextString();
                Long langID = rs.nextLong();
                String refinement = rs.nextStringNotNull();
                ValueMap vm = vmMap.get(typeID);
                Map langMap = vm.getMap("languageMap");
                if(langMap == null) {
                    langMap = new HashMap<Long, String>();
                    vm.putMap("languageMap", langMap);
                }
                Map<String, String> languageInfo = new HashMap<String, String>();
                languageInfo.put("languageMapTitle", title);
                languageInfo.put("languageMapSummary", summary);
                languageInfo.put("languageMapRefinement", refinement);
                langMap.put(langID, languageInfo);
            }
        }
    }
    
    /**
     * Gives every type an empty connectedTo and hiddenMap first, so both keys exist even for types
     * with no entries.
     */
    private void collectEntries(Map<Long, ValueMap> vmMap) {
        List<Long> idList = new ArrayList<Long>();
        for(ValueMap vm : vmMap.values()) {
            vm.putMap("connectedTo", new HashMap<String, Integer>());
            vm.putMap("hiddenMap", new HashMap<String, Set<String>>());
            idList.add(vm.getLong("id"));    
        }
        if(!idList.isEmpty()) {
            JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("DescriptionService.existingEntries").setParameter("idList", idList).getResultList());
            while(rs.nextRow()) {
                Long typeID = rs.nextLong();
                String objectType = rs.nextString();
                Integer pos = rs.nextInteger();
                String hidden = rs.nextStringNotNull();
                ValueMap vm = vmMap.get(typeID);
                vm.getMap("connectedTo").put(objectType, pos);
                if(!hidden.isEmpty()) {
                    // Inverts each entry's ';'-joined hidden list into hiddenMap. For example,
                    // entry A with hidden "X;Y" adds A to the sets under X and under Y, undoing
                    // what saveDescriptionType builds.
                    for(String modelTypeID : hidden.split(";")) {
                        Set<String> hiddens = (Set)vm.getMap("hiddenMap").get(modelTypeID);
                        if(hiddens == null) {
                            hiddens = new HashSet<String>();
                            vm.getMap("hiddenMap").put(modelTypeID, hiddens);
                        }
                        hiddens.add(objectType);
                    }
                }
            }
        }
    }

    /**
     * Loads each distinct description type once, whatever the number of descriptions sharing it.
     * It then replaces every description's type ID with that type's header map, or null when no
     * header came back.
     */
    private void collectDescriptionTypes(Map<Long, ValueMap> vmMap) {
        Set<Long> types = new HashSet<Long>();
        for(ValueMap vm : vmMap.values()) {
            types.add(vm.getLong("descriptionType"));
        }
        if(!types.isEmpty()) {
            Map<Long, ValueMap> typeMaps = new HashMap<Long, ValueMap>();
            for(ValueMap vm : getDescriptionTypeHeaders(new ArrayList<Long>(types))) {
                typeMaps.put(vm.getLong("id"), vm);
            }
            for(ValueMap vm : vmMap.values()) {
                vm.putValueMap("descriptionType", typeMaps.get(vm.getLong("descriptionType")));
            }
        }
    }
    /**
     * Native SQL with positional parameters: 1 is the type ID and 2 is the list of object types,
     * bound with setListParam.
     */
    private static final String SQL_REMOVE_FROM_SYMBOL_TYPES
            = "DELETE FROM "
            + "   description_type_entry "
            + "WHERE "
            + "   fk_type = ? "
            + "AND "
            + "   object_type IN ?";
    
    /**
     * Returns object type and list position, in that column order, for the type's existing entries
     * among the given object types. saveDescriptionType reads them as a string then an integer.
     */
    private static final String SQL_EXISTING_ENTRIES_BY_OBJECT_TYPES
            = "SELECT "
            + "   object_type, list_pos "
            + "FROM "
            + "   description_type_entry "
            + "WHERE "
            + "   fk_type = ? "
            + "AND "
            + "   object_type IN ?";
}
