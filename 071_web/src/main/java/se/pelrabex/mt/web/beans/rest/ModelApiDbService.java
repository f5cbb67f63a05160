/*
 * Answers model queries for a REST API by running SQL against the model tables and building nested
 * JsonData maps, and writes workflow roles and workflow state changes. getModel and getModels
 * fetch the core model rows through named queries, check read access, then pass the rows to
 * buildModels. buildModels turns each row into a model object keyed by id and then runs one
 * batched query per requested expansion, each using the full list of model ids. The helper
 * builders all work on the same LinkedHashMap of models, so listing order follows the first query.
 * Each builder first puts an empty container on every model so that models without matching rows
 * still carry the key.
 */
package se.pelrabex.mt.web.beans.rest;

import jakarta.ejb.SessionContext;
import jakarta.persistence.Query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.json.simple.parser.ParseException;

import se.pelrabex.mt.rest.JsonData;
import se.pelrabex.mt.rest.ModelApiService;
import se.pelrabex.mt.rest.RestLocale;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.LockException;
import se.pelrabex.mt.server.OutOfDateException;
import se.pelrabex.mt.server.TransactionRequired;
import se.pelrabex.mt.web.beans.Permissions;
import se.pelrabex.mt.web.beans.entities.ChartModelEntity;
import se.pelrabex.mt.web.beans.plugins.attributes.AttributeFormatter;
import se.pelrabex.mt.web.beans.store.DBModelService;
import se.pelrabex.mt.web.beans.store.JPQLResultSet;
import se.pelrabex.mt.web.beans.store.NativeQuery;

/**
 * Uses the entity manager em and the access helpers (isReadable, filterReadable, prepareNativeSQL,
 * languageCode) inherited from AbstractApiDbService; each public call builds its results afresh
 * and keeps no state between calls.
 */
public class ModelApiDbService extends AbstractApiDbService implements ModelApiService {

  private static final Logger LOG = Logger.getLogger(ModelApiDbService.class.getName());

  /**
   * Comma-separated expansion names reported back to clients under "expand"; buildModels also
   * honours "subscribers", which is not listed here.
   */
  private static final String EXPANSIONS =
      "documents,objects,vertices,edges,attributes,properties,revisionLog,revisionLogModelSvg,workflowRoles,pluginData";

  /**
   * LEFT JOIN keeps swimlane settings that have no relation rows; for those, the three relation
   * columns come back null and buildModels records an empty map for the object type.
   */
  private static final String SQL_MODEL_SWIMLANE_SETTINGS =
      "SELECT ss.fk_model, ss.object_type, sr.object_type, sr.edge_type, sr.direction "
      + "FROM swimlane_settings ss LEFT JOIN swimlane_relation sr ON sr.fk_settings = ss.id "
      + "WHERE ss.fk_model in ? ";

  /**
   * Same columns as the plain swimlane query, but model_context_entry restricts the settings to
   * models in the context bound to the second parameter.
   */
  private static final String SQL_MODEL_SWIMLANE_SETTINGS_CTX =
      "SELECT ss.fk_model, ss.object_type, sr.object_type, sr.edge_type, sr.direction "
      + "FROM model_context_entry e, swimlane_settings ss LEFT JOIN swimlane_relation sr ON sr.fk_settings = ss.id "
      + "WHERE ss.fk_model in ? AND e.fk_context = ? AND e.fk_model = ss.fk_model";

  /**
   * The ORDER BY on link_pos sets the order of each model's documents list, because buildModels
   * appends rows in the order they arrive.
   */
  private static final String SQL_MODEL_DOCS =
      "SELECT     ol.fk_model, ol.source_id, ol.doc_id "
      + "FROM       object_link ol "
      + "WHERE      ol.fk_model IN ? "
      + "ORDER BY   ol.link_pos ASC";

  /**
   * DISTINCT keeps each symbol once per model even when several vertices of that model share it.
   */
  private static final String SQL_MODEL_OBJECTS =
      "SELECT DISTINCT    v.fk_model, v.fk_symbol "
      + "FROM    vertex v "
      + "WHERE    v.fk_model IN ?";

  /**
   * Column order must match the sequence of rs.next* calls in buildVertices, because the result
   * set is read strictly left to right.
   */
  private static final String SQL_VERTICES =
      "SELECT    v.id, v.uuid, v.fk_model, v.fk_symbol,    "
      + "v.bounds_x, v.bounds_y, v.bounds_width, v.bounds_height,    "
      + "v.do_owner, v.z_order, v.txt_font, v.txt_size, v.txt_style, v.txt_color,    "
      + "v.transform_rgb, v.transform_hue, v.transform_sat, v.transform_br,    "
      + "v.image_name, v.show_label, v.locked, v.border, v.fk_layer,   v.center_label, v.manual_label_color "
      + "FROM    vertex v "
      + "WHERE    v.fk_model IN ?";

  /**
   * Joins to user_language so each label bound carries a language code, which languageCode later
   * maps to a RestLocale key.
   */
  private static final String SQL_VERTEX_LABEL_BOUNDS =
      "SELECT    b.fk_vertex, l.ikon, b.x, b.y, b.width, b.height "
      + "FROM   language_bounds b, user_language l "
      + "WHERE   b.fk_language = l.id AND "
      + "   b.fk_vertex IN ?";

  private static final String SQL_VERTEX_PROPERTIES =
      "SELECT    p.fk_vertex, p.plugin_uuid, p.property_name, p.property_value "
      + "FROM   vertex_property p "
      + "WHERE   p.fk_vertex IN ?";

  private static final String SQL_EDGES =
      "SELECT    e.id, e.uuid, e.fk_model, e.from_vertex, e.to_vertex, e.edge_type,    "
      + "e.txt_font, e.txt_size, e.txt_style, e.txt_color,    "
      + "e.hide_arrows, e.stroke, e.points, e.router_id, e.rotate_label "
      + "FROM    edge e "
      + "WHERE    e.fk_model IN ?";

