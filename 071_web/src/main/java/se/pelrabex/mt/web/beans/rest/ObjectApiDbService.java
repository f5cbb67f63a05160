/*
 * Builds the JSON form of repository objects for a REST API, either a single object by id or a
 * paged list scoped to a repository or to a context. A named query returns object rows, where one
 * object may appear in several rows, each with one language's title. buildObjects folds those rows
 * into one JsonData per id, kept in an id-keyed LinkedHashMap that preserves query order. Batch
 * native queries over the collected ids then add the owning model reference and each requested
 * expansion into that shared map. Any object the caller may not read is replaced by a placeholder
 * that keeps only its identity and title languages.
 */
package se.pelrabex.mt.web.beans.rest;

import jakarta.ejb.SessionContext;
import jakarta.persistence.Query;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import se.pelrabex.mt.rest.JsonData;
import se.pelrabex.mt.rest.ObjectApiService;
import se.pelrabex.mt.rest.RestLocale;
import se.pelrabex.mt.web.beans.Permissions;
import se.pelrabex.mt.web.beans.entities.SymbolEntity;
import se.pelrabex.mt.web.beans.plugins.attributes.AttributeFormatter;
import se.pelrabex.mt.web.beans.store.JPQLResultSet;
import se.pelrabex.mt.web.beans.store.NativeQuery;

/**
 * API service for objects.
 */
