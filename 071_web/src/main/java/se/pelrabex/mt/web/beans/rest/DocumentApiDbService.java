/*
 * Serves the documents linked into a repository, using named queries and native SQL run through
 * NativeQuery.Strings. A document is keyed by a source id and a document id. buildDocuments groups
 * rows by both, then optionally adds basic details for the mt.documents source and, for the usages
 * expansion, the model and symbol ids that link to each document. A context id narrows every usage
 * lookup to the models recorded for that context. getDocumentUsages builds the same model and
 * object lists as a nested source-to-document map.
 */
package se.pelrabex.mt.web.beans.rest;

import jakarta.ejb.SessionContext;
import jakarta.persistence.Query;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import se.pelrabex.mt.rest.DocumentApiService;
import se.pelrabex.mt.rest.JsonData;
import se.pelrabex.mt.rest.RestLocale;
import se.pelrabex.mt.web.beans.store.JPQLResultSet;
import se.pelrabex.mt.web.beans.store.NativeQuery;

public class DocumentApiDbService extends AbstractApiDbService implements DocumentApiService {

    /**
     * Only usages is advertised in the expand field, though buildDocuments also honours
     * basicDocuments.
     */
    private static final String EXPANSIONS = "usages";

    /**
     * Model links for one source: in buildDocuments the quoted ? is bound to the source id by
     * setParam(1) and IN ? to the document ids by setListParam(2).
     */
    private static final String SQL_DOC_MODELS = "SELECT     "
            + "ol.doc_id, "
            + "ol.fk_model "
            + "FROM       "
            + "object_link ol "
            + "WHERE      "
            + "ol.source_id = '?' AND    "
            + "ol.doc_id IN ? AND    "
            + "ol.fk_model is not null";

    /**
     * Gives one row per document and language; the column order matches the eight reads in
     * basicDocumentsExpand.
     */
    private static final String SQL_DOC_BASIC = "SELECT    "
        + "ed.uuid, "
        + "ed.document_data_type, "
        + "ed.icon_url, "
        + "ed.show_in_panel, "
        + "ed.short_id, "
        + "led.title, "
        + "led.xml_data ,"
        + "ul.ikon "
        + "FROM    "
        + "external_doc ed "
        + "INNER JOIN    "
        + "language_external_doc led "
        + " ON ed.id = led.fk_external_doc "
        + "INNER JOIN    "
        + "user_language ul "
        + "ON led.fk_language=ul.id "
        + "WHERE    "
        + "ed.uuid IN ?";

    /**
     * Like SQL_DOC_MODELS but keeps only models entered in the given context; the placeholders
     * take context, source and ids in that order.
     */
    private static final String SQL_DOC_MODELS_CTX = "SELECT     "
            + "ol.doc_id, "
            + "ol.fk_model "
            + "FROM       "
            + "object_link ol, "
            + "model_context_entry e "
            + "WHERE      "
            + "ol.fk_model = e.fk_model AND    "
            + "e.fk_context = ? AND    "
            + "ol.source_id = '?' AND    "
            + "ol.doc_id IN ?";

    /**
     * Object links are the rows whose fk_symbol is set, each giving a document id and a symbol id.
     */
    private static final String SQL_DOC_OBJECTS = "SELECT        "
            + "ol.doc_id, "
            + "ol.fk_symbol "
            + "FROM          "
            + "object_link ol "
            + "WHERE         "
            + "ol.source_id = '?' AND    "
            + "ol.doc_id IN ? AND    "
            + "ol.fk_symbol is not null";

    /**
     * A symbol counts when one of its vertices lies in a model of the context; DISTINCT keeps a
     * symbol found through several vertices from being listed twice for the same document.
     */
    private static final String SQL_DOC_OBJECTS_CTX = "SELECT DISTINCT       "
            + "ol.doc_id, "
            + "ol.fk_symbol "
            + "FROM                  "
            + "object_link ol, "
            + "symbol s, "
            + "vertex v, "
            + "model_context_entry e "
            + "WHERE                 "
            + "e.fk_context = ? AND    "
            + "s.id = ol.fk_symbol AND    "
            + "v.fk_symbol = s.id AND    "
            + "v.fk_model = e.fk_model AND    "
            + "ol.source_id = '?' AND    "
            + "ol.doc_id IN ?";

    /*
     *   C O N S T R U C T O R
     */
    public DocumentApiDbService(SessionContext ctx) {
        super(ctx);
    }

    /*
     *   D O C U M E N T S
     */
    @Override
    public JsonData getDocument(long repositoryId, String uuid, String expand, Long context) {
        // The lookup binds only the uuid; its rows carry the source id and document id that
        // buildDocuments reads.
        List<Object[]> row = em
                .createNamedQuery("api.doc.findSingle")
                .setParameter(1, uuid)
                .getResultList();

        if (!row.isEmpty()) {
            JsonData doc = buildDocuments(
                    new JPQLResultSet(row), expansions(expand), context).get(0);
            doc.put("expand", EXPANSIONS);
            return doc;
        } else {
            return null;
        }
    }

