/*
 * Collects the per-row values that list columns need beyond the base query, for model lists,
 * symbol lists or entity-property lists, and holds them in id-keyed maps. A private constructor,
 * reached through the three static factories, runs a set of independent fetch blocks. Each block
 * runs only for a matching result type and a requested column id, and queries the database in
 * batches. Callers then read the results through getters that return an empty string, empty list
 * or null when an id has no data. Relation-type attributes are resolved separately by running the
 * relation script, then mapping related ids to prefixed titles.
 */
package se.pelrabex.mt.backend.ejb.beans.query.list;

import static se.pelrabex.mt.backend.ejb.beans.query.list.PredefinedColumn.APPROVERS;
import static se.pelrabex.mt.backend.ejb.beans.query.list.PredefinedColumn.DOCUMENT;
import static se.pelrabex.mt.backend.ejb.beans.query.list.PredefinedColumn.ENTITY_DEFINITION;
import static se.pelrabex.mt.backend.ejb.beans.query.list.PredefinedColumn.HOME_MODEL;
import static se.pelrabex.mt.backend.ejb.beans.query.list.PredefinedColumn.MAINTAINERS;
import static se.pelrabex.mt.backend.ejb.beans.query.list.PredefinedColumn.MODELS;
import static se.pelrabex.mt.backend.ejb.beans.query.list.PredefinedColumn.MODEL_PREFIX;
import static se.pelrabex.mt.backend.ejb.beans.query.list.PredefinedColumn.REVIEWERS;
import static se.pelrabex.mt.backend.ejb.beans.query.list.PredefinedColumn.SUBSCRIBERS;
import static se.pelrabex.mt.backend.ejb.beans.query.list.PredefinedColumn.USAGES;

import jakarta.persistence.EntityManager;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.mt.backend.dto.documents.MtbDocumentIdDto;
import se.pelrabex.mt.backend.dto.query.MtbQueryContextType;
import se.pelrabex.mt.backend.dto.query.MtbQueryType;
import se.pelrabex.mt.backend.ejb.WorkflowRole;
import se.pelrabex.mt.backend.ejb.beans.SearchSpace;
import se.pelrabex.mt.backend.ejb.beans.SqlUtils;
import se.pelrabex.mt.backend.ejb.beans.query.QueryResult;
import se.pelrabex.mt.backend.ejb.beans.query.list.ListBean.ListResultType;
import se.pelrabex.mt.backend.ejb.beans.relations.RelationBean;
import se.pelrabex.mt.backend.ejb.beans.relations.RelationBean.RelationResultType;
import se.pelrabex.mt.backend.web.db.entities.ChartModelEntity;
import se.pelrabex.mt.backend.web.db.entities.LanguageEntity;
import se.pelrabex.mt.backend.web.db.entities.ListEntity;
import se.pelrabex.mt.backend.web.utils.JPQLResultSet;
import se.pelrabex.mt.backend.web.utils.NativeQuery.Longs;

/**
 * Instances are filled once by the constructor and are read-only afterwards, except that
 * getEntityPropertyData adds empty entries on demand.
 */
public class ListColumnData
{
  /**
   * Used only for warnings when relation attribute data or refinement XML cannot be processed;
   * those failures are logged and skipped rather than thrown.
   */
  private static final Logger LOG =
    Logger.getLogger(ListColumnData.class.getName());

  /**
   * Attribute rows with this data type are left out of the plain attribute map, because their
   * values are built from relation results by populateRelationAttributeData.
   */
  private static final String RELATION_ATTRIBUTE_DATA_TYPE =
    "se.pelrabex.relation.attribute";

  /**
   * Keyed by model or symbol id, then by attribute type UUID; holds plain attribute values and
   * joined relation titles.
   */
  private Map<Long,Map<UUID,String>> attributeData = new HashMap<>();
  /**
   * Document links per model or symbol id, in link position order.
   */
  private Map<Long,List<MtbDocumentIdDto>> documents = new HashMap<>();
  /**
   * Per model id, each workflow role maps to a sorted, comma-joined list of "first last" names.
   */
  private Map<Long,Map<WorkflowRole,String>> workflowRoles = new HashMap<>();
  private Map<Long,String> subscribers = new HashMap<>();
  /**
   * Keyed by model id from the query result's model contexts, not by the listed entity ids.
   */
  private Map<Long,ChartModelEntity> models = new HashMap<>();
  private Map<Long,String> homeModels = new HashMap<>();
  private Map<Long,String> entityDefinitions = new HashMap<>();
  /**
   * Keyed by property id; entries are created lazily by getEntityPropertyData, so a lookup never
   * returns null.
   */
  private Map<Long,EntityPropertyColumnData> entityPropertyData =
    new HashMap<>();