public class ObjectApiDbService extends AbstractApiDbService
                               implements ObjectApiService {

    /**
     * Comma-separated list of expansion names, echoed to clients under "expand". buildObjects also
     * honours "responsibleFor" when it is requested, although this list does not include it.
     */
    private static final String EXPANSIONS =
        "documents,attributes,properties,breakdowns,"+
        "models,pluginData";
    
    /**
     * Document links for a batch of objects. The link_pos ordering fixes the order of each
     * object's "documents" list.
     */
    private static final String SQL_OBJECT_DOCS =
        "SELECT     ol.fk_symbol, ol.source_id, ol.doc_id "+
        "FROM       object_link ol "+
        "WHERE      ol.fk_symbol IN ? "+
        "ORDER BY   ol.link_pos ASC";
    
    /**
     * Attribute texts per object, attribute type and language. A single description yields one row
     * per language it has text in.
     */
    private static final String SQL_ATTRIBUTES = 
        "SELECT    d.fk_symbol, d.fk_type, l.ikon, dl.description_text "+
        "FROM    description d, language_description dl, user_language l "+
        "WHERE    dl.fk_description = d.id AND "+
        "    dl.fk_language = l.id AND "+
        "    d.fk_symbol IN ?";

    /**
     * Plugin-scoped name/value properties for a batch of objects. The rows are grouped by
     * plugin_uuid into one map per provider.
     */
    private static final String SQL_PROPERTIES =
        "SELECT    p.fk_symbol, p.plugin_uuid, p.property_name, "+
        "p.property_value "+
        "FROM   symbol_property p "+
        "WHERE   p.fk_symbol IN ?";
    
    /**
     * Model UUIDs whose breakdowns reference the objects. DISTINCT collapses repeated breakdown
     * rows for the same object and model into one list entry.
     */
    private static final String SQL_OBJECT_BREAKDOWNS =
        "SELECT DISTINCT    bd.fk_symbol, m.uuid "+
        "FROM       model_breakdown bd, model m "+
        "WHERE      bd.fk_model = m.model_id AND "+
        "    bd.fk_symbol IS NOT NULL AND "+
        "    bd.fk_symbol IN ?";
    
    /**
     * Context-restricted form of the breakdown query. It keeps a breakdown only when the context
     * has an entry for a model whose uuid equals the breakdown model's uuid, so the returned
     * m2.uuid is always that same uuid.
     */
    private static final String SQL_OBJECT_BREAKDOWNS_CTX =
        "SELECT DISTINCT    bd.fk_symbol, m2.uuid "+
        "FROM       model_breakdown bd, model m1, "+
        "model_context_entry e, model m2 "+
        "WHERE      bd.fk_model = m1.model_id AND "+
        "    bd.fk_symbol IS NOT NULL AND "+
        "    bd.fk_symbol IN ? AND "+
        "    e.fk_context = ? AND "+
        "    e.fk_model = m2.model_id AND "+
        "    m1.uuid = m2.uuid";
    
    /**
     * Ids of the models in which each object has a vertex. DISTINCT keeps each model id once per
     * object.
     */
    private static final String SQL_OBJECT_MODELS =
        "SELECT DISTINCT    v.fk_symbol, v.fk_model "+
        "FROM       vertex v "+
        "WHERE      v.fk_symbol IN ?";

    /**
     * Context-restricted form of the model query. It keeps only models that have an entry in the
     * given context.
     */
    private static final String SQL_OBJECT_MODELS_CTX =
        "SELECT DISTINCT    v.fk_symbol, v.fk_model "+
        "FROM       vertex v, model_context_entry e "+        
        "WHERE      v.fk_symbol IN ? AND "+
        "    e.fk_context = ? AND "+
        "    e.fk_model = v.fk_model";
    
    /**
     * Root plugin data attached directly to an object. The IS NULL filters exclude rows that also
     * belong to a repository, snapshot, model or document.
     */
    private static final String SQL_PLUGIN_DATA =
        "SELECT    d.fk_symbol, d.id, d.uuid, d.plugin_uuid, d.data_key, "+
        "  d.content, d.text_content "+
        "FROM    plugin_data d "+
        "WHERE   d.is_root = 1 AND "+
        "    d.fk_repository IS NULL AND "+
        "    d.fk_snapshot IS NULL AND "+
        "    d.fk_model IS NULL AND "+
        "    d.fk_document IS NULL AND "+
        "    d.fk_symbol IS NOT NULL AND "+
        "    d.fk_symbol IN ?";
    
    /**
     * Looks up one user by user_id. getUser binds the value by splicing a quoted literal into the
     * statement.
     */
    private static final String SQL_USERS =
        "SELECT    user_id, first_name, last_name "+
        "FROM    users "+
        "WHERE    user_id = ?";

    private static final String SQL_CUSTOMER_GROUP =
        "SELECT    id, uuid, title "+
        "FROM    customer_group "+
        "WHERE    id = ?";
    
    /**
     * Owning model of each object, taken from the vertex marked as owner. Both the uuid and the
     * alt_id are read so that one can fall back to the other.
     */
    private static final String SQL_OWNING_MODEL_REFERENCE =
        "SELECT    v.fk_symbol, m.uuid, m.alt_id "+
        "FROM    model m, vertex v "+
        "WHERE    v.fk_symbol IN ? AND "+
        "    v.do_owner = 1 AND "+
        "    m.model_id = v.fk_model";

    /**
     * External documents for which each object is listed as the responsible party.
     */
    private static final String SQL_RESPONSIBLE_FOR = 
        "SELECT    fk_responsible, uuid "+
        "FROM    external_doc "+
        "WHERE    fk_responsible IN ?";
    
    public ObjectApiDbService(SessionContext ctx) {
        super(ctx);
    }

    @Override
    public JsonData getObject(
            long repositoryId, 
            long id, 
            String expand,
            Long context) {
        
        // find the object
        List<Object[]> row = 
            em.createNamedQuery("api.object.findSingle")
                .setParameter(1, id)
                .getResultList();
        
        // The named query matches on id alone, but may still return several rows for one object,
        // one per title language. buildObjects merges these rows, so index 0 is the only object it
        // returns.
        if (!row.isEmpty()) {
            JsonData object = 
                buildObjects(
                    new JPQLResultSet(row), 
                    expansions(
                        expand), 
                    context,
                    repositoryId)
                .get(0); 
            object.put("expand", EXPANSIONS);
            // The read check runs only after the full object is built. An unreadable object is
            // still returned as a placeholder, which keeps its id visible to the caller; null is
            // returned only when no row exists at all.
            if (isReadable(
                    SymbolEntity.class, repositoryId, id)) {
                return object;
            }
            return createUnreadableObject(object);
        }   
        return null;
    }

    @Override
    public JsonData getObjects(
            long repositoryId, 
            String expand, 
            Long context, 
            Integer startAt, 
            Integer maxResults) {
        
        Query q = null;
        long count;
        
        // Without a context, the listing covers the whole repository. With a context, it covers
        // only the context's objects, and repositoryId is then used only for attribute formatting
        // and read checks.
        if (context == null) {
            
            // count all objects in the repository
            count = 
                ((Number)em.createNamedQuery("api.object.count")
                    .setParameter(1, repositoryId)
                    .getSingleResult())
                        .longValue();
            // The count comes from its own query and ignores paging, so it gives the full total.
            // The page query is built only when that total is positive, which leaves q null for an
            // empty scope.
            if (count > 0) {
                q = 
                    em.createNamedQuery("api.object.find")
                        .setParameter(1, repositoryId);
            }
        } else {
            count = 
                ((Number)em.createNamedQuery("api.object.countCtx")
                    .setParameter(1, context)
                    .getSingleResult())
                        .longValue();
            if (count > 0) {
                q = 
                    em.createNamedQuery("api.object.findCtx")
                        .setParameter(1, context);
            }
        }
        // Paging is applied only when the caller supplies it. For example, startAt 20 with
        // maxResults 10 fetches result rows 20 to 29. Because the limit counts result rows, an
        // object that spans several language rows takes up more than one slot.
        if (q != null && startAt != null) {
            q.setFirstResult(startAt);
        }
        if (q != null && maxResults != null) {
            q.setMaxResults(maxResults);
        }
        
        JsonData result = createListResult(count, startAt, maxResults);
        result.put("expand", EXPANSIONS);
        if (q != null) {
            List<JsonData> objects = 
                buildObjects(
                    new JPQLResultSet(q.getResultList()), 
                    expansions(
                        expand), 
                    context,
                    repositoryId);
            // The list returned by filterReadable is kept as it stands. Whatever remains in
            // objects after removing those entries is appended as placeholders, so unreadable
            // objects come after readable ones on the page.
            List<JsonData> filtered = 
                filterReadable(repositoryId, objects);
            objects.removeAll(filtered);
            objects.forEach(
                object -> {
                    filtered.add(createUnreadableObject(object));
                });
            result.put("objects", filtered);
        } else {
            result.put("objects", new ArrayList<>());
        }
        return result;
    }
    
    private JsonData createUnreadableObject(JsonData object) {
        JsonData unreadableObject = new JsonData();
        unreadableObject.put("id", object.getLong("id"));
        unreadableObject.put("uuid", object.getString("uuid"));
        unreadableObject.put("objectType", "UNREADABLE"); 
        unreadableObject.put("revision", 0);
        unreadableObject.put("revisionLocked", false); 
        unreadableObject.put("variant", "UNREADABLE"); 
        // The uuid serves as the webId, matching the fallback buildObjects uses for a blank webId.
        unreadableObject.put("webId", object.getString("uuid")); 
        unreadableObject.put("owner", null); 
        unreadableObject.put("group", null); 
        // new Date(0L) is the Unix epoch. It is rendered in the server's default zone, so with a
        // UTC+1 default it reads 1970-01-01T01:00:00+01:00.
        unreadableObject.put(
            "created", 
            DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(
                ZonedDateTime.ofInstant(new Date(0L).toInstant(), 
                    ZoneId.systemDefault())));
        unreadableObject.put(
            "lastModified", 
            DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(
                ZonedDateTime.ofInstant(new Date(0L).toInstant(), 
                    ZoneId.systemDefault())));
        // The title maps are always present, because buildObjects creates them for every row it
        // reads. Each language key is kept but its value is blanked to "".
        unreadableObject.put("lastModifiedBy", null); 
        ((JsonData)object.get("title")).forEach(
            (lang, title) -> {
                ((JsonData)unreadableObject.computeIfAbsent(
                    "title", k->new JsonData()))
                        .put(lang, "");
            });
        ((JsonData)object.get("rawTitle")).forEach(
            (lang, title) -> {
                ((JsonData)unreadableObject.computeIfAbsent(
                    "rawTitle", k->new JsonData()))
                        .put(lang, "");
            });
        unreadableObject.put("permissions", 0); 
        unreadableObject.put("ownerRead", false); 
        unreadableObject.put("ownerWrite", false); 
        unreadableObject.put("groupRead", false); 
        unreadableObject.put("groupWrite", false); 
        unreadableObject.put("allRead", false); 
        unreadableObject.put("allWrite", false); 
        unreadableObject.put("owningModelRef", ""); 
        unreadableObject.put("documents", new ArrayList<>()); 
        unreadableObject.put("attributes", null); 
        unreadableObject.put("properties", null); 
        unreadableObject.put("breakdowns", new ArrayList<>());
        unreadableObject.put("models", new ArrayList<>());
        unreadableObject.put("pluginData", new ArrayList<>());
        unreadableObject.put("responsibleFor", new ArrayList<>());
        return unreadableObject;
    }
    
    /**
     * The rs columns must come in exactly the order the reads below consume them, because
     * JPQLResultSet is read positionally with nextRow and next*. When an id repeats, the same
     * JsonData is reused. Its scalar fields are rewritten with that row's values, while title and
     * rawTitle gain one entry for the row's language.
     */
    private List<JsonData> buildObjects(
            JPQLResultSet rs, 
            Collection<String> expand,
            Long context,
            long repositoryId) {

        Map<Long, JsonData> result = new LinkedHashMap<>();
        AttributeFormatter attributeFormatter = 
            new AttributeFormatter(em, repositoryId);
        
        while (rs.nextRow()) {
            long id = rs.nextLong();
            JsonData object = result.computeIfAbsent(id, k->new JsonData());
            object.put("id", id);
            object.put("uuid", rs.nextString());
            object.put("objectType", rs.nextString());
            // The stored revision is shifted by one, so a stored 0 is returned as 1.
            // parentRevision is passed through unchanged.
            object.put("revision", rs.nextInteger()+1);
            putIfAvailable(object, "parentRevision", rs.nextInteger());
            object.put("revisionLocked", rs.nextBoolean());
            putIfAvailable(object, "variant", rs.nextString());
            // A null or blank webId, for example "  ", falls back to the uuid read above. An
            // object therefore carries a webId whenever its uuid is not null.
            String webId = rs.nextString(); 
            putIfAvailable(
                object, 
                "webId", 
                (webId != null && !webId.trim().isEmpty()) 
                    ? webId 
                    : object.getString("uuid"));
            putIfAvailable(object, "prefix", rs.nextString());
            // getUser runs one query per row. A row whose owner or modifier has no matching user
            // is given a null user.
            object.put("owner", getUser(rs.nextString()));
            object.put("group", getGroup(rs.nextLong()));
            object.put("created", zonedDateTimeStringOf(rs.nextDate()));
            object.put("lastModified", zonedDateTimeStringOf(rs.nextDate()));
            object.put("lastModifiedBy", getUser(rs.nextString()));
            
            
            // Each row contributes its language's title and raw title. Two rows for the same
            // object in EN and SV produce title = {EN: ..., SV: ...}, keyed by the RestLocale
            // constant name.
            RestLocale lang = languageCode(rs.nextString());
            
            JsonData titles = 
                (JsonData)object.computeIfAbsent("title", k->new JsonData());
            titles.put(lang.name(), rs.nextString());
            
            JsonData rawTitles = 
                (JsonData)object.computeIfAbsent("rawTitle", k->new JsonData());
            rawTitles.put(lang.name(), rs.nextString());
            
            // The six flags are read in column order and passed positionally, so the query's
            // column order must match the parameter order of the Permissions constructor.
            Permissions perms = 
                new Permissions(
                    rs.nextBoolean(), 
                    rs.nextBoolean(), 
                    rs.nextBoolean(), 
                    rs.nextBoolean(), 
                    rs.nextBoolean(), 
                    rs.nextBoolean());
            object.put("ownerRead", perms.isOwnerRead());
            object.put("ownerWrite", perms.isOwnerWrite());
            object.put("groupRead", perms.isGroupRead());
            object.put("groupWrite", perms.isGroupWrite());
            object.put("allRead", perms.isAllRead());
            object.put("allWrite", perms.isAllWrite());
            object.put("permissions", perms.getInt());
        }
        
        // owning model references
        addOwningModelRefs(result);
        // Each builder overwrites its key on every object in the map, so it has to run after all
        // rows are merged. Builders for unrequested expansions never run, and those keys are left
        // off the objects.
        if (expand.contains("documents")) {
            buildDocuments(result);
        }
        // objects with object_type "TEXT" store their data in
        // the attributes map
        if (expand.contains("attributes")) {
            buildAttributes(result, attributeFormatter);            
        } else {
            // When attributes are not requested, only objects whose objectType is TEXT get an
            // "attributes" map, because their content lives there.
            buildAttributesForTextObjects(result, attributeFormatter);
        }
        if (expand.contains("properties")) {
            buildProperties(result);
        }
        if (expand.contains("breakdowns")) {
            buildBreakdowns(result, context);
        }
        if (expand.contains("models")) {
            buildModels(result, context);
        }
        if (expand.contains("pluginData")) {
            buildPluginData(result);
        }
        if (expand.contains("responsibleFor")) {
            buildResponsibleFor(result);
        }
        return new ArrayList<>(result.values());
    }
    
    /**
     * String.valueOf turns a null uuid into the text null, and doubling each single quote keeps
     * the value inside the quoted literal. Returns null when no user matches, otherwise username,
     * firstName and lastName.
     */
    private JsonData getUser(String uuid) {
        JPQLResultSet rs = 
            new JPQLResultSet(
                em.createNativeQuery(
                    prepareNativeSQL(
                        SQL_USERS, 
                        "'"+String.valueOf(uuid).replace("'", "''")+"'"))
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
     * A null group id skips the lookup and returns null. An id with no matching customer_group row
     * also yields null.
     */
    private JsonData getGroup(Long id) {
        if (id == null) {
            return null;
        }
        JPQLResultSet rs = 
            new JPQLResultSet(
                em.createNativeQuery(
                    prepareNativeSQL(
                        SQL_CUSTOMER_GROUP, 
                        String.valueOf(id)))
                    .getResultList());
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
     * Objects that have no owner vertex get no owningModelRef key at all. For the others the
     * alt_id is preferred, and the uuid is used when alt_id is null. If an object has several
     * owner vertices, the row read last wins.
     */
    private void addOwningModelRefs(
            Map<Long, JsonData> objects) {
                
        // owning model references
        List<Long> objectIds = new ArrayList<>(objects.keySet());
        JPQLResultSet rs = 
            new NativeQuery.Longs(
                em, 
                SQL_OWNING_MODEL_REFERENCE)
                    .setListParam(1, objectIds)
                    .getResultSet();
        while (rs.nextRow()) {
            long objectId = rs.nextLong();
            String owningModelUUID = rs.nextString();
            String owningModelRef = rs.nextString();
            objects.get(objectId).put(
                "owningModelRef", 
                owningModelRef != null 
                    ? owningModelRef 
                    : owningModelUUID);
        }
    }
    
    /**
     * Every object is first given an empty list, so those with no rows still serialise as []. Each
     * external_doc uuid is wrapped with a fixed source of "mt.documents".
     */
    private void buildResponsibleFor(
            Map<Long, JsonData> objects) {
                
        // responsible for
        List<Long> objectIds = new ArrayList<>(objects.keySet());
        objects.values().forEach(
            object -> {
                object.put(
                    "responsibleFor", 
                    new ArrayList<>());
            });
        JPQLResultSet rs = 
            new NativeQuery.Longs(
                em, 
                SQL_RESPONSIBLE_FOR)
                    .setListParam(1, objectIds)
                    .getResultSet();
        while (rs.nextRow()) {
            long objectId = rs.nextLong();
            JsonData docId = new JsonData();
            docId.put("source", "mt.documents");
            docId.put("id", rs.nextString());
            ((List)objects.get(objectId).get("responsibleFor")).add(docId);
        }
    }
    
    /**
     * Every object is first given an empty list, and rows then append {source, id} pairs. The
     * lists follow link_pos order because the query sorts on it.
     */
    private void buildDocuments(
            Map<Long, JsonData> objects) {
                
        List<Long> objectIds = new ArrayList<>(objects.keySet());
        objects.values().forEach(
            object -> {
                object.put(
                    "documents", 
                    new ArrayList<>());
            });
        JPQLResultSet rs = 
            new NativeQuery.Longs(
                em, 
                SQL_OBJECT_DOCS)
                    .setListParam(1, objectIds)
                    .getResultSet();
        while (rs.nextRow()) {
            long objectId = rs.nextLong();
            JsonData docId = new JsonData();
            docId.put("source", rs.nextString());
            docId.put("id", rs.nextString());
            ((List)objects.get(objectId).get("documents")).add(docId);
        }
    }
    
    /**
     * Expanded attributes are built for every object in the map, each starting from an empty map.
     */
    private void buildAttributes(
            Map<Long, JsonData> objects,
            AttributeFormatter attributeFormatter) {
        
        List<Long> objectIds = new ArrayList<>(objects.keySet());
        // keys:
        // - raw: attribute values in specific language
        // - str: string representations of values
        objects.values().forEach(
            object -> {
                object.put(
                    "attributes",
                    new JsonData());
            });
        buildAttributes(objectIds, objects, attributeFormatter);
    }

    /**
     * peek gives the matching objects an empty attributes map while their ids are collected.
     * Objects of other types get no attributes key.
     */
    private void buildAttributesForTextObjects(
            Map<Long, JsonData> objects,
            AttributeFormatter attributeFormatter) {

        List<Long> objectIds =
            objects.values().stream()
                .filter(
                    object -> "TEXT".equals(object.get("objectType")))
                .peek(
                    object -> object.put(
                        "attributes",
                        new JsonData()))
                .map(
                    object -> (Long)object.get("id"))
                .collect(Collectors.toList());

        buildAttributes(objectIds, objects, attributeFormatter);
    }
    
    /**
     * Builds the nested shape attributes["typeId"]["raw"|"str"][language]. For example, type 7
     * with EN text "5" is stored at attributes["7"]["raw"]["EN"] = "5", and the formatter's
     * rendering of "5" goes at attributes["7"]["str"]["EN"]. The caller must already have put an
     * attributes map on every id in objectIds, or the lookup below fails.
     */
    private void buildAttributes(
            List<Long> objectIds, 
            Map<Long, JsonData> objects, 
            AttributeFormatter attributeFormatter) {
        
        // keys:
        // - raw: attribute values in specific language
        // - str: string representations of values
        
        JPQLResultSet rs = 
            new NativeQuery.Longs(
                em,
                SQL_ATTRIBUTES)
                    .setListParam(1, objectIds)
                    .getResultSet();
        while (rs.nextRow()) {
            long objectId = rs.nextLong();
            long typeId = rs.nextLong();
            
            RestLocale langCode = languageCode(rs.nextString());
            String text = rs.nextString();
            
            // The type id becomes a string key, because a JSON object's keys are strings.
            JsonData attributeByIdData = 
                (JsonData)objects.get(objectId).object("attributes")
                    .computeIfAbsent("" + typeId, k->new JsonData());
            JsonData attributeByIdRawData = 
                (JsonData)attributeByIdData.computeIfAbsent("raw", k->new JsonData());             
            attributeByIdRawData.put(langCode.name(), text);

            JsonData attributeByIdStrData = 
                (JsonData)attributeByIdData.computeIfAbsent("str", k->new JsonData());            
            attributeByIdStrData.put(
                langCode.name(),
                attributeFormatter.getStringValue(
                    typeId, 
                    langCode, 
                    text));


        }
    }
    
    /**
     * The result nests as properties[plugin uuid][name] = value. A repeated name under the same
     * provider keeps the value from the row read last.
     */
    private void buildProperties(
            Map<Long, JsonData> objects) {
        
        List<Long> objectIds = new ArrayList<>(objects.keySet());
        objects.values().forEach(
            object -> {
                object.put(
                    "properties", 
                    new JsonData());
            });
        JPQLResultSet rs = 
            new NativeQuery.Longs(
                em,
                SQL_PROPERTIES)
                    .setListParam(1, objectIds)
                    .getResultSet();
        while (rs.nextRow()) {
            JsonData allProps = (JsonData)objects.get(rs.nextLong()).get("properties");
            String provider = rs.nextString();
            JsonData props = (JsonData)allProps.computeIfAbsent(
                provider, 
                k->new JsonData());
            // The two reads run in argument order, name first and then value, which matches the
            // column order.
            props.put(
                // name
                rs.nextString(), 
                // value
                rs.nextString());
        }
    }
    
    /**
     * Every object starts with an empty list of model UUIDs. When a context is given, the query is
     * restricted to that context's models.
     */
    private void buildBreakdowns(
            Map<Long, JsonData> objects, Long context) {
        
        List<Long> objectIds = new ArrayList<>(objects.keySet());
        objects.values().forEach(
            object -> {
                object.put(
                    "breakdowns", 
                    new ArrayList<>());
            });
        JPQLResultSet rs;
        if (context == null) {
            rs = 
                new NativeQuery.Longs(
                    em,
                    SQL_OBJECT_BREAKDOWNS)
                        .setListParam(1, objectIds)
                        .getResultSet();
        } else {
            rs =
                new NativeQuery.Longs(
                    em,
                    SQL_OBJECT_BREAKDOWNS_CTX)
                        .setListParam(1, objectIds)
                        .setParam(2, context)
                        .getResultSet();
        }
        while (rs.nextRow()) {
            long objectId = rs.nextLong();
            
            String modelUUID = rs.nextString();
            ((List)objects.get(objectId).get("breakdowns")).add(modelUUID);
        }
    }
    
    /**
     * Unlike breakdowns, this list holds numeric model ids rather than UUIDs. When a context is
     * given, only models listed in that context are kept.
     */
    private void buildModels(
            Map<Long, JsonData> objects, Long context) {
        
        List<Long> objectIds = new ArrayList<>(objects.keySet());
        objects.values().forEach(
            object -> {
                object.put(
                    "models", 
                    new ArrayList<>());
            });
        JPQLResultSet rs;
        if (context == null) {
            rs = 
                new NativeQuery.Longs(
                    em, 
                    SQL_OBJECT_MODELS)
                    .setListParam(1, objectIds)
                    .getResultSet();
        } else {
            rs =
                new NativeQuery.Longs(
                    em,
                    SQL_OBJECT_MODELS_CTX)
                        .setListParam(1, objectIds)
                        .setParam(2, context)
                        .getResultSet();
        }
        while (rs.nextRow()) {
            long objectId = rs.nextLong();
            long modelId = rs.nextLong();
            ((List)objects.get(objectId).get("models")).add(modelId);
        }
    }

    /**
     * Every object starts with an empty list. The rows are grouped per object in dataItems, and
     * each non-empty group then replaces that object's list, so objects with no data keep [].
     */
    @SuppressWarnings("unchecked")
    private void buildPluginData(
            Map<Long, JsonData> objects) {
        
        List<Long> objectIds = new ArrayList<>(objects.keySet());
        objects.values().forEach(
            object -> {
                object.put(
                    "pluginData", 
                    new ArrayList<>());
            });
        Map<Long, List<JsonData>> dataItems = new HashMap<>();
        JPQLResultSet rs = 
            new NativeQuery.Longs(
                em, 
                SQL_PLUGIN_DATA)
                    .setListParam(1, objectIds)
                    .getResultSet();
        while (rs.nextRow()) {
            JsonData dataItem = new JsonData();
            long objectId = rs.nextLong();
            dataItem.put("objectId", objectId);
            dataItem.put("id", rs.nextLong());
            dataItem.put("uuid", rs.nextString());
            dataItem.put("provider", rs.nextString());
            dataItem.put("dataType", rs.nextString());
            // Binary content is Base64-encoded and included only when present. textContent is
            // always put, even when it is null.
            byte[] binaryData = rs.nextByteArray();
            if (binaryData != null) {
                dataItem.put(
                    "binaryContent", 
                    Base64.getEncoder().encodeToString(binaryData));
            }
            dataItem.put("textContent", rs.nextString());
            // Always true, because the query only selects rows with is_root = 1.
            dataItem.put("root", true);
            
            dataItems.computeIfAbsent(objectId, id->new ArrayList<>())
                .add(dataItem);
        }
        dataItems.entrySet().forEach(
            e -> objects.get(e.getKey()).put("pluginData", e.getValue()));
    }
}