  /**
   * The not-null check keeps vertex label bounds, stored in the same language_bounds table, out of
   * the edge results.
   */
  private static final String SQL_EDGE_LABEL_BOUNDS =
      "SELECT    b.fk_edge, l.ikon, b.x, b.y, b.width, b.height "
      + "FROM   language_bounds b, user_language l "
      + "WHERE   b.fk_language = l.id AND    "
      + "b.fk_edge is not null AND    "
      + "b.fk_edge IN ?";

  /**
   * Each row gives one language's rendered and raw title for an edge; buildEdges stores them in
   * the parallel "title" and "rawTitle" maps.
   */
  private static final String SQL_EDGE_TITLES =
      "SELECT    el.fk_edge, l.ikon, el.title, el.raw_title "
      + "FROM   language_edge el, user_language l "
      + "WHERE   el.fk_language = l.id AND    "
      + "el.fk_edge IN ?";

  private static final String SQL_VERTEX_LAYERS =
      "SELECT    l.id, l.fk_layer_type "
      + "FROM    layer l "
      + "WHERE    l.id IN ?";

  /**
   * One row per model, attribute type and language; buildAttributes groups them by type id and
   * then by language.
   */
  private static final String SQL_ATTRIBUTES =
      "SELECT    d.fk_model, d.fk_type, l.ikon, dl.description_text "
      + "FROM    description d, language_description dl, user_language l "
      + "WHERE    dl.fk_description = d.id AND    "
      + "dl.fk_language = l.id AND    "
      + "d.fk_model IN ?";

  private static final String SQL_REVISION_LOG =
      "SELECT    i.fk_model, i.log_message, i.reason, i.rev_time, i.model_svg, i.workflow_state, " +
      "  u.user_id, u.first_name, u.last_name " +
      "FROM    revision_log_item i, users u " +
      "WHERE   i.fk_user = u.user_id AND    " +
      "i.fk_model IN ?";
  
  private static final String SQL_REVISION_LOG_MODEL_SVG =
      "SELECT    i.fk_model, i.log_message, i.reason, i.rev_time, i.model_svg, i.workflow_state, " +
      "  u.user_id, u.first_name, u.last_name " +
      "FROM    revision_log_item i, users u " +
      "WHERE   i.fk_user = u.user_id AND    " +
      "i.fk_model IN ?";

  private static final String SQL_WORKFLOW_ROLES =
      "SELECT    r.fk_model, r.workflow_role,    " +
      "u.user_id, u.first_name, u.last_name " +
      "FROM    maintainers r, users u " +
      "WHERE   r.fk_user = u.user_id AND    " +
      "r.fk_model IN ?";

  private static final String SQL_EMAIL_SUBSCRIBERS =
      "SELECT    ms.fk_model, s.id, s.e_mail, s.first_name, s.last_name, last_name " +
      "FROM    email_subscriber s "
      + "INNER JOIN model_subscriber ms ON s.id = ms.fk_email_subscriber "
      + "WHERE   ms.fk_model IN ?";

  private static final String SQL_USER_SUBSCRIBERS =
      "SELECT    ms.fk_model, s.id, u.global_id, u.first_name, u.last_name, s.fk_user " +
      "FROM    (user_subscriber s INNER JOIN model_subscriber ms ON s.id = ms.fk_user_subscriber) "
      + "LEFT JOIN users u ON s.fk_user = u.user_id "
      + "WHERE   ms.fk_model IN ?";

  private static final String SQL_GROUP_SUBSCRIBERS =
      "SELECT    ms.fk_model, s.id, s.uuid, s.group_name " +
      "FROM    group_subscriber s "
      + "INNER JOIN model_subscriber ms ON s.id = ms.fk_group_subscriber "
      + "WHERE   ms.fk_model IN ?";

  /**
   * Selects only root plugin data attached directly to a model, with no repository, snapshot,
   * symbol or document link.
   */
  private static final String SQL_PLUGIN_DATA =
      "SELECT    d.fk_model, d.id, d.uuid, d.plugin_uuid, d.data_key,   d.content, d.text_content "
      + "FROM    plugin_data d "
      + "WHERE   d.is_root = 1 AND    "
      + "d.fk_repository IS NULL AND    "
      + "d.fk_snapshot IS NULL AND    "
      + "d.fk_symbol IS NULL AND    "
      + "d.fk_document IS NULL AND    "
      + "d.fk_model IS NOT NULL AND    "
      + "d.fk_model IN ?";

  /**
   * bd.fk_symbol is null limits the rows to breakdowns attached to edges; each row pairs an edge
   * id with the uuid of a breakdown model.
   */
  private static final String SQL_EDGE_BREAKDOWNS =
      "SELECT DISTINCT    bd.fk_edge, m.uuid "
      + "FROM       model_breakdown bd, model m "
      + "WHERE      bd.fk_model = m.model_id AND    "
      + "bd.fk_symbol is null AND    "
      + "bd.fk_edge IN ?";

  /**
   * Context variant of the edge breakdown query: only breakdown models listed in the given context
   * are returned.
   */
  private static final String SQL_EDGE_BREAKDOWNS_CTX =
      "SELECT DISTINCT    bd.fk_edge, m.uuid "
      + "FROM       model_breakdown bd, model m, model_context_entry e "
      + "WHERE      bd.fk_model = m.model_id AND    "
      + "bd.fk_symbol is null AND    "
      + "bd.fk_edge IN ? "
      + "AND    e.fk_context = ? "
      + "AND    e.fk_model = m.model_id";

  private static final String SQL_USERS =
      "SELECT    user_id, first_name, last_name FROM    users WHERE    user_id = ?";

  private static final String SQL_CUSTOMER_GROUP =
      "SELECT    id, uuid, title FROM    customer_group WHERE    id = ?";

  /**
   * Run before any inserts in setWorkflowRoles so that the new role set replaces the old one
   * instead of adding to it.
   */
  private static final String SQL_CLEAR_WORKFLOW_ROLES =
      "DELETE FROM    maintainers WHERE     fk_model = ?";

  /**
   * Positional insert: model id, user and role must match the column order of the maintainers
   * table.
   */
  private static final String SQL_ADD_WORKFLOW_ROLE =
      "INSERT INTO    maintainers VALUES     (?1, ?2, ?3)";