  /**
   * Model lists need no query result, so null is passed for it; the symbol-only blocks, which
   * dereference it, are not entered for this type.
   */
  public static ListColumnData forModels(EntityManager em,
                                         SearchSpace searchSpace,
                                         RelationBean relationBean,
                                         LanguageEntity language,
                                         List<Long> modelIds,
                                         List<String> columnIds)
  {
    return new ListColumnData(
      em, null, ListResultType.MODEL, searchSpace, relationBean,
      language, modelIds, columnIds);
  }

  /**
   * Symbol lists must pass a non-null queryResult, because the symbol block reads its available
   * model contexts.
   */
  public static ListColumnData forSymbols(EntityManager em,
                                          QueryResult queryResult,
                                          SearchSpace searchSpace,
                                          RelationBean relationBean,
                                          LanguageEntity language,
                                          List<Long> symbolIds,
                                          List<String> columnIds)
  {
    return new ListColumnData(
      em, queryResult, ListResultType.SYMBOL, searchSpace, relationBean,
      language, symbolIds, columnIds);
  }

  /**
   * Entity-property lists pass no search space or relation bean; none of the blocks they enter
   * uses them.
   */
  public static ListColumnData forEntityProperties(EntityManager em,
                                                   QueryResult queryResult,
                                                   LanguageEntity language,
                                                   List<Long> symbolIds,
                                                   List<String> columnIds)
  {
    return new ListColumnData(
      em, queryResult, ListResultType.ENTITY_PROPERTY, null, null,
      language, symbolIds, columnIds);
  }

  /**
   * Creates and stores an empty entry for an unknown id, so repeated calls for the same property
   * return the same object that the constructor filled.
   */
  public EntityPropertyColumnData getEntityPropertyData(long propertyId)
  {
    return entityPropertyData.computeIfAbsent(
      propertyId, key -> new EntityPropertyColumnData());
  }

  /**
   * Returns "" both when the entity has no attributes at all and when the requested type is
   * missing for it.
   */
  public String getAttributeValue(long id, UUID attributeType)
  {
    Map<UUID,String> entityData = attributeData.get(id);
    return (entityData == null ? "" :
            entityData.getOrDefault(attributeType, ""));
  }

  /**
   * Entities with no document links get an empty immutable list.
   */
  public List<MtbDocumentIdDto> getDocuments(long id)
  {
    return documents.getOrDefault(id, List.of());
  }

  /**
   * Getters like this one fall back to an empty map and then "" when the model has no role rows or
   * no user in this role.
   */
  public String getMaintainers(long id)
  {
    return workflowRoles.getOrDefault(id, Map.of()).
      getOrDefault(WorkflowRole.MAINTAINER, "");
  }

  public String getReviewers(long id)
  {
    return workflowRoles.getOrDefault(id, Map.of()).
      getOrDefault(WorkflowRole.REVIEWER, "");
  }

  public String getApprovers(long id)
  {
    return workflowRoles.getOrDefault(id, Map.of()).
      getOrDefault(WorkflowRole.APPROVER, "");
  }

  /**
   * Returns null for ids that were not among the query's model contexts, or when the models were
   * not loaded.
   */
  public ChartModelEntity getModel(long id)
  {
    return models.get(id);
  }

  public String getHomeModel(long symbolId)
  {
    return homeModels.getOrDefault(symbolId, "");
  }

  public String getEntityDefinition(long symbolId)
  {
    return entityDefinitions.getOrDefault(symbolId, "");
  }

  public String getSubscribers(long id)
  {
    return subscribers.getOrDefault(id, "");
  }

