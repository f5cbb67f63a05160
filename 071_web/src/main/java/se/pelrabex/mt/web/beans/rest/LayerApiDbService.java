/*
 * Reads a repository's layers, either one by id or all of them, through named queries and turns
 * the rows into JSON. Both paths share buildLayers, which merges rows by layer id in first-seen
 * order; each language yields its own row, and each row adds one entry to the layer's "title"
 * object. getLayers wraps the list with createListResult and adds it under "layers". getLayer
 * returns the first built layer, or null when the query returns no rows.
 */
package se.pelrabex.mt.web.beans.rest;

import jakarta.ejb.SessionContext;
import jakarta.persistence.Query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import se.pelrabex.mt.rest.JsonData;
import se.pelrabex.mt.rest.LayerApiService;
import se.pelrabex.mt.rest.RestLocale;
import se.pelrabex.mt.web.beans.store.JPQLResultSet;

/**
 * Provides JPA functionality
 */
public class LayerApiDbService extends AbstractApiDbService implements LayerApiService {
    /** The expansions */
    private static final String EXPANSIONS ="";

    /**
     * Creates the bean
     * 
     * @param ctx the bean context
     */
    public LayerApiDbService(SessionContext ctx) {
        super(ctx);
    }

    @Override
    public JsonData getLayer(long repositoryId, long id) {
        @SuppressWarnings("unchecked")
        List<Object[]> row = em.createNamedQuery("api.layer.findSingle").setParameter(1, repositoryId).setParameter(2, id).getResultList();
        // Any non-empty result is accepted, because one layer can span several rows (one per title
        // language), and buildLayers merges them into the single entry at index 0.
        if (!row.isEmpty()) {
            JsonData doc = buildLayers(new JPQLResultSet(row)).get(0);
            doc.put("expand", EXPANSIONS);
            return doc;
        }
        return null;
    }

    @Override
    public JsonData getLayers(long repositoryId) {
        Query q = em.createNamedQuery("api.layer.find").setParameter(1, repositoryId);
        List<JsonData> fields = buildLayers(new JPQLResultSet(q.getResultList()));
        // The count passed in is the number of merged layers, not the number of rows.
        JsonData result = createListResult(fields.size(), null, null);
        result.put("expand", EXPANSIONS);
        result.put("layers", fields);
        return result;
    }

    /**
     * Builds the layers
     * 
     * @param rs the result set
     * @return the layers
     */
    private List<JsonData> buildLayers(JPQLResultSet rs) {
        Map<Long, JsonData> result = new LinkedHashMap<>();
        while (rs.nextRow()) {
            // Columns are read in a fixed order: id, uuid, zOrder, modelType, object type string,
            // icon, language code, title. A repeated id writes the same scalar values again and
            // adds one more title entry.
            long id = rs.nextLong();
            JsonData attribute = result.computeIfAbsent(id, key -> new JsonData());
            attribute.put("id", id);
            attribute.put("uuid", rs.nextString());
            attribute.put("zOrder", rs.nextInteger());
            attribute.put("modelType", rs.nextString());
            attribute.put("objectTypes", objectTypes(rs.nextString()));
            attribute.put("icon", rs.nextString());
            RestLocale lang = languageCode(rs.nextString());
            ((JsonData) (attribute.computeIfAbsent("title", key -> new JsonData()))).put(lang.name(), rs.nextString());
        }
        return new ArrayList<>(result.values());
    }

    /**
     * Retrieves the object types
     * 
     * @param value the value(s)
     * @return the object types
     */
    private List<String> objectTypes(String value) {
        // A null column gives an empty list, so "objectTypes" is always a list.
        if (value == null) {
            return new ArrayList<>();
        } else {
            // The value is split on semicolons and empty pieces are dropped. Example: ";a;;b"
            // splits to "", "a", "", "b" and yields [a, b].
            return Arrays.asList(value.split(";")).stream().filter(it -> !it.isEmpty()).collect(Collectors.toList());
        }
    }
}
