package se.pelrabex.mt.web.beans.store;

import jakarta.ejb.SessionContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import se.pelrabex.mt.server.LockException;
import se.pelrabex.mt.server.OutOfDateException;
import se.pelrabex.mt.server.PluginDataService;
import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.mt.web.beans.entities.ChartModelEntity;
import se.pelrabex.mt.web.beans.entities.ExternalDocEntity;
import se.pelrabex.mt.web.beans.entities.PluginDataEntity;
import se.pelrabex.mt.web.beans.entities.PluginRelationEntity;
import se.pelrabex.mt.web.beans.entities.RepositoryEntity;
import se.pelrabex.mt.web.beans.entities.SnapshotEntity;
import se.pelrabex.mt.web.beans.entities.SymbolEntity;

/**
 * Database implementation of the {@link PluginDataService} interface.
 */
public class DBPluginDataService extends AbstractDBService
       implements PluginDataService
{
   /*===========================================================================
   Construction
   ===========================================================================*/

   /**
    * Constructor.
    *
    * @param ctx the session context
    */
   public DBPluginDataService(SessionContext ctx)
   {
      super(ctx);
   }

   /*===========================================================================
   Public methods
   ===========================================================================*/

   /**
    * Return plug-in data by id
    *
    * @param id the ID of the data
    * @return the data or null if not found
    */
   public ValueMap getPluginData(long id)
   {
      List<ValueMap> vmList = 
         getPluginDataByIDs(Arrays.asList(new Long[] { id }));

      // Returns null, not an empty map, when the ID has no row.
      return vmList.isEmpty() ? null : vmList.get(0);
   }
   
   /**
    * Load plugin data for a specific document.
    *
    * @param pluginUUID the plugin UUID
    * @param key optional key
    * @param documentID the document that the data is associated with
    * @return a list of all plug-in data for the document. Can be empty.
    */
   @SuppressWarnings("unchecked")
   public List<ValueMap> getPluginDataForDocument(String pluginUUID, String key, 
                                                  long documentID)
   {
      // A null key lists every entry of the plugin for the document; otherwise only entries with
      // that key are listed.
      if (key == null)
      {
         List<Long> idList = 
            em.createNamedQuery("PluginDataService.listByDocument")
            .setParameter("pluginUUID", pluginUUID)
            .setParameter("documentID", documentID)
            .getResultList();

         return getPluginDataByIDs(idList);
      }
      else
      {
         List<Long> idList = 
            em.createNamedQuery("PluginDataService.listByDocumentAndKey")
            .setParameter("pluginUUID", pluginUUID)
            .setParameter("key", key)
            .setParameter("documentID", documentID)
            .getResultList();

         return getPluginDataByIDs(idList);
      }
   }

   /**
    * Load plugin data for a specific repository. 
    *
    * @param pluginUUID the plugin UUID
    * @param key optional key
    * @param repositoryID the repository that the data is associated with
    * @return a list of all plug-in data for the repository. Can be empty.
    */
   @SuppressWarnings("unchecked")
   public List<ValueMap> getPluginDataForRepository(String pluginUUID, 
                                                    String key,
                                                    long repositoryID)
   {
      if (key == null)
      {
         List<Long> idList = 
            em.createNamedQuery("PluginDataService.listByRepository")
            .setParameter("pluginUUID", pluginUUID)
            .setParameter("repositoryID", repositoryID)
            .getResultList();

         return getPluginDataByIDs(idList);
      }
      else
      {
         List<Long> idList = 
            em.createNamedQuery("PluginDataService.listByRepositoryAndKey")
            .setParameter("pluginUUID", pluginUUID)
            .setParameter("key", key)
            .setParameter("repositoryID", repositoryID)
            .getResultList();

         return getPluginDataByIDs(idList);
      }
   }
   
   /**
    * Load plugin data for a specific snapshot.
    *
    * @param pluginUUID the plugin UUID
    * @param key optional key
    * @param snapshotID the snapshot that the data is associated with
    * @return a list of all plug-in data for the snapshot. Can be empty.
    */
   @SuppressWarnings("unchecked")
   public List<ValueMap> getPluginDataForSnapshot(String pluginUUID, String key,
                                                  long snapshotID)
   {
      if (key == null)
      {
         List<Long> idList = 
            em.createNamedQuery("PluginDataService.listBySnapshot")
            .setParameter("pluginUUID", pluginUUID)
            .setParameter("snapshotID", snapshotID)
            .getResultList();

         return getPluginDataByIDs(idList);
      }
      else
      {
         List<Long> idList = 
            em.createNamedQuery("PluginDataService.listBySnapshotAndKey")
            .setParameter("pluginUUID", pluginUUID)
            .setParameter("key", key)
            .setParameter("snapshotID", snapshotID)
            .getResultList();

         return getPluginDataByIDs(idList);
      }
   }

   /**
    * Load plugin data for a specific model.
    *
    * @param pluginUUID the plugin UUID
    * @param key optional key
    * @param modelID the model that the data is associated with
    * @return a list of all plug-in data for the model. Can be empty.
    */
   @SuppressWarnings("unchecked")
   public List<ValueMap> getPluginDataForModel(String pluginUUID, String key,
                                               long modelID)
   {
      if (key == null)
      {
         List<Long> idList = 
            em.createNamedQuery("PluginDataService.listByModel")
            .setParameter("pluginUUID", pluginUUID)
            .setParameter("modelID", modelID)
            .getResultList();

         return getPluginDataByIDs(idList);
      }
      else
      {
         List<Long> idList = 
            em.createNamedQuery("PluginDataService.listByModelAndKey")
            .setParameter("pluginUUID", pluginUUID)
            .setParameter("key", key)
            .setParameter("modelID", modelID)
            .getResultList();

         return getPluginDataByIDs(idList);
      }
   }

   /**
    * Load plugin data for a specific symbol.
    *
    * @param pluginUUID the plugin UUID
    * @param key optional key
    * @param symbolID the symbol that the data is associated with
    * @return a list of all plug-in data for the symbol. Can be empty.
    */
   @SuppressWarnings("unchecked")
   public List<ValueMap> getPluginDataForSymbol(String pluginUUID, String key,
                                                long symbolID)
   {
      if (key == null)
      {
         List<Long> idList = 
            em.createNamedQuery("PluginDataService.listBySymbol")
            .setParameter("pluginUUID", pluginUUID)
            .setParameter("symbolID", symbolID)
            .getResultList();

         return getPluginDataByIDs(idList);
      }
      else
      {
         List<Long> idList = 
            em.createNamedQuery("PluginDataService.listBySymbolAndKey")
            .setParameter("pluginUUID", pluginUUID)
            .setParameter("key", key)
            .setParameter("symbolID", symbolID)
            .getResultList();

         return getPluginDataByIDs(idList);
      }
   }

   /**
    * Return all plug-in data that have a specific parent.
    *
    * @param relationType the type of relation
    * @param parentID the parent ID
    * @return all children of a specific parent for the given relation type
    */
   public List<ValueMap> getRelations(String relationType, long parentID)
   {
      return getPluginDataByIDs(getRelationIDs(relationType, parentID));
   }
   
   /**
    * Return all IDs of plug-in data that have a specific parent.
    *
    * @param relationType the type of relation
    * @param parentID the parent ID
    * @return all children of a specific parent for the given relation type
    */
   @SuppressWarnings("unchecked")
   public List<Long> getRelationIDs(String relationType, long parentID)
   {
      return em.createNamedQuery("PluginDataService.listRelations")
         .setParameter("relationType", relationType)
         .setParameter("parentID", parentID)
         .getResultList();
   }
   
   /**
    * Save plug-in data. This method will provide both insert and update
    * functionality. 
    * <p>
    * When inserting a new entity, the following must be set:
    * <ul>
    * <li>pluginUUID
    * <li>documentID OR repositoryID OR modelID OR symbolID OR snapshotID
    * </ul>
    *
    * The collections <code>addedStrongRelations</code>,
    * <code>addedWeakRelations</code> and <code>removedRelations</code> 
    * must be retrieved using
    * {@link ValueMap#getMap(java.lang.String) }
    * The map keys must be Strings (the relation types) and the values 
    * must be Lists with the child IDs. The List must be a List of Longs. 
    * Do not use ValueMap:s in the lists.
    *
    * @param vm the value map containing the data to save
    * @return the ID of the inserted or updated data
    * @throws LockException if the data being modified is locked
    * @throws OutOfDateException if the data is out of date
    * @throws IllegalArgumentException if the value map is a header value map
    *                                  or is of the wrong entity type
    */
   public long savePluginData(ValueMap vm) 
      throws LockException, OutOfDateException
   {
      // Header maps are rejected before any entity is read or written.
      if (vm.getType() == ValueMap.Type.HEADER)
      {
         throw new IllegalArgumentException("Cannot save a header value map");
      }

      if (!"PluginDataEntity".equals(vm.getEntityTypeName()))
      {
         throw new IllegalArgumentException("Not a plug-in data value map, " +
            "type is: \"" + vm.getEntityTypeName() + "\"");
      }

      long id = vm.getLong("id");
      PluginDataEntity data = null;

      // An id of 0 means insert. pluginUUID is only written for a new entity, so a later save
      // cannot change it.
      if (id == 0)
      {
         data = new PluginDataEntity();
         data.setPluginUUID(vm.getString("pluginUUID"));
      }
      else
      {
         data = em.find(PluginDataEntity.class, id);

         if (data == null)
         {
            data = new PluginDataEntity();
            data.setPluginUUID(vm.getString("pluginUUID"));
         }
      }

      // Only keys present in the map are written; a missing key keeps the stored value.
      if (vm.containsKey("uuid"))
      {
         data.setUuid(vm.getString("uuid"));
      }

      if (vm.containsKey("key"))
      {
         data.setKey(vm.getString("key"));
      }

      if (vm.containsKey("binaryContent"))
      {
         data.setContent(vm.getByteArray("binaryContent"));
      }

      if (vm.containsKey("textContent"))
      {
         data.setTextContent(vm.getString("textContent"));
      }

      if (vm.containsKey("modelID"))
      {
         data.setModelID(vm.getLong("modelID"));
      }

      if (vm.containsKey("symbolID"))
      {
         data.setSymbolID(vm.getLong("symbolID"));
      }

      if (vm.containsKey("documentID"))
      {
         data.setDocumentID(vm.getLong("documentID"));
      }

      if (vm.containsKey("repositoryID"))
      {
         data.setRepositoryID(vm.getLong("repositoryID"));
      }

      if (vm.containsKey("snapshotID"))
      {
         data.setSnapshotID(vm.getLong("snapshotID"));
      }

      if (vm.containsKey("root"))
      {
         data.setRoot(vm.getBoolean("root"));
      }

      // Must run after every root ID has been copied onto the entity. It checks that exactly one
      // root is set and locks that root against the caller's last seen date. It also runs before
      // persist, so a rejected insert adds no row.
      updateRootEntity(data, vm.getLastSeenDate());

      if (id == 0 || !em.contains(data))
      {
         em.persist(data);
      }

      // Relations below are keyed on this id, so it is read only after a new entity has been
      // persisted.
      id = data.getId();

      Map<String, List<Long>> addedRelations = 
         vm.getMap("addedStrongRelations");

      if (addedRelations != null)
      {
         for (Map.Entry<String, List<Long>> entry : addedRelations.entrySet())
         {
            String relationType = entry.getKey();

            for (long related : entry.getValue())
            {
               PluginDataEntity child = 
                  em.find(PluginDataEntity.class, related);

               // Children that no longer exist are skipped without error, so a stale ID in the map
               // does not fail the save.
               if (child != null) // may be deleted
               {
                  // Throws IllegalStateException when the child belongs to a different root entity
                  // than the parent.
                  checkRelation(data, child);
                  PluginRelationEntity relation = 
                     new PluginRelationEntity(id, related, relationType, true);
                  em.persist(relation);
               }
            }
         }
      }

      addedRelations = 
         vm.getMap("addedWeakRelations");

      if (addedRelations != null)
      {
         for (Map.Entry<String, List<Long>> entry : addedRelations.entrySet())
         {
            String relationType = entry.getKey();

            for (long related : entry.getValue())
            {
               PluginDataEntity child = 
                  em.find(PluginDataEntity.class, related);

               if (child != null) // may be deleted
               {
                  checkRelation(data, child);
                  PluginRelationEntity relation = 
                     new PluginRelationEntity(id, related, relationType, false);
                  em.persist(relation);
               }
            }
         }
      }

      Map<String, List<Long>> removedRelations = 
         vm.getMap("removedRelations");
      
      if (removedRelations != null)
      {
         for (Map.Entry<String, List<Long>> entry : removedRelations.entrySet())
         {
            if (!entry.getValue().isEmpty())
            {
               String relationType = entry.getKey();
               List<Long> children = entry.getValue();
               // remove all strongly linked children
               List<Long> stronglyRelatedChildren = 
                  findStronglyRelatedChildren(relationType, id, children);

               if (!stronglyRelatedChildren.isEmpty())
               {
                  removePluginData(stronglyRelatedChildren);
                  // This modifies the list held in the caller's value map. Only the weakly related
                  // children are left for the relation delete.
                  children.removeAll(stronglyRelatedChildren);
               }

               if (!children.isEmpty())
               {
                  em.createNamedQuery("PluginDataService.removeRelations")
                     .setParameter("relationType", relationType)
                     .setParameter("parent", id)
                     .setParameter("children", children)
                     .executeUpdate();
               }
            }
         }
      }

      updateRepositoryLastModified(data);

      return id;
   }

   /**
    * Remove plug-in data with a single entity. This method only exists as a
    * convenience method for client code: it will not lock the associated
    * parent. Clients should use 
    * {@link #removePluginData(java.util.Collection) } instead, as
    * if there are two items to remove, the first will set the last modified
    * date the parent to the callers knowledge, and the second will fail
    * with a lock exception as it gets the parent's new last modified date.
    *
    * @param toRemove  the item to remove
    */
   public void removePluginDataAsync(long toRemove)
   {
      // Removes only this one entity. Its strong descendants are not followed and its root is not
      // locked.
      PluginDataEntity data = em.find(PluginDataEntity.class, toRemove);
      
      if (data != null)
      {
         // Note: Remove relations?
         em.remove(data);
         updateRepositoryLastModified(data);
      }
   }
   
   /**
    * Remove plug-in data.
    *
    * @param toRemove the list of plug-in data to remove. Will also remove
    *                 related data.
    * @throws LockException if the data to remove is not locked by the caller
    * @throws OutOfDateException if the data to remove is out of date
    */
   public void removePluginData(Collection<Long> toRemove)
      throws LockException, OutOfDateException
   {
      // The set holds the given IDs plus every strong descendant, so the whole subtree is removed.
      Set<Long> idSet = retrieveGraph(toRemove);

      // Each model or symbol is locked at most once, even when several removed items share it.
      Set<Long> lockedModels = new HashSet<Long>();
      Set<Long> lockedSymbols = new HashSet<Long>();
      
      // Note: Remove relations?

      for (long id : idSet)
      {
         PluginDataEntity data = em.find(PluginDataEntity.class, id);

         if (data != null)
         {
            // lock entities
            if (data.getModelID() != null && !lockedModels.contains(
                  data.getModelID()))
            {
               ChartModelEntity model =
                  em.find(ChartModelEntity.class, data.getModelID());
               
               if (model != null) // could have been deleted
               {
                  // The lock uses the root's stored date, not a date from the caller.
                  lockModel(model, model.getLastModified());
                  lockedModels.add(data.getModelID());
               }
            }

            if (data.getSymbolID() != null && !lockedSymbols.contains(
                  data.getSymbolID()))
            {
               SymbolEntity symbol =
                  em.find(SymbolEntity.class, data.getSymbolID());
               
               if (symbol != null) // could have been deleted
               {
                  lockSymbol(symbol, symbol.getLastModified());
                  lockedSymbols.add(data.getSymbolID());
               }
            }
            
            em.remove(data);
            // Reads the root IDs from the entity that was just removed to find its repository.
            updateRepositoryLastModified(data);
         }
      }
   }

   /**
    * Set the order of the children by passing an ordered list of child IDs 
    * beloning to the given parent and relation type. Children missing from
    * the given list are placed first, in the same order as before.
    *
    * @param parentID the parent ID
    * @param relationType the relation type
    * @param newOrder the new order of the children
    */
   @SuppressWarnings("unchecked")
   public void setRelationOrder(long parentID, String relationType, 
                                final List<Long> newOrder)
   {
      List<PluginRelationEntity> relations =
         em.createNamedQuery("PluginDataService.listRelationsAsEntities")
         .setParameter("relationType", relationType)
         .setParameter("parentID", parentID)
         .getResultList();
         
      // The sort works on a copy so the list returned by the query is never modified in place.
      relations = new ArrayList<PluginRelationEntity>(relations);
      
      // relations is sorted by position
      Collections.sort(relations, new Comparator<PluginRelationEntity>() {
            @Override
            public int compare(PluginRelationEntity o1, PluginRelationEntity o2)
            {
               int pos1 = newOrder.indexOf(o1.getChild());
               int pos2 = newOrder.indexOf(o2.getChild());

               return pos1 == pos2 ? 0 : pos1 < pos2 ? -1 : 1; 
            }                  
         });

      // Positions are rewritten densely from 0 on the managed relation entities. No explicit save
      // call follows; the new values travel with the persistence context.
      int pos = 0;
      
      for (PluginRelationEntity relation : relations)
      {
         relation.setPosition(pos++);
      }
   }

   /**
    * Return a list of all plug-in data for a model, symbol, document,
    * repository or snapshot.
    *
    * @param entityType the entity type to get plug-in data from
    * @param id the ID of the entity
    * @return the list of all plug-in data attached to the entity
    * @throws IllegalArgumentException if the entity type is unrecognized
    */
   @SuppressWarnings("unchecked")
   public List<Long> getAllPluginData(String entityType, long id)
   {
      // The match is on simple entity class names; any other value throws.
      if ("ChartModelEntity".equals(entityType))
      {
         return em.createNamedQuery("PluginDataService.allModelPluginData")
            .setParameter("modelID", id)
            .getResultList();
      }
      if ("SymbolEntity".equals(entityType))
      {
         return em.createNamedQuery("PluginDataService.allSymbolPluginData")
            .setParameter("symbolID", id)
            .getResultList();
      }
      if ("ExternalDocEntity".equals(entityType))
      {
         return em.createNamedQuery("PluginDataService.allDocumentPluginData")
            .setParameter("documentID", id)
            .getResultList();
      }
      if ("RepositoryEntity".equals(entityType))
      {
         return em.createNamedQuery("PluginDataService.allRepositoryPluginData")
            .setParameter("repositoryID", id)
            .getResultList();
      }
      if ("SnapshotEntity".equals(entityType))
      {
         return em.createNamedQuery("PluginDataService.allSnapshotPluginData")
            .setParameter("snapshotID", id)
            .getResultList();
      }

      throw new IllegalArgumentException("Unrecognized entity type: " + 
                                         entityType);
   }

   /**
    * Remove all plug-in data associated with a model, symbol, document,
    * repository or snapshot.
    *
    * @param entityType the entity type attached to the plug-in data
    * @param id the ID of the entity
    * @throws IllegalArgumentException if the entity type is unrecognized
    */
   public void removeAllPluginData(String entityType, long id)
   {
      if ("ChartModelEntity".equals(entityType))
      {
         em.createNamedQuery("PluginDataService.removeModelData")
            .setParameter("modelID", id)
            .executeUpdate();
         // Bulk delete. The repository date is touched only when the owning entity still exists.
         Optional.ofNullable(em.find(ChartModelEntity.class, id))
             .map(ChartModelEntity::getRepositoryEntity)
             .ifPresent(this::updateRepositoryLastModified);
      }
      else if ("SymbolEntity".equals(entityType))
      {
         em.createNamedQuery("PluginDataService.removeSymbolData")
            .setParameter("symbolID", id)
            .executeUpdate();
         Optional.ofNullable(em.find(SymbolEntity.class, id))
             .map(SymbolEntity::getRepositoryEntity)
             .ifPresent(this::updateRepositoryLastModified);
      }
      else if ("ExternalDocEntity".equals(entityType))
      {
         em.createNamedQuery("PluginDataService.removeDocumentData")
            .setParameter("documentID", id)
            .executeUpdate();
         Optional.ofNullable(em.find(ExternalDocEntity.class, id))
             .map(ExternalDocEntity::getRepositoryEntity)
             .ifPresent(this::updateRepositoryLastModified);
      }
      else if ("RepositoryEntity".equals(entityType))
      {
         em.createNamedQuery("PluginDataService.removeRepositoryData")
            .setParameter("repositoryID", id)
            .executeUpdate();
         Optional.ofNullable(em.find(RepositoryEntity.class, id))
             .ifPresent(this::updateRepositoryLastModified);
      }
      else if ("SnapshotEntity".equals(entityType))
      {
         em.createNamedQuery("PluginDataService.removeSnapshotData")
            .setParameter("snapshotID", id)
            .executeUpdate();
         Optional.ofNullable(em.find(SnapshotEntity.class, id))
                 .map(SnapshotEntity::getRepository)
                 .ifPresent(this::updateRepositoryLastModified);
      }
      else
      {
         throw new IllegalArgumentException("Unrecognized entity type: " + 
                                            entityType);
      }
      // Note: Don't test for success since it is possible that the entity
      //       had no plug-in data to begin with.
   }
   
   /*===========================================================================
   Service extension methods
   ===========================================================================*/
   
   /**
    * Return a list of plugin data for a list of IDs.
    * 
    * @param sortedIdList list of plugin data IDs sorted by id
    * @return List of plugin data as value map sorted as the id list
    * 
    */
   public List<ValueMap> getPluginDataByIDs(List<Long> sortedIdList)
   {
      List<ValueMap> valueMaps = new ArrayList<ValueMap>();

      if (!sortedIdList.isEmpty())
      {
         // Keyed by id, so an ID that appears twice yields only one value map.
         Map<Long, ValueMap> vmMap = new HashMap<Long, ValueMap>();         
         
         List<Long> idList = new ArrayList<Long>(sortedIdList);
         List<Long> idSubset;
         
         // IDs are queried in chunks of at most 500. The loop relies on each call taking its chunk
         // out of idList, which is why a copy of the caller's list is drained. Example: 1200 IDs
         // run as 500, 500 and 200, then stop on the empty chunk.
         while ((idSubset = removeFirstNElements(idList, 500)).size() > 0)
         {
            JPQLResultSet rs = new JPQLResultSet(em
               .createNamedQuery("PluginDataService.listPluginData")
               .setParameter("idList", idSubset)
               .getResultList());

            while (rs.nextRow())
            {
               ValueMap vm = createPluginDataValueMap(rs);
               vmMap.put(vm.getLong("id"), vm);
            }
         }
            
         // HashMap values come back in no particular order, so the order of sortedIdList is
         // restored afterwards. IDs with no row are simply absent from the result.
         valueMaps.addAll(vmMap.values());
         sortValueMaps(valueMaps, "id", sortedIdList);
         
         // Attaches each root's current last modified date. A client that saves the map later
         // passes this date back to updateRootEntity for the out-of-date check.
         findLastModifiedDates(valueMaps);
      }
      
      return valueMaps;
   }
   
   /**
    * Returns a list of EntityProperties for a list of plug-in data IDs
    *  
    * @param workspaceID ID of workspace to get symbols from
    * @param idList List of plug-in data IDs
    * @return List of EntityProperties for given IDs
    */
   public List<ValueMap> getEntityProperties(long workspaceID, List<Long> idList)
   { 
         
      // An empty input returns at once, before the workspace lookup.
      if (idList.isEmpty())
      {
         return new ArrayList<ValueMap>();
      } 
      
      List<ValueMap> properties = getPluginDataByIDs(idList);
     
      // Resources need a 'symbolData' attribute
   
      List<Long> symbolIds = properties.stream()
         .map(vm -> vm.getLong("symbolID"))
         .filter(id -> id != null)
         .distinct()
         .collect(Collectors.toList());
    
      // find readable symbols in the repository
      SnapshotEntity workspace = em.find(SnapshotEntity.class, workspaceID);
      // workspaceID must name an existing snapshot; otherwise the dereference throws
      // NullPointerException. The property filter below relies on symbolIds holding only readable
      // symbols after this call.
      filterReadable(SymbolEntity.class, workspace.getRepository().getId(), symbolIds);
      
      // removes properties where symbolID is not in symbolIds
      properties = properties.stream()
         .filter(p -> symbolIds.contains(p.getLong("symbolID")))
         .collect(Collectors.toList());

      if (properties.isEmpty())
      {
         return new ArrayList<ValueMap>();
      }
      
      // Add other plugin data attached to the symbol
 
      properties.forEach(property -> 
      {
         Long symbolId = property.getLong("symbolID"); // ID of the symbol
         // Runs one query per property, and only the first result is attached.
         List<ValueMap> informationEntity = this.getPluginDataForSymbol("039b8300-fcbc-11e1-a21f-0800200c9a66", "informationEntity", symbolId);
            
         if (!informationEntity.isEmpty())
         {
            property.putValueMap("entityData", informationEntity.get(0));
         }
      });
      
      // Add symbol data
      
      Map<Long, ValueMap> symbolData = createService(DBSymbolService.class)
         .getSymbols(symbolIds).stream()
         .collect(Collectors.toMap(vm -> vm.getLong("id"), Function.identity()));

      // A symbol that getSymbols did not return gets null symbolData.
      properties.forEach(vm -> 
         vm.putValueMap("symbolData", symbolData.get(vm.getLong("symbolID"))));
      
      // Add usage data
      
      Map<Long, Map<Long, Boolean>> usages = new HashMap<Long, Map<Long, Boolean>>();
      JPQLResultSet rs = new JPQLResultSet(em
         .createNamedQuery("PluginDataService.modelUsage")
         .setParameter("workspaceID", workspaceID)
         .setParameter("idList", symbolIds)
         .getResultList());
      // Each row is read as symbol ID, model ID, flag, in that order.
      while (rs.nextRow())
      {
         long symbolId = rs.nextLong();
         usages.computeIfAbsent(symbolId, id -> new HashMap<Long, Boolean>())
           .put(rs.nextLong(), rs.nextBoolean());
      }
      
      // A symbol not used in any model gets null usages and null modelData.
      properties.forEach(vm -> 
         vm.putMap("usages", usages.get(vm.getLong("symbolID"))));
      
      // Add model data
      
      List<Long> modelIds = usages.values().stream()
         .flatMap(map -> map.keySet().stream())
         .distinct()
         .collect(Collectors.toList());
      
      Map<Long, ValueMap> modelMap = createService(DBModelService.class)
         .getModels(modelIds).stream()
         .collect(Collectors.toMap(vm -> vm.getLong("id"), Function.identity()));
      
      Map<Long, Map<Long, ValueMap>> usageData = new HashMap<Long, Map<Long,ValueMap>>();
      // Models that getModels did not return are left out of each symbol's map.
      usages.entrySet().forEach(entry -> 
         usageData.put(entry.getKey(), entry.getValue().keySet().stream()
            .map(modelMap::get)
            .filter(vm -> vm != null)
            .collect(Collectors.toMap(vm -> vm.getLong("id"), Function.identity()))));
            
      properties.forEach(vm -> 
         vm.putMap("modelData", usageData.get(vm.getLong("symbolID"))));
      
      return properties;
   }

   /**
    * Returns one row per relation as {parent, child, type, position, strong}. This is the same
    * layout createPluginRelations reads.
    */
   public List<Object[]> getAllRelations(Collection<Long> dataIDs)
   {
      List<Object[]> result = new ArrayList<Object[]>();
      List<Long> idSubset;

      if (!dataIDs.isEmpty())
      {
         // Copied because the chunk loop drains the collection, and the caller's collection must
         // not shrink.
         dataIDs = new ArrayList<Long>(dataIDs);
      
         while ((idSubset = 
            removeFirstNElements(dataIDs, 500)).size() > 0)
         {
            JPQLResultSet rs = new JPQLResultSet(em
               .createNamedQuery("PluginDataService.allRelations")
               .setParameter("idList", idSubset)
               .getResultList());

            while (rs.nextRow())
            {
               result.add(new Object[] 
                  { 
                     rs.nextLong(), rs.nextLong(), rs.nextString(),
                     rs.nextInteger(), rs.nextBoolean()
                  });
            }
         }
      }
      
      return result;
   }
   
   /**
    * Inserts rows without root checks or locks. Each array holds, in order: pluginUUID, uuid, key,
    * binaryContent, textContent, modelID, symbolID, documentID, repositoryID, snapshotID, root.
    * root must not be null because it is unboxed. The result maps each uuid to its new id; if a
    * uuid repeats, the last entry wins.
    */
   public Map<String, Long> createPluginData(List<Object[]> dataList)
   {
      Map<String, Long> map = new HashMap<String, Long>();
      
      for (Object[] data : dataList)
      {
         int index = 0;
         String pluginUUID = (String)data[index++];
         String uuid = (String)data[index++];
         String key = (String)data[index++];
         byte[] binaryContent = (byte[])data[index++];
         String textContent = (String)data[index++];
         Long modelID = (Long)data[index++];
         Long symbolID = (Long)data[index++];
         Long documentID = (Long)data[index++];
         Long repositoryID = (Long)data[index++];
         Long snapshotID = (Long)data[index++];
         boolean root = (Boolean)data[index++];
         
         PluginDataEntity entity = new PluginDataEntity();
         entity.setPluginUUID(pluginUUID);
         entity.setUuid(uuid);
         entity.setKey(key);
         entity.setContent(binaryContent);
         entity.setTextContent(textContent);
         entity.setModelID(modelID);
         entity.setSymbolID(symbolID);
         entity.setDocumentID(documentID);
         entity.setRepositoryID(repositoryID);
         entity.setSnapshotID(snapshotID);
         entity.setRoot(root);
         em.persist(entity);
         map.put(entity.getUuid(), entity.getId());

         updateRepositoryLastModified(entity);
      }
      
      return map;
   }

   /**
    * Each array holds {parent, child, type, position, strong}. parent, child, position and strong
    * must not be null because they are unboxed. Neither end is checked for existence or for a
    * shared root.
    */
   public void createPluginRelations(List<Object[]> relationList)
   {
      for (Object[] data : relationList)
      {
         int index = 0;
         long parent = (Long)data[index++];
         long child = (Long)data[index++];
         String type = (String)data[index++];
         int pos = (Integer)data[index++];
         boolean strong = (Boolean)data[index++];
         
         PluginRelationEntity entity = 
            new PluginRelationEntity(parent, child, type);
         entity.setPosition(pos);
         entity.setStrong(strong);
         em.persist(entity);
      }
   }
   
   /*===========================================================================
   Private methods
   ===========================================================================*/

   /**
    * Update the root entities of the plug-in data.
    *
    * @param data the plug-in data entity to persist
    * @param lastSeenDate the last modified date of the root entity that the
    *                     caller (client) has seen.
    * @throws LockException if the root entity is locked by another user
    * @throws OutOfDateException if the given last seen date does not match the
    *         final last modified date of the root entity
    */
   private void updateRootEntity(PluginDataEntity data, Date lastSeenDate)
      throws LockException, OutOfDateException
   {
      // Exactly one root ID may be set. Roots are checked in order: model, symbol, document,
      // repository, snapshot. If none is set, ok stays false and the save fails with
      // IllegalStateException.
      Long modelID = data.getModelID();
      Long symbolID = data.getSymbolID();
      Long documentID = data.getDocumentID();
      Long repositoryID = data.getRepositoryID();
      Long snapshotID = data.getSnapshotID();

      boolean ok = false;

      if (modelID != null)
      {
         ok = symbolID == null && documentID == null && repositoryID == null && 
              snapshotID == null;
         // lock the model
         ChartModelEntity model = em.find(ChartModelEntity.class, modelID);
         // Throws LockException or OutOfDateException when the caller's date does not fit. The
         // root's date is then moved to now, so other clients holding the old date fail their next
         // save.
         lockModel(model, lastSeenDate);
         model.setLastModified(new Date());
         model.setLastModifiedBy(getUser());
         model.setHistoryEdited(true);
         model.getRepositoryEntity().setLastModifiedDate(new Date());
      }
      else if (symbolID != null)
      {
         ok = modelID == null && documentID == null && repositoryID == null && 
              snapshotID == null;
         // lock the symbol
         SymbolEntity symbol = em.find(SymbolEntity.class, symbolID);
         lockSymbol(symbol, lastSeenDate);
         symbol.setLastModified(new Date());
         symbol.setLastModifiedBy(getUser());
         symbol.setHistoryEdited(true);
         symbol.getRepositoryEntity().setLastModifiedDate(new Date());
      }
      else if (documentID != null)
      {
         ok = modelID == null && symbolID == null && repositoryID == null && 
              snapshotID == null;
         // A document, repository or snapshot root only has its dates updated; no lock is taken.
         ExternalDocEntity document =
            em.find(ExternalDocEntity.class, documentID);
         // Note: The document is not locked.
         document.setLastModified(new Date());
         document.setLastModifiedBy(getUser());
         document.setHistoryEdited(true);
         document.getRepositoryEntity().setLastModifiedDate(new Date());
      }
      else if (repositoryID != null)
      {
         ok = modelID == null && symbolID == null && documentID == null && 
              snapshotID == null;
         RepositoryEntity repository = 
            em.find(RepositoryEntity.class, repositoryID);
         // Note: The repository is not locked.
         repository.setLastModifiedDate(new Date());
      }
      else if (snapshotID != null)
      {
         ok = modelID == null && symbolID == null && documentID == null && 
              repositoryID == null;
         SnapshotEntity workspace = 
            em.find(SnapshotEntity.class, snapshotID);
         workspace.getRepository().setLastModifiedDate(new Date());
      }

      if (!ok)
      {
         throw new IllegalStateException("Plugin data is missing (or has " +
            "multiple) root entity.");
      }
   }

   /**
    * Check that the parent and child have the same root entity.
    *
    * @param parent the parent entity
    * @param child the child entity
    * @throws IllegalStateException if the parent and child has different roots
    */
   private void checkRelation(PluginDataEntity parent, PluginDataEntity child)
   {
      // The root kind is taken from the parent. The child must carry the same kind of root ID,
      // because a null ID there throws NullPointerException on unboxing. A parent with no root
      // leaves ok false and throws.
      boolean ok = false;

      if (parent.getModelID() != null)
      {
         ok = parent.getModelID().longValue() == child.getModelID().longValue();
      }
      else if (parent.getSymbolID() != null)
      {
         ok = parent.getSymbolID().longValue() == 
              child.getSymbolID().longValue();
      }
      else if (parent.getDocumentID() != null)
      {
         ok = parent.getDocumentID().longValue() == 
              child.getDocumentID().longValue();
      }
      else if (parent.getRepositoryID() != null)
      {
         ok = parent.getRepositoryID().longValue() == 
              child.getRepositoryID().longValue();
      }
      else if (parent.getSnapshotID() != null)
      {
         ok = parent.getSnapshotID().longValue() == 
              child.getSnapshotID().longValue();
      }

      if (!ok)
      {
         throw new IllegalStateException("The parent and child have differing " +
            "root entities");
      }
   }

   /**
    * Read a plug-in data value map from the given result set. The column order
    * must be exactly as in listPluginData:
    * <ul>
    * <li>id integer
    * <li>uuid string
    * <li>pluginUUID string
    * <li>key string
    * <li>binaryContent binary
    * <li>textContent string
    * <li>modelID integer
    * <li>symbolID integer
    * <li>documentID integer
    * <li>repositoryID integer
    * <li>snapshotID integer
    * <li>root boolean
    * </ul>
    *
    * @param rs the result set
    * @return the value map
    */
   private ValueMap createPluginDataValueMap(JPQLResultSet rs)
   {
      // Columns are read one after another, so this order must match the select list of
      // listPluginData exactly.
      ValueMap map = new ValueMap(ValueMap.Type.FULL, "PluginDataEntity");
      map.putLong("id", rs.nextLong());
      map.putString("uuid", rs.nextString());
      map.putString("pluginUUID", rs.nextString());
      map.putString("key", rs.nextString());
      map.putByteArray("binaryContent", rs.nextByteArray());
      map.putString("textContent", rs.nextString());
      map.putLong("modelID", rs.nextLong());
      map.putLong("symbolID", rs.nextLong());
      map.putLong("documentID", rs.nextLong());
      map.putLong("repositoryID", rs.nextLong());
      map.putLong("snapshotID", rs.nextLong());
      map.putBoolean("root", rs.nextBoolean());
      return map;
   }

   /**
    * Return all plug-in data ids starting from the given parents by following
    * the strong relation links.
    *
    * @param parents the parent IDs
    * @return all plug-in data attached to the parents
    */
   @SuppressWarnings("unchecked")
   private Set<Long> retrieveGraph(Collection<Long> parents)
   {
      // Walks strong relations breadth-first, one level per pass. Removing IDs already in result
      // keeps cycles from looping forever. Example: parents {1}, with strong links 1→2 and 2→1.
      // Pass one leaves result {1} and current {2}. Pass two leaves result {1,2}; current {1}
      // becomes empty and the loop stops.
      Set<Long> current = new HashSet<Long>(parents);
      Set<Long> result = new HashSet<Long>();

      while (!current.isEmpty())
      {
         result.addAll(current);
         Set<Long> all = new HashSet<Long>(current);
         current.clear();
         List<Long> subset;
         
         // Parents are queried in chunks of at most 500, and the loop ends only when the helper
         // returns an empty chunk. This is why a copy of current is drained rather than current
         // itself.
         while ((subset = 
            removeFirstNElements(all, 500)).size() > 0)
         {
            current.addAll(em.createNamedQuery("PluginDataService.retrieveGraph")
               .setParameter("strong", true)
               .setParameter("parents", subset)
               .getResultList());
         }

         current.removeAll(result);
      }

      return result;
   }

   /**
    * Find all children of a parent for a given relation type which are
    * attached to the parent by a strong relation.
    *
    * @param relationType the relation type
    * @param id the parent id
    * @param children the children to examine
    * @return all strongly related children
    */
   @SuppressWarnings("unchecked")
   private List<Long> findStronglyRelatedChildren(String relationType, long id,
                                                  List<Long> children)
   {
      // Returns early so the query never runs with an empty IN list.
      if (children.isEmpty())
      {
         return new ArrayList<Long>();
      }

      return em.createNamedQuery("PluginDataService.findStronglyRelatedChildren")
         .setParameter("strong", true)
         .setParameter("relationType", relationType)
         .setParameter("parent", id)
         .setParameter("children", children)
         .getResultList();
   }

   /**
    * Retrieve the last modified date of all root entities referenced by the
    * given value maps. The dates are retrieved in at most four database
    * operations: one for models, one for symbols, one for documents and one
    * for repositories.
    *
    * @param valueMaps the value maps
    */
   private void findLastModifiedDates(List<ValueMap> valueMaps)
   {
      // The first pass collects distinct root IDs as keys with null dates. The keys then serve as
      // the IN list for one query per root kind. A root with no row keeps a null date.
      final Map<Long, Date> models = new HashMap<Long, Date>();
      final Map<Long, Date> symbols = new HashMap<Long, Date>();
      final Map<Long, Date> documents = new HashMap<Long, Date>();
      final Map<Long, Date> repositories = new HashMap<Long, Date>();

      valueMaps.forEach(vm -> {
         Long modelID = vm.getLong("modelID");
         Long symbolID = vm.getLong("symbolID");
         Long documentID = vm.getLong("documentID");
         Long repositoryID = vm.getLong("repositoryID");
         Long snapshotID = vm.getLong("snapshotID");
         
         // Only the first set root ID counts, in the same precedence used by updateRootEntity.
         if (modelID != null)
         {
            models.put(modelID, null);
         }
         else if (symbolID != null)
         {
            symbols.put(symbolID, null);
         }
         else if (documentID != null)
         {
            documents.put(documentID, null);
         }
         else if (repositoryID != null)
         {
            repositories.put(repositoryID, null);
         }
         else if (snapshotID != null)
         {
            repositories.put(snapshotID, null);
         }
      });

      if (!models.isEmpty())
      {
         JPQLResultSet rs = new JPQLResultSet(em
            .createNamedQuery("PluginDataService.modelsLastModified")
            .setParameter("idList", models.keySet())
            .getResultList());

         while (rs.nextRow())
         {
            models.put(rs.nextLong(), rs.nextDate());
         }
      }

      if (!documents.isEmpty())
      {
         JPQLResultSet rs = new JPQLResultSet(em
            .createNamedQuery("PluginDataService.documentsLastModified")
            .setParameter("idList", documents.keySet())
            .getResultList());

         while (rs.nextRow())
         {
            documents.put(rs.nextLong(), rs.nextDate());
         }
      }

      if (!symbols.isEmpty())
      {
         JPQLResultSet rs = new JPQLResultSet(em
            .createNamedQuery("PluginDataService.symbolsLastModified")
            .setParameter("idList", symbols.keySet())
            .getResultList());

         while (rs.nextRow())
         {
            symbols.put(rs.nextLong(), rs.nextDate());
         }
      }

      if (!repositories.isEmpty())
      {
         JPQLResultSet rs = new JPQLResultSet(em
            .createNamedQuery("PluginDataService.repositoriesLastModified")
            .setParameter("idList", repositories.keySet())
            .getResultList());

         while (rs.nextRow())
         {
            repositories.put(rs.nextLong(), rs.nextDate());
         }
      }

      for (ValueMap vm : valueMaps)
      {
         Long modelID = vm.getLong("modelID");
         Long symbolID = vm.getLong("symbolID");
         Long documentID = vm.getLong("documentID");
         Long repositoryID = vm.getLong("repositoryID");
         Long snapshotID = vm.getLong("snapshotID");

         if (modelID != null)
         {
            vm.setLastSeenDate(models.get(modelID));
         }
         else if (symbolID != null)
         {
            vm.setLastSeenDate(symbols.get(symbolID));
         }
         else if (documentID != null)
         {
            vm.setLastSeenDate(documents.get(documentID));
         }
         else if (repositoryID != null)
         {
            vm.setLastSeenDate(repositories.get(repositoryID));
         }
         else if (snapshotID != null)
         {
            vm.setLastSeenDate(repositories.get(snapshotID));
         }
      }
   }
   
   /**
    * Only the first set root ID is used, checked in the order document, model, symbol, repository.
    * Data rooted only at a snapshot updates nothing here. The root entity must still exist, since
    * its lookup result is dereferenced.
    */
   private void updateRepositoryLastModified(PluginDataEntity data)
   {
      if (data.getDocumentID() != null)
      {
         ExternalDocEntity document = 
            em.find(ExternalDocEntity.class, data.getDocumentID());
         updateRepositoryLastModified(document.getRepositoryEntity());
      }
      else if (data.getModelID() != null)
      {
         ChartModelEntity model = 
            em.find(ChartModelEntity.class, data.getModelID());
         updateRepositoryLastModified(model.getRepositoryEntity());
      }
      else if (data.getSymbolID() != null)
      {
         SymbolEntity symbol = 
            em.find(SymbolEntity.class, data.getSymbolID());
         updateRepositoryLastModified(symbol.getRepositoryEntity());
      }
      else if (data.getRepositoryID() != null)
      {
         RepositoryEntity rep = 
            em.find(RepositoryEntity.class, data.getRepositoryID());
         updateRepositoryLastModified(rep);
      }
   }
}