  /**
   * Each block below is guarded by the result type and by whether its column id is in columnIds.
   * Unrequested columns cost no queries, and their getters fall back to defaults.
   */
  private ListColumnData(EntityManager em,
                         QueryResult queryResult,
                         ListResultType resultType,
                         SearchSpace searchSpace,
                         RelationBean relationBean,
                         LanguageEntity language,
                         List<Long> entityIds,
                         List<String> columnIds)
  {
    // Exactly one of these three flags is true for each ListResultType passed by the factories.
    final boolean forModels = (resultType == ListResultType.MODEL);
    final boolean forSymbols = (resultType == ListResultType.SYMBOL);
    final boolean forEntityProperties =
      (resultType == ListResultType.ENTITY_PROPERTY);
    
    if (forModels || forSymbols)
    {
      // Named queries, one each for model and symbol ids, sharing the same parameters and result
      // column order.
      String attributeQueryName =
        (forModels ? "attributes.data-for-models" :
         "attributes.data-for-symbols");

      // Attribute columns have ids of the form "attr." followed by a type UUID. For example,
      // columnIds ["attr.<uuid>", the document column] yields one type. A malformed UUID after the
      // prefix throws here.
      List<UUID> attributeTypes = columnIds.
        stream().
        filter(columnId -> columnId.startsWith("attr.")).
        map(columnId
            -> UUID.fromString(columnId.substring("attr.".length()))).
        toList();
      
      if (!attributeTypes.isEmpty())
      {
        // The batching loop consumes its list, so it works on a copy and leaves the caller's
        // entityIds unchanged.
        List<Long> ids = new ArrayList<>(entityIds);
        List<Long> subset;
        while (!(subset = SqlUtils.removeFirstNElements(ids)).isEmpty())
        {
          JPQLResultSet rs = new JPQLResultSet(em.
            createNamedQuery(attributeQueryName).
            setParameter("languageId", language.getId()).
            setParameter("ids", subset).
            setParameter(
              "types", attributeTypes.stream().map(UUID::toString).toList()).
            getResultList());

          // Each row is read in the order id, type UUID, data type, value, matching the named
          // query's select list.
          while(rs.nextRow())
          {
            long id = rs.nextLong();
            UUID type = UUID.fromString(rs.nextString());
            String dataType = rs.nextString();
            String value = rs.nextString();

            if (!RELATION_ATTRIBUTE_DATA_TYPE.equals(dataType))
            {
              attributeData.
                computeIfAbsent(id, key -> new HashMap<>()).
                put(type, value);
            }
          }
        }

        // Relation attributes are only computed when both helpers were supplied; otherwise those
        // columns stay empty.
        if (searchSpace != null && relationBean != null)
        {
          populateRelationAttributeData(
            em, searchSpace, relationBean, language, entityIds, attributeTypes);
        }
      }
    }

    // Document links are fetched with native SQL over the object_link table, choosing the model or
    // symbol foreign key column by result type.
    if ((forModels || forSymbols) &&
        columnIds.contains(DOCUMENT.getId()))
    {
      Map<Long,List<Document.DocumentID>> connectionMap = new HashMap<>();
      
      final String sql = forModels ?
        SQL_MODEL_DOCUMENTS : SQL_SYMBOL_DOCUMENTS;
      List<Long> ids = new ArrayList<>(entityIds);
      List<Long> subset;
      while (!(subset = SqlUtils.removeFirstNElements(ids)).isEmpty())
      {
        JPQLResultSet rs =
          new Longs(em, sql).
          setListParam(1, subset).
          getResultSet();
        // The SQL orders by link position, and appending to per-entity lists keeps that order
        // within each entity.
        while(rs.nextRow())
        {
          long entityId = rs.nextLong();
          String sourceId = rs.nextString();
          String docId = rs.nextString();
          connectionMap.
            computeIfAbsent(entityId, key -> new ArrayList<>()).
            add(new Document.DocumentID(sourceId, docId));
        }
      }

      // The internal Document IDs are converted to DTOs once all batches are read, so each
      // entity's list is built in a single pass.
      for(Map.Entry<Long,List<Document.DocumentID>> entry:
          connectionMap.entrySet())
      {
        documents.put(
          entry.getKey(),
          entry.getValue().
          stream().
          map(docId -> new MtbDocumentIdDto(
                docId.getSource(), docId.getId())).
          collect(Collectors.toList()));
      }
    }

    // One query serves all three role columns; requesting any one of them loads every role.
    if (forModels &&
        (
          columnIds.contains(MAINTAINERS.getId()) ||
          columnIds.contains(REVIEWERS.getId()) ||
          columnIds.contains(APPROVERS.getId())
          )
        )
    {
      // Names are first gathered per model and role so they can be sorted before being joined.
      Map<Long,Map<WorkflowRole,List<String>>> roleMap = new HashMap<>();
      List<Long> modelIds = new ArrayList<>(entityIds);
      List<Long> subset;
      while (!(subset = SqlUtils.removeFirstNElements(modelIds)).isEmpty())
      {
        JPQLResultSet rs = new Longs(
          em,
          SQL_WORKFLOW_ROLES).setListParam(1, subset).getResultSet();
        while(rs.nextRow())
        {
          long modelId = rs.nextLong();
          // Role strings from the database are mapped through WorkflowRole.fromValue; the getters
          // look up MAINTAINER, REVIEWER and APPROVER keys.
          WorkflowRole workflowRole =
            WorkflowRole.fromValue(rs.nextString());
          String firstName = rs.nextString();
          String lastName = rs.nextString();
          roleMap.
            computeIfAbsent(modelId, key -> new HashMap<>()).
            computeIfAbsent(workflowRole, key -> new ArrayList<>()).
            add(firstName + " " + lastName);
        }
      }

      // Sorting compares the full "first last" string, so rows for "Ann Berg" and "Al Ek" give "Al
      // Ek, Ann Berg".
      roleMap.values().forEach(map -> map.values().forEach(Collections::sort));
      roleMap.forEach(
        (id, roles) ->
        roles.forEach(
          (role, users) ->
          workflowRoles.
          computeIfAbsent(id, key -> new HashMap<>()).
          put(role, users.stream().collect(Collectors.joining(", ")))));
    }

    // Subscribers come from three named queries: e-mail addresses, users and groups, merged into
    // one list per model.
    if (forModels && columnIds.contains(SUBSCRIBERS.getId()))
    {
      Map<Long,List<String>> subscriberLists = new HashMap<>();
      List<Long> modelIds = new ArrayList<>(entityIds);
      List<Long> subset;
      while (!(subset = SqlUtils.removeFirstNElements(modelIds)).isEmpty())
      {
        // All three queries are run for each batch and append to the same list, so names appear
        // grouped by query kind in that order and are not sorted or de-duplicated.
        fetchSubscribers(
          em, subset, "subscribers.modelEmailSubscribers", subscriberLists);
        fetchSubscribers(
          em, subset, "subscribers.modelUserSubscribers", subscriberLists);
        fetchSubscribers(
          em, subset, "subscribers.modelGroupSubscribers", subscriberLists);
      }

      subscriberLists.forEach(
        (modelId, subscriberNames) -> subscribers.put(
          modelId, String.join(", ", subscriberNames)));
    }
    
    if (forSymbols)
    {
      // Reads the model contexts of the symbol query; queryResult must not be null here.
      final boolean hasModelContexts =
        !queryResult.
        getAvailableContexts(
          MtbQueryType.SYMBOL, MtbQueryContextType.MODEL).
        isEmpty();
      
      final boolean hasUsagesColumn = columnIds.contains(USAGES.getId());
      
      if (hasModelContexts || hasUsagesColumn)
      {
        // Models are loaded only for the query's model contexts; if there are none, nothing is
        // loaded even when the usages column is requested.
        List<Long> modelIds = queryResult.
          getAvailableContexts(
            MtbQueryType.SYMBOL, MtbQueryContextType.MODEL);
        if (!modelIds.isEmpty())
        {
          // The context list is copied into a mutable list before the batching loop drains it.
          modelIds = new ArrayList<>(modelIds);
          List<Long> subset;
          while(!(subset = SqlUtils.removeFirstNElements(modelIds)).isEmpty())
          {
            List<ChartModelEntity> models = em.createQuery(
              "SELECT m FROM ChartModelEntity m WHERE m.id IN :modelIDs").
              setParameter("modelIDs", subset).
              getResultList();
            // Later batches add to the models field; the local list shadows the field name, hence
            // the explicit this.
            models.forEach(m -> this.models.put(m.getId(), m));
          }
        }
      }
    }

    // Home models are keyed by symbol id and hold the title of the owning model in the default
    // workspace.
    if (forSymbols && columnIds.contains(HOME_MODEL.getId()))
    {
      homeModels.putAll(findHomeModels(em, language, entityIds));
    }

    if (forSymbols && columnIds.contains(ENTITY_DEFINITION.getId()))
    {
      entityDefinitions.putAll(findSymbolDefinitions(em, language, entityIds));
    }

    // Rows are property ids. Each property is resolved to its owning information entity's symbol,
    // and the symbol-level values are then copied onto each property's entry.
    if (forEntityProperties)
    {
      Set<Long> symbolIds = new HashSet<>();
      // Remembers each property's symbol so symbol-level results fetched later can be copied back
      // onto the right property.
      Map<Long,Long> propertyToSymbol = new HashMap<>();
      List<Long> propertyIds = new ArrayList<>(entityIds);
      List<Long> subset;
      while (!(subset = SqlUtils.removeFirstNElements(propertyIds)).isEmpty())
      {
        JPQLResultSet rs = new Longs(
          em,
          SQL_ENTITY_PROPERTIES).
          setParam(1, language.getId()).
          setListParam(2, subset).
          getResultSet();
        while(rs.nextRow())
        {
          // Reads follow the column order of SQL_ENTITY_PROPERTIES: property id, property UUID,
          // symbol id, property XML, symbol title, entity XML and symbol short id.
          long propertyId = rs.nextLong();
          UUID propertyUUID = UUID.fromString(rs.nextString());
          long symbolId = rs.nextLong();
          String propertyXml = rs.nextString();
          String symbolTitle = rs.nextString();
          String symbolXml = rs.nextString();
          String symbolPrefix = rs.nextString();
          
          EntityPropertyColumnData propData =
            getEntityPropertyData(propertyId);
          symbolIds.add(symbolId);
          propertyToSymbol.put(propertyId, symbolId);
          propData.setUuid(propertyUUID);
          propData.setEntity(symbolTitle);
          propData.setEntityPrefix(symbolPrefix);
          // The primary-key flag, title and definitions are pulled from the stored XML text with
          // regexes, not with an XML parser.
          propData.setPrimaryKey(isPrimaryKey(propertyXml));
          
          // The consumer is called once for each title in the list language, so if several match,
          // the last one wins.
          findTitlesInXml(
            propertyXml, language, propData::setTitle);
          findDefinitionsInXml(
            propertyXml, language, propData::setDefinition);
          // The entity definition comes from the information entity XML, not from the property
          // XML.
          findDefinitionsInXml(
            symbolXml, language, propData::setEntityDefinition);          
        }
      }

      // Home models are looked up once for the distinct symbols, then spread to every property of
      // that symbol, with "" for symbols without one.
      if (columnIds.contains(HOME_MODEL.getId()))
      {
        Map<Long,String> symbolHomeModels =
          findHomeModels(em, language, new ArrayList<>(symbolIds));
        for(Map.Entry<Long,Long> e: propertyToSymbol.entrySet())
        {
          getEntityPropertyData(e.getKey()).setHomeModel(
            symbolHomeModels.getOrDefault(e.getValue(), ""));
        }
      }

      // One usage query serves both the models column and the model prefix column.
      if (columnIds.contains(MODELS.getId()) ||
          columnIds.contains(MODEL_PREFIX.getId()))
      {
        Map<Long,List<String>> symbolUsages = new HashMap<>();
        Map<Long,String> symbolHomeModelPrefix = new HashMap<>();
        List<Long> allSymbolIds = new ArrayList<>(symbolIds);
        // Reuses the subset variable from the property loop; that loop has already drained its own
        // list.
        while (!(subset = SqlUtils.removeFirstNElements(allSymbolIds)).isEmpty())
        {
          JPQLResultSet rs = new Longs(
            em,
            SQL_USAGES).
            setParam(1, language.getId()).
            setListParam(2, subset).
            getResultSet();
          while(rs.nextRow())
          {
            long symbolId = rs.nextLong();
            String modelTitle = rs.nextString();
            boolean owner = rs.nextBoolean();
            String prefix = rs.nextString();

            symbolUsages.
              computeIfAbsent(symbolId, key -> new ArrayList<>()).
              add(modelTitle);

            // The prefix is the short id of a model where the symbol's vertex is the owner. If
            // several owner rows occur, the last one read is kept.
            if (owner && prefix != null)
            {
              symbolHomeModelPrefix.put(symbolId, prefix);
            }
          }
        }

        // Model titles are sorted per symbol before joining, for example ["Sales", "Billing"]
        // gives "Billing, Sales".
        symbolUsages.values().forEach(Collections::sort);
        for(Map.Entry<Long,Long> e: propertyToSymbol.entrySet())
        {
          getEntityPropertyData(e.getKey()).setModels(
              String.join(", ", symbolUsages.getOrDefault(e.getValue(), List.of())));
          getEntityPropertyData(e.getKey()).setModelPrefix(
              symbolHomeModelPrefix.getOrDefault(e.getValue(), ""));
        }
      }
    }
  }