  private static final String SQL_PROPERTIES =
      "SELECT    p.fk_model, p.plugin_uuid, p.property_name, p.property_value "
      + "FROM   model_property p "
      + "WHERE   p.fk_model IN ?";

  public ModelApiDbService(final SessionContext ctx) {
    super(ctx);
  }

  /**
   * Returns null when no model has this id. Throws AccessDeniedException when the model exists but
   * the caller cannot read it in the given repository.
   */
  @Override
  public JsonData getModel(final long repositoryId, final long id, final String expand, Long context) {
    final List<?> row = em
        .createNamedQuery("api.model.findSingle")
        .setParameter(1, id)
        .getResultList();
    if (!row.isEmpty()) {
      // The readability check runs only after the model is known to exist, so a missing id gives
      // null rather than an access error.
      if (isReadable(ChartModelEntity.class, repositoryId, id)) {
        // The non-empty row list guarantees buildModels yields at least one model, so get(0)
        // cannot fail; extra rows for the same id merge into that model.
        JsonData model = buildModels(new JPQLResultSet(row), expansions(expand), context, repositoryId).get(0);
        model.put("expand", EXPANSIONS);
        return model;
      } else {
        throw new AccessDeniedException(String.format(
            "User does not have permission to read the model with id %d in the repository with id %d.", id, repositoryId));
      }
    }
    return null;
  }

  /**
   * Returns a paged list result. Without a context, models come from the repository and are then
   * filtered by read permission; with a context, the context's models are returned without that
   * filter.
   */
  @Override
  public JsonData getModels(long repositoryId, String expand, Long context, Integer startAt, Integer maxResults) {
    Query q = null;
    long count;
    // The count comes from a separate query over the whole set, so it ignores startAt and
    // maxResults and can exceed the number of models in the page.
    if (context == null) {
      count = ((Number) em
          .createNamedQuery("api.model.count")
          .setParameter(1, repositoryId)
          .getSingleResult()).longValue();
      if (count > 0) {
        q = em
            .createNamedQuery("api.model.find")
            .setParameter(1, repositoryId);
      }
    } else {
      count = ((Number) em
          .createNamedQuery("api.model.countCtx")
          .setParameter(1, context)
          .getSingleResult()).longValue();
      if (count > 0) {
        q = em
            .createNamedQuery("api.model.findCtx")
            .setParameter(1, context);
      }
    }
    // Paging is applied only when a list query exists, and only for bounds the caller gave; a null
    // startAt or maxResults leaves that side open.
    if (q != null && startAt != null) {
      q.setFirstResult(startAt);
    }
    if (q != null && maxResults != null) {
      q.setMaxResults(maxResults);
    }
    // The count and paging values go into the envelope before the models are built, so in the
    // repository case the count is taken before filterReadable drops any models.
    JsonData result = createListResult(count, startAt, maxResults);
    result.put("expand", EXPANSIONS);
    if (q != null) {
      // Only the repository listing goes through filterReadable; in the context branch the built
      // models are returned as they are.
      if (context == null) {
        result.put("models", filterReadable(repositoryId, buildModels(
            new JPQLResultSet(q.getResultList()),
                expansions(expand), context, repositoryId)));
      } else {
        result.put("models", buildModels(
            new JPQLResultSet(q.getResultList()),
                expansions(expand), context, repositoryId));
      }
    } else {
      // A zero count skips the list query entirely and still returns an empty "models" array, so
      // clients always find the key.
      result.put("models", new ArrayList<>());
    }
    return result;
  }

  /**
   * Replaces the whole role set of a model: every existing maintainers row is deleted, then one
   * row is inserted per user and role pair. Duplicate roles in a user's collection are inserted
   * twice, and an empty map leaves the model with no roles.
   */
  @Override
  public void setWorkflowRoles(final long modelId, final Map<String, Collection<String>> userToRoles) {
    // The model id is joined into the SQL through prepareNativeSQL rather than bound with
    // setParameter.
    em.createNativeQuery(prepareNativeSQL(SQL_CLEAR_WORKFLOW_ROLES, "" + modelId)).executeUpdate();
    // Each user key is stored together with each of its roles; for example {"anna": ["approver",
    // "reviewer"]} produces two inserts.
    userToRoles.forEach((user, roles) -> roles.forEach(role -> {
      em.createNativeQuery(SQL_ADD_WORKFLOW_ROLE)
          .setParameter(1, modelId)
          .setParameter(2, user)
          .setParameter(3, role)
          .executeUpdate();
    }));
  }

  /**
   * Runs inside a transaction: DBModelService checks the supplied last-modified dates against the
   * model and its objects and applies the new state, throwing LockException or OutOfDateException
   * when that check or the lock fails.
   */
  @Override
  @TransactionRequired
  public void updateWorkflowState(final long repositoryID, final long modelID,
      final String newState, final String message,
      final Date modelLastModified,
      final Map<Long, Date> objectIDsToLastModified,
      boolean notify) throws LockException, OutOfDateException {
    DBModelService modelService = createService(DBModelService.class);
    modelService.updateWorkflowState(repositoryID, modelID, newState, message,
        modelLastModified, objectIDsToLastModified, notify);
    // Locks on the model are released only after the update returns normally; if the update
    // throws, this line is not reached.
    modelService.releaseLocksOnModels(new HashSet<>(Arrays.asList(modelID)));
  }

