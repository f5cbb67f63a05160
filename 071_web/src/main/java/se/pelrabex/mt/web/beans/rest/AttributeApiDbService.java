/*
 * Answers attribute requests for a repository from two named queries that return one row per
 * attribute and language. buildAttributes folds those rows into one JsonData per attribute in
 * query order. Both public methods tag the result with an empty expand value.
 */
package se.pelrabex.mt.web.beans.rest;

import jakarta.ejb.SessionContext;
import jakarta.persistence.Query;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import se.pelrabex.mt.rest.AttributeApiService;
import se.pelrabex.mt.rest.JsonData;
import se.pelrabex.mt.rest.RestLocale;
import se.pelrabex.mt.web.beans.store.JPQLResultSet;

public class AttributeApiDbService extends AbstractApiDbService implements AttributeApiService {

    /**
     * No expansions are offered, so "expand" is always reported as an empty string.
     */
    private static final String EXPANSIONS = "";

    public AttributeApiDbService(SessionContext ctx) {
        super(ctx);
    }

    @Override
    public JsonData getAttribute(long repositoryId, long id) {
        List<Object[]> row = em
                .createNamedQuery("api.attribute.findSingle")
                .setParameter(1, repositoryId)
                .setParameter(2, id)
                .getResultList();

        if (!row.isEmpty()) {
            // One attribute can come back as several rows, one per language; buildAttributes
            // merges them, so the first element holds every language.
            JsonData doc = buildAttributes(new JPQLResultSet(row)).get(0);
            doc.put("expand", EXPANSIONS);
            return doc;
        } else {
            return null;
        }
    }

    @Override
    public JsonData getAttributes(long repositoryId) {
        Query q = em
                .createNamedQuery("api.attribute.find")
                .setParameter(1, repositoryId);

        List<JsonData> fields = buildAttributes(new JPQLResultSet(q.getResultList()));

        // No paging is applied here, so total is the number of attributes built.
        JsonData result = createListResult(fields.size(), null, null);
        result.put("expand", EXPANSIONS);
        result.put("attributes", fields);
        return result;
    }

    /*
     *   U T I L I T I E S
     */
    private List<JsonData> buildAttributes(JPQLResultSet rs) {
        // Each row is read in the order id, uuid, dataType, inputType, icon, locale name, title,
        // refinement, and the next* calls must keep that order. Example: two rows for id 7 in
        // different languages give one attribute 7 whose common fields are written twice with the
        // row values, and whose title and refinement maps each hold two entries keyed by
        // RestLocale name.
        Map<Long, JsonData> result = new LinkedHashMap<>();
        while(rs.nextRow()) {
            long id = rs.nextLong();

            JsonData attribute = result.computeIfAbsent(id, (key) -> new JsonData());

            // handle common fields
            attribute.put("id", id);
            attribute.put("uuid", rs.nextString());
            attribute.put("dataType", rs.nextString());
            attribute.put("inputType", rs.nextString());
            attribute.put("icon", rs.nextString());

            // handle localized fields
            RestLocale lang = languageCode(rs.nextString());

            ((JsonData)attribute.computeIfAbsent("title", (key) -> new JsonData()))
                    .put(lang.name(), rs.nextString());

            ((JsonData)attribute.computeIfAbsent("refinement", (key) -> new JsonData()))
                    .put(lang.name(), rs.nextString());
        }
        return new ArrayList<>(result.values());
    }
}