  /**
   * Appends one name per row to the model's list in subscriberLists. Each named query must bind a
   * "models" parameter and return the model id and a name, in that order.
   */
  private void fetchSubscribers(EntityManager em,
                                List<Long> modelIds,
                                String queryName,
                                Map<Long,List<String>> subscriberLists)
  {
    JPQLResultSet rs = new JPQLResultSet(
      em.createNamedQuery(queryName).
      setParameter("models", modelIds).
      getResultList());

    while(rs.nextRow())
    {
      long modelId = rs.nextLong();
      String name = rs.nextString();
      subscriberLists.
        computeIfAbsent(modelId, key -> new ArrayList<>()).
        add(name);
    }
  }

  /**
   * Each requested relation-type attribute gets, per listed entity, the sorted and distinct titles
   * of the entities its relation script returns. First the attribute types are matched to their
   * refinement XML. Then each refinement is resolved to a relation, the relation is run, and
   * related ids are mapped to titles. A failure on one attribute type is logged and skips only
   * that type.
   */
  private void populateRelationAttributeData(EntityManager em,
                                             SearchSpace searchSpace,
                                             RelationBean relationBean,
                                             LanguageEntity language,
                                             List<Long> entityIds,
                                             List<UUID> attributeTypeIds)
  {
    // Holds only the relation-type attributes the caller asked for, each with its refinement for
    // the current language.
    Map<UUID,String> refinementByTypeId = new HashMap<>();
    JPQLResultSet rs = new JPQLResultSet(
      em.createNamedQuery("attributes.attribute-types").
      setParameter(1, searchSpace.getRepository().getId()).
      getResultList());
    while (rs.nextRow())
    {
      // The first column is not needed and is skipped to keep the reader aligned with the
      // following columns.
      rs.nextLong();
      UUID uuid = UUID.fromString(rs.nextString());
      String dataType = rs.nextString();
      String languageUUID = rs.nextString();
      String refinement = rs.nextString();

      // Keeps a row only if its data type is relation, its language UUID matches the list language
      // and its type UUID is among the requested columns.
      if (RELATION_ATTRIBUTE_DATA_TYPE.equals(dataType) &&
          language.getUuid().equals(languageUUID) &&
          attributeTypeIds.contains(uuid))
      {
        refinementByTypeId.put(uuid, refinement);
      }
    }

    // No requested relation attribute means no relation needs to be run.
    if (refinementByTypeId.isEmpty())
    {
      return;
    }

    for (Map.Entry<UUID,String> entry : refinementByTypeId.entrySet())
    {
      UUID attributeTypeId = entry.getKey();
      String refinement = entry.getValue();

      if (refinement == null || refinement.isBlank())
      {
        continue;
      }

      // A null UUID means the refinement had no usable relation reference, so the type is skipped.
      UUID relationUUID = parseRelationUUIDFromRefinement(refinement);
      if (relationUUID == null)
      {
        continue;
      }

      try
      {
        ListEntity listEntity = relationBean.findRelation(
          searchSpace.getRepositoryUUID(), relationUUID);
        if (listEntity == null)
        {
          continue;
        }

        // Extract the script from the loaded relation
        String tpp = listEntity.getScript();

        // Only symbol and model results can be turned into titles; any other result type leaves
        // the column empty.
        RelationResultType resultType =
          relationBean.getResultType(tpp);
        if (resultType != RelationResultType.SYMBOL &&
            resultType != RelationResultType.MODEL)
        {
          continue;
        }

        // Results are returned as a map from source entity ID
        // to list of related entity IDs
        Map<Long,List<Long>> batchResult =
          relationBean.executeBatched(searchSpace, tpp);

        // The batch result may cover more sources than the listed entities, so the related ids are
        // gathered only for the listed ones before fetching titles.
        Set<Long> entityIdSet = new HashSet<>(entityIds);
        Set<Long> allResultIds =
          batchResult.entrySet().stream().
          filter(e -> entityIdSet.contains(e.getKey())).
          flatMap(e -> e.getValue().stream()).
          collect(Collectors.toSet());
        if (allResultIds.isEmpty())
        {
          continue;
        }

        // One title lookup per attribute type covers the related ids of all listed entities.
        Map<Long,String> titlesById =
          fetchTitles(em, language, allResultIds, resultType);

        for (long entityId : entityIds)
        {
          List<Long> relatedIds = batchResult.get(entityId);
          if (relatedIds == null || relatedIds.isEmpty())
          {
            continue;
          }

          // Ids without a title, or with a blank one, are dropped, and duplicate titles collapse.
          // For example, related ids [10, 11, 10] with titles "B" and "A" give "A, B".
          String titles = relatedIds.stream().
            map(titlesById::get).
            filter(t -> t != null && !t.isBlank()).
            distinct().
            sorted().
            collect(Collectors.joining(", "));

          if (!titles.isBlank())
          {
            attributeData.
              computeIfAbsent(entityId, k -> new HashMap<>()).
              put(attributeTypeId, titles);
          }
        }
      }
      catch (Exception ex)
      {
        // Catching here keeps the other relation attribute types and the plain attribute data
        // intact.
        LOG.warning(
          "Failed to compute relation attribute data for type " +
          attributeTypeId + ": " + ex.getMessage());
      }
    }
  }