  /**
   * Builds one JsonData per model from the core result set, then adds expansions. Each expansion
   * costs one batched native query over all collected ids, so the number of queries depends on the
   * expansions requested, not on the number of models.
   */
  @SuppressWarnings("unchecked")
  private List<JsonData> buildModels(JPQLResultSet rs, Collection<String> expand, Long context,
      final long repositoryId) {
    // LinkedHashMap keeps models in result-set order, so the paging order of the list query
    // carries over to the output list.
    Map<Long, JsonData> result = new LinkedHashMap<>();
    // Collects only swimlane model ids, so the settings query runs solely for models that need it.
    List<Long> swimlaneModelIdList = new ArrayList<>();
    // Created once per call and shared by every attribute row, so formatting for the whole batch
    // uses one repository context.
    AttributeFormatter attributeFormatter = new AttributeFormatter(em, repositoryId);
    // The rs.next* reads must follow the column order of the api.model named queries exactly: id,
    // uuid, model type, revision, parent revision, lock flag, web id, prefix, state, dates, owner,
    // group, editor, language, title, six permission bits, group id, owner id.
    while (rs.nextRow()) {
      long id = rs.nextLong();
      // Rows sharing an id merge into one model object: each row adds its title under its own
      // language, while the scalar fields are rewritten from the latest row.
      JsonData model = result.computeIfAbsent(id, key -> new JsonData());
      model.put("id", id);
      model.put("uuid", rs.nextString());
      model.put("modelType", rs.nextString());
      // The stored revision is shifted by one before it is exposed; a stored 0 appears as revision
      // 1.
      model.put("revision", rs.nextInteger() + 1);
      putIfAvailable(model, "parentRevision", rs.nextInteger());
      model.put("revisionLocked", rs.nextBoolean());
      String webId = rs.nextString();
      // A null or blank web id falls back to the model uuid, so "webId" is always filled; a web id
      // of "  " gives the uuid.
      model.put("webId", webId != null && !webId.trim().isEmpty() ? webId : model.getString("uuid"));
      putIfAvailable(model, "prefix", rs.nextString());
      model.put("workflowState", rs.nextString());
      model.put("lastModified", zonedDateTimeStringOf(rs.nextDate()));
      model.put("created", zonedDateTimeStringOf(rs.nextDate()));
      // getUser and getGroup run one query each per row, so a page of n rows adds 2n user lookups
      // and up to n group lookups.
      model.put("owner", getUser(rs.nextString()));
      model.put("group", getGroup(rs.nextLong()));
      model.put("lastModifiedBy", getUser(rs.nextString()));
      // The language code read here keys the title map; a model with titles in two languages ends
      // up with two entries under "title".
      RestLocale lang = languageCode(rs.nextString());
      ((JsonData) model.computeIfAbsent("title", key -> new JsonData()))
          .put(lang.name(), rs.nextString());
      // The six booleans are read in owner read, owner write, group read, group write, all read,
      // all write order and also exposed packed as the integer from getInt.
      Permissions perms = new Permissions(
          rs.nextBoolean(),
          rs.nextBoolean(),
          rs.nextBoolean(),
          rs.nextBoolean(),
          rs.nextBoolean(),
          rs.nextBoolean());
      model.put("ownerRead", perms.isOwnerRead());
      model.put("ownerWrite", perms.isOwnerWrite());
      model.put("groupRead", perms.isGroupRead());
      model.put("groupWrite", perms.isGroupWrite());
      model.put("allRead", perms.isAllRead());
      model.put("allWrite", perms.isAllWrite());
      model.put("permissions", perms.getInt());
      model.put("groupId", rs.nextString());
      model.put("ownerId", rs.nextString());
      // A swimlane model gets an empty settings map here so that the settings loop below can
      // always fetch it with get, never checking for null.
      if ("SWIMLANE_MODEL".equals(model.getString("modelType"))) {
        swimlaneModelIdList.add(id);
        model.put("swimlaneSettings", new HashMap<>());
      }
    }
    // The settings query runs only when at least one swimlane model was found, which avoids an
    // empty IN list.
    if (!swimlaneModelIdList.isEmpty()) {
      if (context == null) {
        rs = new NativeQuery.Longs(em, SQL_MODEL_SWIMLANE_SETTINGS)
            .setListParam(1, swimlaneModelIdList)
            .getResultSet();
      } else {
        rs = new NativeQuery.Longs(em, SQL_MODEL_SWIMLANE_SETTINGS_CTX)
            .setListParam(1, swimlaneModelIdList)
            .setParam(2, context)
            .getResultSet();
      }
      // Builds swimlaneSettings as object type → related object type → {relationType, direction};
      // a row with no relation leaves an empty map for its object type.
      while (rs.nextRow()) {
        long modelId = rs.nextLong();
        String objectType = rs.nextString();
        String relationObjectType = rs.nextString();
        String relationType = rs.nextString();
        String direction = rs.nextString();
        // Map.of rejects null values, so relation rows must carry both edge_type and direction or
        // this line throws NullPointerException.
        if (relationObjectType != null) {
          ((Map<String, Object>) ((Map<String, Object>) ((Map<String, Object>) result.get(modelId)
              .get("swimlaneSettings"))
              .computeIfAbsent(objectType, key -> new HashMap<String, Object>()))
              .computeIfAbsent(relationObjectType, key -> new HashMap<String, Object>()))
              .putAll(Map.of("relationType", relationType,
                  "direction", direction));
        } else {
          ((Map<String, Object>) result.get(modelId).get("swimlaneSettings")).put(objectType, new HashMap<String, Object>());
        }
      }
    }
    // Snapshot of all model ids in insertion order, shared by the documents and objects queries.
    List<Long> idList = new ArrayList<>(result.keySet());
    // Every model gets an empty list first, so models without linked documents still return
    // "documents": [].
    if (expand.contains("documents")) {
      result.values().forEach(model -> model.put("documents", new ArrayList<JsonData>()));
      rs = new NativeQuery.Longs(em, SQL_MODEL_DOCS)
          .setListParam(1, idList)
          .getResultSet();
      while (rs.nextRow()) {
        long modelId = rs.nextLong();
        JsonData docId = new JsonData();
        docId.put("source", rs.nextString());
        docId.put("id", rs.nextString());
        ((List<JsonData>) result.get(modelId).get("documents")).add(docId);
      }
    }
    // Object ids come from the symbols placed on the model's vertices, so a model with no vertices
    // gets an empty list.
    if (expand.contains("objects")) {
      result.values().forEach(model -> model.put("objects", new ArrayList<Long>()));
      rs = new NativeQuery.Longs(em, SQL_MODEL_OBJECTS)
          .setListParam(1, idList)
          .getResultSet();
      while (rs.nextRow()) {
        long modelId = rs.nextLong();
        long objectId = rs.nextLong();
        ((List<Long>) result.get(modelId).get("objects")).add(objectId);
      }
    }
    // Vertices receive "properties" only when that expansion was also requested, which is why
    // buildVertices gets the whole expand set.
    if (expand.contains("vertices")) {
      buildVertices(result, expand);
    }
    if (expand.contains("edges")) {
      buildEdges(result, context);
    }
    if (expand.contains("attributes")) {
      buildAttributes(result, attributeFormatter);
    }
    // The model SVG is parsed and returned only when "revisionLogModelSvg" is requested together
    // with "revisionLog"; on its own it has no effect.
    if (expand.contains("revisionLog")) {
      buildRevisionLog(result, expand.contains("revisionLogModelSvg"));
    }
    if (expand.contains("workflowRoles")) {
      buildWorkflowRoles(result);
    }
    // Accepted even though "subscribers" is missing from EXPANSIONS, so clients learn of it only
    // through this code.
    if (expand.contains("subscribers")) {
      buildSubscribers(result);
    }
    if (expand.contains("pluginData")) {
      buildPluginData(result);
    }
    if (expand.contains("properties")) {
      buildProperties(result);
    }
    // The output list follows insertion order, one entry per distinct model id.
    return new ArrayList<>(result.values());
  }