    @Override
    public JsonData getDocuments(long repositoryId, String expand, Long context, Integer startAt, Integer maxResults) {
        // Without a context the named query filters by repository; with one, the context id is
        // bound to both parameters of api.doc.findCtx.
        Query q = context == null
                ? em.createNamedQuery("api.doc.find")
                        .setParameter(1, repositoryId)
                : em.createNamedQuery("api.doc.findCtx")
                        .setParameter(1, context)
                        .setParameter(2, context);

        // Paging is done by the database through setFirstResult and setMaxResults.
        if (startAt != null) {
            q.setFirstResult(startAt);
        }

        if (maxResults != null) {
            q.setMaxResults(maxResults);
        }

        List resultList = q.getResultList();
        // total is the size of the fetched page, not of all matches: with 25 matching documents
        // and maxResults 10 it is 10.
        JsonData result = createListResult(resultList.size(), startAt, maxResults);
        result.put("expand", EXPANSIONS);
        result.put("documents", buildDocuments(new JPQLResultSet(resultList), expansions(expand), context));
        return result;
    }

    @Override
    public JsonData getDocumentUsages(long repositoryId, Long context) {
        // Nested by source id, then document id, then a pair whose key holds model ids and whose
        // value holds object ids.
        Map<String, Map<String, Map.Entry<List<Long>, List<Long>>>> usages = new HashMap<>();

        List<Object[]> models;
        if (context == null) {
            models = em
                    .createNamedQuery("api.doc.modelUsages")
                    .setParameter(1, repositoryId)
                    .getResultList();
        } else {
            models = em
                    .createNamedQuery("api.doc.modelUsagesCtx")
                    .setParameter(1, context)
                    .getResultList();
        }
        // Model rows are (source, document id, model id). The pair is created on first sight, so a
        // document found only here still gets an empty objects list.
        models.forEach((row) -> {
            // decompose row
            String source = (String)row[0];
            String id = (String)row[1];
            long model = (Long)row[2];

            // add
            usages
                    .computeIfAbsent(source, (key) -> new HashMap<>())
                    .computeIfAbsent(id, (key) -> new AbstractMap.SimpleEntry<>(new ArrayList<>(), new ArrayList<>()))
                    .getKey().add(model);
        });

        List<Object[]> objects;
        if (context == null) {
            objects = em
                    .createNamedQuery("api.doc.objectUsages")
                    .setParameter(1, repositoryId)
                    .getResultList();
        } else {
            objects = em
                    .createNamedQuery("api.doc.objectUsagesCtx")
                    .setParameter(1, context)
                    .getResultList();
        }
        // Object rows have the same shape and fill the value side, reusing pairs made by the model
        // pass.
        objects.forEach((row) -> {
            // decompose row
            String source = (String)row[0];
            String id = (String)row[1];
            long object = (Long)row[2];

            // add
            usages
                    .computeIfAbsent(source, (key) -> new HashMap<>())
                    .computeIfAbsent(id, (key) -> new AbstractMap.SimpleEntry<>(new ArrayList<>(), new ArrayList<>()))
                    .getValue().add(object);
        });

        // build result
        JsonData result = new JsonData();
        // Output is nested JSON, source to document id to models and objects, in HashMap order.
        usages.forEach((source, sourceUsages) -> {
            JsonData sourceJson = new JsonData();
            result.put(source, sourceJson);

            sourceUsages.forEach((id, docUsages) -> {
                JsonData docJson = new JsonData();
                sourceJson.put(id, docJson);

                docJson.put("models", docUsages.getKey());
                docJson.put("objects", docUsages.getValue());
            });
        });
        return result;
    }