  /**
   * Returns the trimmed text of the first relation-type-column element as a UUID. It returns null
   * when the element is missing or blank, or when parsing or UUID conversion throws; that
   * exception is logged.
   */
  private UUID parseRelationUUIDFromRefinement(String refinement)
  {
    try
    {
      // Refinement XML needs no DTDs or external entities
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // A refinement that contains a doctype declaration fails to parse, and so yields null; so
      // does a parser that rejects this feature.
      factory.setFeature(
        "http://apache.org/xml/features/disallow-doctype-decl", true);
      factory.setExpandEntityReferences(false);
      org.w3c.dom.Document doc =
        factory.newDocumentBuilder().
        parse(new InputSource(new StringReader(refinement)));

      // Element names are matched anywhere in the document; only the first occurrence is used.
      NodeList nodes = doc.getElementsByTagName("relation-type-column");
      if (nodes.getLength() > 0)
      {
        String uuidText = nodes.item(0).getTextContent();
        if (uuidText == null || uuidText.isBlank())
        {
          return null;
        }

        return UUID.fromString(uuidText.trim());
      }
    }
    catch (Exception ex)
    {
      LOG.warning("Failed to parse relation UUID from refinement XML: " +
                  ex.getMessage());
    }

    return null;
  }

  /**
   * Maps each id to its title for the list language, prefixed by the short id when one exists. Ids
   * without a title row for that language are absent from the map.
   */
  private Map<Long,String> fetchTitles(EntityManager em,
                                       LanguageEntity language,
                                       Set<Long> ids,
                                       RelationResultType resultType)
  {
    // Repeats the caller's type check so the method stands on its own for any result type.
    if (resultType != RelationResultType.SYMBOL &&
        resultType != RelationResultType.MODEL)
    {
      return Map.of();
    }

    // Both queries take the language id first and the id list second, and return id, short id and
    // title.
    String sql = (resultType == RelationResultType.SYMBOL ?
      SQL_SYMBOL_TITLES : SQL_MODEL_TITLES);
    Map<Long, String> titles = new HashMap<>();
    List<Long> allIds = new ArrayList<>(ids);
    List<Long> subset;
    while (!(subset = SqlUtils.removeFirstNElements(allIds)).isEmpty())
    {
      JPQLResultSet rs = new Longs(em, sql).
        setParam(1, language.getId()).
        setListParam(2, subset).
        getResultSet();
      while (rs.nextRow())
      {
        long id = rs.nextLong();
        String prefix = rs.nextString();
        String title = rs.nextString();
        // A short id "A1" with title "Order" gives "A1 Order"; a null or blank short id gives
        // "Order".
        titles.put(
          id,
          (prefix == null || prefix.isBlank()) ? title : (prefix + " " + title));
      }
    }

    return titles;
  }
  