  /**
   * Looks up a user by user_id and returns username, first and last name, or null when no row
   * matches.
   */
  private JsonData getUser(String uuid) {
    final JPQLResultSet rs = new JPQLResultSet(em.createNativeQuery(SQL_USERS)
        .setParameter(1, uuid)
        .getResultList());
    JsonData user = null;
    if (rs.nextRow()) {
      user = new JsonData();
      user.put("username", rs.nextString());
      user.put("firstName", rs.nextString());
      user.put("lastName", rs.nextString());
    }
    return user;
  }

  /**
   * Returns null for a null id without querying; otherwise it returns the group's id, uuid and
   * title (as "name"), or null when no group has that id.
   */
  private JsonData getGroup(Long id) {
    if (id == null) {
      return null;
    }
    final JPQLResultSet rs = new JPQLResultSet(em.createNativeQuery(
        prepareNativeSQL(SQL_CUSTOMER_GROUP, String.valueOf(id))).getResultList());
    JsonData group = null;
    if (rs.nextRow()) {
      group = new JsonData();
      group.put("id", rs.nextLong());
      group.put("uuid", rs.nextString());
      group.put("name", rs.nextString());
    }
    return group;
  }

  /**
   * Fills each model's "vertices" map keyed by the vertex id as a string. A side map from vertex
   * id to JsonData lets the later label, layer and property queries attach data without going
   * through the models again.
   */
  @SuppressWarnings("unchecked")
  private void buildVertices(Map<Long, JsonData> models, Collection<String> expand) {
    List<Long> modelIds = new ArrayList<>(models.keySet());
    // Models with no vertices keep this empty map, so clients always see the "vertices" key.
    models.values().forEach(model -> model.put("vertices", new JsonData()));
    Map<Long, JsonData> vertices = new HashMap<>();
    Set<Long> layerIds = new HashSet<>();
    JPQLResultSet rs = new NativeQuery.Longs(em, SQL_VERTICES)
        .setListParam(1, modelIds)
        .getResultSet();
    while (rs.nextRow()) {
      long id = rs.nextLong();
      final JsonData vertex = new JsonData();
      vertices.put(id, vertex);
      vertex.put("id", id);
      vertex.put("uuid", rs.nextString());
      ((JsonData) models.get(rs.nextLong())
          .get("vertices"))
          .put("" + id, vertex);
      vertex.put("object", rs.nextLong());
      vertex.put("x", rs.nextInteger());
      vertex.put("y", rs.nextInteger());
      vertex.put("width", rs.nextInteger());
      vertex.put("height", rs.nextInteger());
      vertex.put("owner", rs.nextBoolean());
      vertex.put("zOrder", rs.nextInteger());
      putIfAvailable(vertex, "fontName", rs.nextString());
      putIfAvailable(vertex, "fontSize", rs.nextInteger());
      putIfAvailable(vertex, "fontStyle", rs.nextInteger());
      putIfAvailable(vertex, "fontColor", rs.nextInteger());
      JsonData colorTransformer = new JsonData();
      putIfAvailable(colorTransformer, "rgb", rs.nextInteger());
      putIfAvailable(colorTransformer, "hue", rs.nextFloat());
      putIfAvailable(colorTransformer, "saturation", rs.nextFloat());
      putIfAvailable(colorTransformer, "brightness", rs.nextFloat());
      // The colour transform is added only when at least one of its four columns is non-null, so
      // untransformed vertices omit the key.
      if (!colorTransformer.isEmpty()) {
        vertex.put("colorTransformer", colorTransformer);
      }
      putIfAvailable(vertex, "image", rs.nextString());
      vertex.put("showLabel", rs.nextBoolean());
      vertex.put("frozen", rs.nextBoolean());
      putIfAvailable(vertex, "border", rs.nextString());
      // A vertex without a layer gets -1 as a marker; the layer pass below skips that marker and
      // replaces real layer ids.
      Long layer = rs.nextLong();
      if (layer != null) {
        vertex.put("layer", layer);
        layerIds.add(layer);
      } else {
        vertex.put("layer", -1L);
      }
      vertex.put("centerLabel", rs.nextBoolean());
      vertex.put("manualLabelColor", rs.nextBoolean());
    }
    
    // Vertex ids are collected before the label pass, and the same list is reused for the
    // properties query.
    List<Long> vertexIds = new ArrayList<>(vertices.keySet());
    vertices.values().forEach(vertex -> vertex.put("label", new JsonData()));
    rs = new NativeQuery.Longs(em, SQL_VERTEX_LABEL_BOUNDS)
        .setListParam(1, vertexIds)
        .getResultSet();
    // One row per vertex and language; each language's bounds become one entry in the vertex's
    // "label" map.
    while (rs.nextRow()) {
      final JsonData label = (JsonData) vertices.get(rs.nextLong()).get("label");
      RestLocale langCode = languageCode(rs.nextString());
      final JsonData bounds = new JsonData();
      label.put(langCode.name(), bounds);
      bounds.put("x", rs.nextInteger());
      bounds.put("y", rs.nextInteger());
      bounds.put("width", rs.nextInteger());
      bounds.put("height", rs.nextInteger());
    }
    // Runs only when some vertex has a layer, so no query is sent with an empty IN list.
    if (!layerIds.isEmpty()) {
      Map<Long, Long> layerToType = new HashMap<>();
      rs = new NativeQuery.Longs(em, SQL_VERTEX_LAYERS)
          .setListParam(1, layerIds)
          .getResultSet();
      while (rs.nextRow()) {
        layerToType.put(rs.nextLong(), rs.nextLong());
      }
      // Replaces each vertex's layer id with its layer type id; for example layer 12 whose
      // fk_layer_type is 3 is exposed as "layer": 3. A layer id not found in the query becomes
      // null.
      vertices.values().forEach(vertex -> {
        Long layerId = vertex.getLong("layer");
        if (layerId != -1L) {
          vertex.put("layer", layerToType.get(layerId));
        }
      });

    }
    // Vertex properties are grouped as provider (plugin uuid) → property name → value; a repeated
    // name under one provider keeps the last value read.
    if (expand.contains("properties")) {
      vertices.values().forEach(vertex -> vertex.put("properties", new JsonData()));
      rs = new NativeQuery.Longs(em, SQL_VERTEX_PROPERTIES)
          .setListParam(1, vertexIds)
          .getResultSet();
      while (rs.nextRow()) {
        JsonData allProps = (JsonData) vertices.get(rs.nextLong()).get("properties");
        final String provider = rs.nextString();
        final JsonData props = (JsonData) allProps.computeIfAbsent(provider, key -> new JsonData());
        props.put(rs.nextString(), rs.nextString());
      }
    }
  }