    /*
     *  U T I L I T I E S
     */
    private List<JsonData> buildDocuments(JPQLResultSet rs, Collection<String> expand, Long context) {
        // Each row gives a source id and then a document id; grouping by both collapses repeated
        // rows into one JsonData per document.
        Map<String, Map<String, JsonData>> docMap = new HashMap<>();
        while (rs.nextRow()) {
            String sourceId = rs.nextString();
            String docId = rs.nextString();

            JsonData doc = docMap
                           .computeIfAbsent(sourceId, (key) -> new HashMap<>())
                           .computeIfAbsent(docId, (key) -> new JsonData());

            doc.put("source", sourceId);
            doc.put("id", docId);
        }
        // Get basic document detail as expand
        if (expand.contains("basicDocuments")) {
            // Runs before the usages step and touches only documents of the mt.documents source.
            basicDocumentsExpand(docMap);
        }


        // handle expansions
        if (expand.contains("usages")) {
            // Fill with empty lists
            docMap.values().stream()
                    .flatMap(map -> map.values().stream())
                    .forEach((doc) -> {
                        // Every document gets empty lists first, so one with no links still
                        // carries models and objects arrays, and the casts below always find a
                        // list.
                        doc.put("models", new ArrayList<>());
                        doc.put("objects", new ArrayList<>());
                    });

            // fill with collections of document usages
            docMap.forEach((source, sourceDocs) -> {
                Collection<String> idList = sourceDocs.keySet();

                JPQLResultSet usageResult;

                // get model usages
                if (context == null)
                    usageResult = new NativeQuery.Strings(em, SQL_DOC_MODELS)
                            .setParam(1, source)
                            .setListParam(2, idList)
                            .getResultSet();
                else
                    usageResult = new NativeQuery.Strings(em, SQL_DOC_MODELS_CTX)
                            .setParam(1, context)
                            .setParam(2, source)
                            .setListParam(3, idList)
                            .getResultSet();

                // Each row is (document id, model id); a document with several links gets several
                // entries.
                while (usageResult.nextRow()) {
                    String docId = usageResult.nextString();
                    long modelId = usageResult.nextLong();
                    ((List<Long>)sourceDocs.get(docId).get("models")).add(modelId);
                }

                // get object usages
                if (context == null)
                    usageResult = new NativeQuery.Strings(em, SQL_DOC_OBJECTS)
                            .setParam(1, source)
                            .setListParam(2, idList)
                            .getResultSet();
                else
                    usageResult = new NativeQuery.Strings(em, SQL_DOC_OBJECTS_CTX)
                            .setParam(1, context)
                            .setParam(2, source)
                            .setListParam(3, idList)
                            .getResultSet();

                // Each row is (document id, symbol id), appended to that document's objects list.
                while (usageResult.nextRow()) {
                    String docId = usageResult.nextString();
                    long objectId = usageResult.nextLong();
                    ((List<Long>)sourceDocs.get(docId).get("objects")).add(objectId);
                }
            });
        }

        // The flat list follows HashMap iteration order, not the order the query returned.
        return docMap.values().stream()
                .flatMap((sourceDocs) -> sourceDocs.values().stream())
                .collect(Collectors.toList());
    }

    private void basicDocumentsExpand(Map<String, Map<String, JsonData>> docMap) {

        // Only this source's documents get basic details; other sources are left unchanged.
        String source = "mt.documents"; // TODO: constant
        Map<String, JsonData> sourceDocs = docMap.get(source);

        // Bail if no documents are found
        if (sourceDocs == null || sourceDocs.size() <= 0) return;

        JPQLResultSet basicDocumentsResult = new NativeQuery.Strings(em, SQL_DOC_BASIC)
                .setListParam(1, sourceDocs.keySet())
                .getResultSet();

        // For each doc id get basic document details
        HashMap<String, JsonData> basicDocuments = new HashMap<>();
        // Reads the eight SQL_DOC_BASIC columns in order; the language column becomes a combined
        // ISO code that keys titles and contents.
        while (basicDocumentsResult.nextRow()) {

            String docId = basicDocumentsResult.nextString();
            String type = basicDocumentsResult.nextString();
            String iconURL = basicDocumentsResult.nextString();
            Boolean showInPanel = basicDocumentsResult.nextBoolean();
            String prefix = basicDocumentsResult.nextString();
            String title = basicDocumentsResult.nextString();
            String xmlData = basicDocumentsResult.nextString();
            String languageIcon = basicDocumentsResult.nextString();
            String locale = RestLocale.fromMTLocale(languageIcon).getCombinedISOCode();

            // The first row for a document sets type, icon, showInPanel and prefix and starts both
            // locale maps. Later rows only add locales, so those other fields keep the first row's
            // values. Example: two language rows give titles and contents with two entries each.
            if (basicDocuments.containsKey(docId)) {
                JsonData entry = basicDocuments.get(docId);
                ((Map<String, String>)entry.get("titles")).put(locale, title);
                ((Map<String, String>)entry.get("contents")).put(locale, xmlData);
            } else {
                JsonData basicDoc = new JsonData();
                basicDoc.put("type", type);
                basicDoc.put("icon", iconURL);
                basicDoc.put("showInPanel", showInPanel);
                basicDoc.put("prefix", prefix);
                basicDoc.put("titles", new HashMap<String, String>() {{ put(locale, title); }});
                basicDoc.put("contents", new HashMap<String, String>() {{ put(locale, xmlData); }});
                basicDocuments.put(docId, basicDoc);
            }

        }

        // Add basic document details
        for (Map.Entry<String, JsonData> entry: basicDocuments.entrySet()) {
            // Each docId came from the IN list of sourceDocs keys, so get finds it; putAll adds
            // the basic fields beside source and id.
            String docId = entry.getKey();
            JsonData basicDocData = entry.getValue();
            sourceDocs.get(docId).putAll(basicDocData);
        }
    }
}