  /**
   * Matches only the exact form name, then value, followed by an empty closing tag; other
   * attribute orders or a self-closing tag do not match.
   */
  private final Pattern primaryKeyPattern = Pattern.compile(
    "<field-value name=\"primaryKey\" value=\"([^>]*)\">" +
    "</field-value>"); 

  /**
   * Only the first match counts, and only the literal value "true" makes the property a primary
   * key; no match means false.
   */
  private boolean isPrimaryKey(String xml)
  {
    final Matcher m = primaryKeyPattern.matcher(xml);
    return m.find() && m.group(1).equals("true");
  }

  /**
   * Group one captures the language UUID and group two the raw value between the quotes; XML
   * escapes in the value are not decoded.
   */
  private final Pattern titlePattern = Pattern.compile(
    "<title lang=\"([^\"]*)\" value=\"([^>]*)\"></title>");

  /**
   * Calls the consumer for every title whose language UUID equals the list language, in document
   * order.
   */
  private void findTitlesInXml(String xml,
                               LanguageEntity language,
                               Consumer<String> consumer)
  {
    final Matcher m = titlePattern.matcher(xml);
    while(m.find())
    {
      String languageUUID = m.group(1);
      String value = m.group(2);
      if (languageUUID.equals(language.getUuid()))
      {
        consumer.accept(value);
      }
    }
  }