  /**
   * Fills each model's "edges" map keyed by edge id as a string, then adds label bounds, titles
   * and breakdowns through the side map of edges by id. The context is passed on so breakdowns can
   * be limited to that context.
   */
  @SuppressWarnings("unchecked")
  private void buildEdges(Map<Long, JsonData> models, Long context) {
    List<Long> modelIds = new ArrayList<>(models.keySet());
    models.values().forEach(model -> model.put("edges", new JsonData()));
    Map<Long, JsonData> edges = new HashMap<>();
    JPQLResultSet rs = new NativeQuery.Longs(em, SQL_EDGES)
        .setListParam(1, modelIds)
        .getResultSet();
    while (rs.nextRow()) {
      long id = rs.nextLong();
      final JsonData edge = new JsonData();
      edges.put(id, edge);
      edge.put("id", id);
      edge.put("uuid", rs.nextString());
      ((JsonData) models.get(rs.nextLong())
          .get("edges"))
          .put("" + id, edge);
      edge.put("from", rs.nextLong());
      edge.put("to", rs.nextLong());
      edge.put("edgeType", rs.nextString());
      putIfAvailable(edge, "fontName", rs.nextString());
      putIfAvailable(edge, "fontSize", rs.nextInteger());
      putIfAvailable(edge, "fontStyle", rs.nextInteger());
      putIfAvailable(edge, "fontColor", rs.nextInteger());
      edge.put("hideArrows", rs.nextBoolean());
      putIfAvailable(edge, "stroke", rs.nextString());
      putIfAvailable(edge, "points", rs.nextString());
      edge.put("router", rs.nextString());
      edge.put("rotateLabel", rs.nextBoolean());
    }
    
    // The edge id list drives the label, title and breakdown queries, so every edge gets those
    // keys even when no rows match.
    List<Long> edgeIds = new ArrayList<>(edges.keySet());
    edges.values().forEach(edge -> edge.put("label", new JsonData()));
    rs = new NativeQuery.Longs(em, SQL_EDGE_LABEL_BOUNDS)
        .setListParam(1, edgeIds)
        .getResultSet();
    while (rs.nextRow()) {
      final JsonData label = (JsonData) edges.get(rs.nextLong()).get("label");
      RestLocale langCode = languageCode(rs.nextString());
      final JsonData bounds = new JsonData();
      label.put(langCode.name(), bounds);
      bounds.put("x", rs.nextInteger());
      bounds.put("y", rs.nextInteger());
      bounds.put("width", rs.nextInteger());
      bounds.put("height", rs.nextInteger());
    }
    // Both title maps are created before the query, so an edge with no titles shows two empty maps
    // rather than missing keys.
    edges.values().forEach(edge -> {
      edge.put("title", new JsonData());
      edge.put("rawTitle", new JsonData());
    });
    rs = new NativeQuery.Longs(em, SQL_EDGE_TITLES)
        .setListParam(1, edgeIds)
        .getResultSet();
    while (rs.nextRow()) {
      long edgeId = rs.nextLong();
      final JsonData title = (JsonData) edges.get(edgeId).get("title");
      final JsonData rawTitle = (JsonData) edges.get(edgeId).get("rawTitle");
      RestLocale langCode = languageCode(rs.nextString());
      title.put(langCode.name(), rs.nextString());
      rawTitle.put(langCode.name(), rs.nextString());
    }
    // Breakdowns are built last and take the same edge map, adding a "breakdowns" list of model
    // uuids to every edge.
    buildBreakDowns(edges, context);
  }

  /**
   * Groups attribute text by attribute type id and language. Each type holds a "raw" map with the
   * stored text and a "str" map with the text converted by AttributeFormatter for that language.
   */
  @SuppressWarnings("unchecked")
  private void buildAttributes(final Map<Long, JsonData> models, AttributeFormatter attributeFormatter) {
    List<Long> modelIds = new ArrayList<>(models.keySet());
    models.values().forEach(model -> model.put("attributes", new JsonData()));
    JPQLResultSet rs = new NativeQuery.Longs(em, SQL_ATTRIBUTES)
        .setListParam(1, modelIds)
        .getResultSet();
    while (rs.nextRow()) {
      long modelId = rs.nextLong();
      long typeId = rs.nextLong();
      RestLocale langCode = languageCode(rs.nextString());
      String text = rs.nextString();
      // computeIfAbsent creates the per-type entry on the type's first row; later languages for
      // the same type reuse it.
      JsonData attributeByIdData = (JsonData) ((models.get(modelId)).object("attributes"))
          .computeIfAbsent("" + typeId, key -> new JsonData());
      JsonData attributeByIdRawData = (JsonData) attributeByIdData.computeIfAbsent("raw", key -> new JsonData());
      attributeByIdRawData.put(langCode.name(), text);
      JsonData attributeByIdStrData = (JsonData) attributeByIdData.computeIfAbsent("str", key -> new JsonData());
      // The formatter gets the type id and language, so the same raw text can render differently
      // per attribute type and locale.
      attributeByIdStrData.put(langCode.name(), attributeFormatter.getStringValue(typeId, langCode, text));
    }
  }