  /**
   * Same shape as the title pattern, but for definition elements.
   */
  private final Pattern definitionPattern = Pattern.compile(
    "<definition lang=\"([^\"]*)\" value=\"([^>]*)\"></definition>");

  private void findDefinitionsInXml(String xml,
                                    LanguageEntity language,
                                    Consumer<String> consumer)
  {
    final Matcher m = definitionPattern.matcher(xml);
    while(m.find())
    {
      String languageUUID = m.group(1);
      String value = m.group(2);
      if (languageUUID.equals(language.getUuid()))
      {
        consumer.accept(value);
      }
    }
  }

  /**
   * Maps each symbol to its information entity definition in the list language. Symbols without
   * such data, or without a definition in that language, are absent.
   */
  private Map<Long,String> findSymbolDefinitions(EntityManager em,
                                                 LanguageEntity language,
                                                 List<Long> symbolIds)
  {
    Map<Long,String> result = new HashMap<>();
    List<Long> allIds = new ArrayList<>(symbolIds);
    List<Long> subset;
    while (!(subset = SqlUtils.removeFirstNElements(allIds)).isEmpty())
    {
      // The batch ids are written into the SQL text as a literal IN list, replacing the :symbols
      // placeholder, rather than bound as a parameter.
      String sql = SQL_ENTITY_DEFINITIONS.replace(
                       ":symbols", SqlUtils.longSqlInList(subset)); 

      JPQLResultSet rs =
        new JPQLResultSet(
          em.createNativeQuery(sql).getResultList());

      while(rs.nextRow())
      {
        long symbolId = rs.nextLong();
        String xml = rs.nextString();

        // When several definitions match the language, each call overwrites the previous one, so
        // the last one in the XML is kept.
        findDefinitionsInXml(
          xml, language, definition -> result.put(symbolId, definition));
      }
    }

    return result;
  }
  
  /**
   * Maps each symbol to the title of the model that owns its vertex within the default workspace
   * of the language's repository.
   */
  private Map<Long, String> findHomeModels(EntityManager em,
                                           LanguageEntity language,
                                           List<Long> symbolIds)
  {
    Map<Long,String> result = new HashMap<>();
    // The workspace is taken from the language's repository, so the language entity must have a
    // repository with a default workspace.
    long workspaceId =
      language.getRepositoryEntity().getDefaultWorkspace().getId();

    List<Long> allIds = new ArrayList<>(symbolIds);
    List<Long> subset;
    while (!(subset = SqlUtils.removeFirstNElements(allIds)).isEmpty())
    {
      // All three placeholders are replaced textually with numbers or an id list before the native
      // query is created.
      String sql = SQL_SYMBOL_HOME_MODELS.
                       replace(":workspace", "" + workspaceId).
                       replace(":symbols",
                               SqlUtils.longSqlInList(subset)).
                       replace(":language", "" + language.getId()); 

      JPQLResultSet rs =
        new JPQLResultSet(
          em.createNativeQuery(sql).getResultList());

      while(rs.nextRow())
      {
        long symbolId = rs.nextLong();
        String modelTitle = rs.nextString();
        // If a symbol has owner rows in several models of the workspace, the last row read
        // determines the title.
        result.put(symbolId, modelTitle);
      }
    }
    
    return result;
  }
  
  /**
   * The IN list is bound through setListParam on the Longs helper; the columns are read as entity
   * id, source id and document id.
   */
  private static final String SQL_MODEL_DOCUMENTS =
    "SELECT      link.fk_model, link.source_id, link.doc_id\n"+
    "    FROM        object_link link\n" +
    "    WHERE       link.fk_model IN ?\n" +
    "    ORDER BY    link.link_pos ASC"; 
  
  private static final String SQL_SYMBOL_DOCUMENTS =
    "SELECT      link.fk_symbol, link.source_id, link.doc_id\n"+
    "    FROM        object_link link\n" +
    "    WHERE       link.fk_symbol IN ?\n" +
    "    ORDER BY    link.link_pos ASC"; 

  /**
   * Joins role assignments to users; the role column is converted with WorkflowRole.fromValue.
   */
  private static final String SQL_WORKFLOW_ROLES =
    "SELECT m.fk_model, m.workflow_role, u.first_name, u.last_name\n"+
    "FROM maintainers m, users u\n"+
    "WHERE m.fk_user = u.user_id AND\n" +
    "m.fk_model IN ?";

  /**
   * The short id column is used as the prefix in fetchTitles; the title comes from the
   * language-specific symbol row.
   */
  private static final String SQL_SYMBOL_TITLES =
    "SELECT s.id, s.short_id, ls.title " +
    "FROM symbol s, language_symbol ls " +
    "WHERE ls.fk_language = ? AND ls.fk_symbol = s.id AND s.id IN ?";

  private static final String SQL_MODEL_TITLES =
    "SELECT m.model_id, m.short_id, lm.title " +
    "FROM model m, language_model lm " +
    "WHERE lm.fk_language = ? AND lm.fk_model = m.model_id AND m.model_id IN ?";

  /**
   * do_owner = 1 limits rows to the vertex that owns the symbol, and the snapshot join limits
   * models to the given workspace.
   */
  private static final String SQL_SYMBOL_HOME_MODELS =
    "SELECT v.fk_symbol, ml.title " +
    "FROM model m, language_model ml, vertex v, " +
    "snapshot_model sm " +
    "WHERE sm.fk_snapshot = :workspace " +
    "AND sm.fk_model = m.model_id " +
    "AND v.fk_model = m.model_id " +
    "AND ml.fk_model = m.model_id " +
    "AND v.fk_symbol IN :symbols " +
    "AND v.do_owner = 1 "+
    "AND ml.fk_language = :language"; 
  
  /**
   * Only plugin data stored under the informationEntity key is read; its text is the XML that
   * holds the definitions.
   */
  private static final String SQL_ENTITY_DEFINITIONS =
    "SELECT d.fk_symbol, d.text_content " +
    "FROM plugin_data d " +
    "WHERE d.fk_symbol IN :symbols " +
    "AND d.data_key = 'informationEntity'";

  /**
   * Joins each property to its parent information entity through an informationProperties
   * relation, and then to that entity's symbol and language title.
   */
  private static final String SQL_ENTITY_PROPERTIES =
    "SELECT\n"+
    "    p.id, p.uuid, p.fk_symbol, p.text_content, ls.title, i.text_content, s.short_id\n"+
    "FROM\n" +
    "    plugin_data p, plugin_data i, plugin_relation r, symbol s, language_symbol ls\n" +
    "WHERE\n" +
    "    r.fk_parent = i.id AND\n" +
    "    r.fk_child = p.id AND\n" +
    "    r.relation_type = 'informationProperties' AND\n" +
    "    i.fk_symbol = s.id AND\n" +
    "    ls.fk_symbol = s.id AND\n" +
    "    ls.fk_language = ? AND\n" +
    "    p.id IN ?"; 

  /**
   * Returns one row per vertex of the symbol, with the model title, the owner flag and the model
   * short id read as the prefix.
   */
  private static final String SQL_USAGES =
    "SELECT\n" +
    "    v.fk_symbol, ml.title, v.do_owner, m.short_id\n" +
    "FROM\n" +
    "    model m, language_model ml, vertex v\n" +
    "WHERE\n" +
    "    ml.fk_model = m.model_id AND\n" +
    "    ml.fk_language = ? AND\n" +
    "    v.fk_model = m.model_id AND\n" +
    "    v.fk_symbol IN ?";
}