  /**
   * Builds each model's revision log from revision_log_item rows joined to their users. Items are
   * grouped by model, sorted by time, then attached, replacing the empty list set at the start.
   */
  private void buildRevisionLog(final Map<Long, JsonData> models, boolean includeModelSvg) {
    List<Long> modelIds = new ArrayList<>(models.keySet());
    models.values().forEach(model -> model.put("revisionLog", new ArrayList<>()));
    Map<Long, List<JsonData>> logItems = new HashMap<>();
    JPQLResultSet rs;
    // The query is chosen by includeModelSvg; the column layout read below is the same in both
    // branches.
    if (includeModelSvg) {
      rs = new NativeQuery.Longs(em, SQL_REVISION_LOG)
        .setListParam(1, modelIds)
        .getResultSet();
    } else {
      rs = new NativeQuery.Longs(em, SQL_REVISION_LOG_MODEL_SVG)
        .setListParam(1, modelIds)
        .getResultSet();
    }
    while (rs.nextRow()) {
      long modelId = rs.nextLong();
      JsonData logItem = new JsonData();
      String message = rs.nextString();
      String reason = rs.nextString();
      logItem.put("message", message);
      logItem.put("type", convertRevisionReason(reason));
      logItem.put("time", zonedDateTimeStringOf(rs.nextDate()));
      String modelSvg = rs.nextString();
      String workflowState = rs.nextString();
      // The stored model SVG is JSON text and is parsed into JsonData; a null stays null, and text
      // that fails to parse aborts the whole request with IllegalStateException.
      if (includeModelSvg) {
        if (modelSvg == null) {
          logItem.put("modelSvg", modelSvg);
        } else {
          try {
            logItem.put("modelSvg", new JsonData(modelSvg));
          } catch (ParseException e) {
            throw new IllegalStateException("Failed to deserialize model SVG.");
          }
        }
      }
      JsonData user = new JsonData();
      user.put("username", rs.nextString());
      user.put("firstName", rs.nextString());
      user.put("lastName", rs.nextString());
      logItem.put("user", user);
      // Unless model SVGs were requested, log items without a message that
      // record changes in an editable revision and carry a model SVG are skipped.
      if (includeModelSvg || (
          message != null ||
          !"EDITABLE".equals(workflowState) || 
          !"CHANGES_IN_REVISION".equals(reason) ||
          modelSvg == null))
        logItems.computeIfAbsent(modelId, id -> new ArrayList<JsonData>()).add(logItem);
    }
    // Sorting compares the "time" values, so items end up in ascending time order. Only models
    // with at least one kept item have their empty list replaced.
    logItems.entrySet().forEach(entry -> {
      Collections.sort(entry.getValue(),
          (a, b) -> a.<Date> getDate("time").compareTo(b.<Date> getDate("time")));
      models.get(entry.getKey()).put("revisionLog", entry.getValue());
    });
  }

  /**
   * Maps a stored reason to an API type: the locked-model reason becomes "approvedVersion", the
   * three new-model reasons become "newVersion", and any other reason becomes
   * "workflowStateChanged". A null reason throws NullPointerException, because a switch on a
   * String rejects null.
   */
  private String convertRevisionReason(String reason) {
    switch (reason) {
    case "LOCKED_MODEL_BY_USER":
      return "approvedVersion";
    case "NEW_MODEL_SYMBOL_RENAMED":
    case "NEW_MODEL_BY_USER":
    case "NEW_MODEL_CONTAINS_SYMBOL":
      return "newVersion";
    default:
      return "workflowStateChanged";
    }
  }

  /**
   * Collects role and user entries per model and attaches each model's list; models without
   * maintainers keep the empty list set at the start.
   */
  @SuppressWarnings("unchecked")
  private void buildWorkflowRoles(final Map<Long, JsonData> models) {
    List<Long> modelIds = new ArrayList<>(models.keySet());
    models.values().forEach(model -> model.put("workflowRoles", new ArrayList<>()));
    Map<Long, List<JsonData>> roleItems = new HashMap<>();
    JPQLResultSet rs = new NativeQuery.Longs(em, SQL_WORKFLOW_ROLES)
        .setListParam(1, modelIds)
        .getResultSet();
    while (rs.nextRow()) {
      long modelId = rs.nextLong();
      JsonData roleItem = new JsonData();
      roleItem.put("role", rs.nextString());
      final JsonData user = new JsonData();
      user.put("username", rs.nextString());
      user.put("firstName", rs.nextString());
      user.put("lastName", rs.nextString());
      roleItem.put("user", user);
      roleItems.computeIfAbsent(modelId, id -> new ArrayList<JsonData>()).add(roleItem);
    }
    // Replaces the empty list only for models that returned at least one maintainer row.
    roleItems.entrySet().forEach(e -> models.get(e.getKey()).put("workflowRoles", e.getValue()));
  }

  /**
   * Merges three subscriber sources into one list per model: e-mail subscribers first, then user
   * subscribers, then group subscribers. The "group" flag is true only for the third source.
   */
  @SuppressWarnings("unchecked")
  private void buildSubscribers(final Map<Long, JsonData> models) {
    List<Long> modelIds = new ArrayList<>(models.keySet());
    // Because the list is created here, the computeIfAbsent calls below always find it and append
    // in query order.
    models.values().forEach(model -> model.put("subscribers", new ArrayList<>()));
    JPQLResultSet rs = new NativeQuery.Longs(em, SQL_EMAIL_SUBSCRIBERS)
        .setListParam(1, modelIds)
        .getResultSet();
    while (rs.nextRow()) {
      long modelId = rs.nextLong();
      JsonData subscriber = new JsonData();
      subscriber.put("id", rs.nextLong());
      subscriber.put("email", rs.nextString());
      subscriber.put("firstName", rs.nextString());
      subscriber.put("lastName", rs.nextString());
      subscriber.put("userName", null);
      subscriber.put("group", false);
      List<JsonData> subscribers = (List<JsonData>) models.get(modelId)
          .computeIfAbsent("subscribers", key -> new ArrayList<JsonData>());
      subscribers.add(subscriber);
    }
    // Columns are read positionally in the same id, email, firstName, lastName order as the e-mail
    // query, with the user's fk_user column filling "userName".
    rs = new NativeQuery.Longs(em, SQL_USER_SUBSCRIBERS)
        .setListParam(1, modelIds)
        .getResultSet();
    while (rs.nextRow()) {
      long modelId = rs.nextLong();
      JsonData subscriber = new JsonData();
      subscriber.put("id", rs.nextLong());
      subscriber.put("email", rs.nextString());
      subscriber.put("firstName", rs.nextString());
      subscriber.put("lastName", rs.nextString());
      subscriber.put("userName", rs.nextString());
      subscriber.put("group", false);
      List<JsonData> subscribers = (List<JsonData>) models.get(modelId)
          .computeIfAbsent("subscribers", key -> new ArrayList<JsonData>());
      subscribers.add(subscriber);
    }
    // Group rows have four columns, so only id, email and firstName are read, and lastName and
    // userName are set to null.
    rs = new NativeQuery.Longs(em, SQL_GROUP_SUBSCRIBERS)
        .setListParam(1, modelIds)
        .getResultSet();
    while (rs.nextRow()) {
      long modelId = rs.nextLong();
      JsonData subscriber = new JsonData();
      subscriber.put("id", rs.nextLong());
      subscriber.put("email", rs.nextString());
      subscriber.put("firstName", rs.nextString());
      subscriber.put("lastName", null);
      subscriber.put("userName", null);
      subscriber.put("group", true);
      List<JsonData> subscribers = (List<JsonData>) models.get(modelId)
          .computeIfAbsent("subscribers", key -> new ArrayList<JsonData>());
      subscribers.add(subscriber);
    }
  }

  /**
   * Adds each model's root plugin data entries. Binary content is Base64-encoded for JSON and
   * omitted when null, while text content is always included, even when it is null.
   */
  @SuppressWarnings("unchecked")
  private void buildPluginData(final Map<Long, JsonData> models) {
    List<Long> modelIds = new ArrayList<>(models.keySet());
    models.values().forEach(model -> model.put("pluginData", new ArrayList<>()));
    Map<Long, List<JsonData>> dataItems = new HashMap<>();
    JPQLResultSet rs = new NativeQuery.Longs(em, SQL_PLUGIN_DATA)
        .setListParam(1, modelIds)
        .getResultSet();
    while (rs.nextRow()) {
      JsonData dataItem = new JsonData();
      long modelId = rs.nextLong();
      dataItem.put("modelId", modelId);
      dataItem.put("id", rs.nextLong());
      dataItem.put("uuid", rs.nextString());
      dataItem.put("provider", rs.nextString());
      dataItem.put("dataType", rs.nextString());
      // Base64 makes the bytes safe inside a JSON string; for example the bytes 0x01 0x02 encode
      // as "AQI=".
      byte[] binaryData = rs.nextByteArray();
      if (binaryData != null) {
        dataItem.put("binaryContent", Base64.getEncoder().encodeToString(binaryData));
      }
      dataItem.put("textContent", rs.nextString());
      // Always true, because SQL_PLUGIN_DATA selects only rows with is_root = 1.
      dataItem.put("root", true);
      dataItems.computeIfAbsent(modelId, id -> new ArrayList<JsonData>()).add(dataItem);
    }
    // Replaces the empty list only for models that have plugin data rows.
    dataItems.entrySet().forEach(e -> models.get(e.getKey()).put("pluginData", e.getValue()));
  }

  /**
   * Gives every edge a "breakdowns" list of the uuids of models that break it down. With a
   * context, only models in that context are returned.
   */
  @SuppressWarnings("unchecked")
  private void buildBreakDowns(Map<Long, JsonData> edges, Long context) {
    List<Long> edgeIds = new ArrayList<>(edges.keySet());
    edges.values().forEach(object -> object.put("breakdowns", new ArrayList<String>()));
    JPQLResultSet rs;
    // The context id is bound as a second parameter only in the context query, which joins
    // model_context_entry.
    if (context == null) {
      rs = new NativeQuery.Longs(em, SQL_EDGE_BREAKDOWNS)
          .setListParam(1, edgeIds)
          .getResultSet();
    } else {
      rs = new NativeQuery.Longs(em, SQL_EDGE_BREAKDOWNS_CTX)
          .setListParam(1, edgeIds)
          .setParam(2, context)
          .getResultSet();
    }
    while (rs.nextRow()) {
      long edgeId = rs.nextLong();
      String modelUUID = rs.nextString();
      ((List<String>) edges.get(edgeId).get("breakdowns")).add(modelUUID);
    }
  }

  /**
   * Groups model properties as provider (plugin uuid) → property name → value under "properties";
   * a model with no rows keeps an empty map.
   */
  private void buildProperties(final Map<Long, JsonData> models) {
    List<Long> modelIds = new ArrayList<>(models.keySet());
    models.values().forEach(model -> model.put("properties", new JsonData()));
    JPQLResultSet rs = new NativeQuery.Longs(em, SQL_PROPERTIES)
        .setListParam(1, modelIds)
        .getResultSet();
    while (rs.nextRow()) {
      final JsonData allProps = (JsonData) models.get(rs.nextLong()).get("properties");
      final String provider = rs.nextString();
      // A provider's map is created on its first row; a repeated property name for the same
      // provider overwrites the earlier value.
      final JsonData props = (JsonData) allProps.computeIfAbsent(provider, key -> new JsonData());
      props.put(rs.nextString(), rs.nextString());
    }
  }
}
