/*
 * Fetches one image of a repository by uuid through a named query and returns it as JSON. The
 * stored bytes are turned into a Base64 data URL. getImage builds a result only when the query
 * returns exactly one row. With zero or several rows it returns null.
 */
package se.pelrabex.mt.web.beans.rest;

import jakarta.ejb.SessionContext;

import java.util.Base64;
import java.util.List;

import se.pelrabex.mt.rest.ImageApiService;
import se.pelrabex.mt.rest.JsonData;
import se.pelrabex.mt.web.beans.store.JPQLResultSet;

/**
 *  Provides JPA functionality
 */
public class ImageApiDbService extends AbstractApiDbService implements ImageApiService {
    /** The expansions */
    private static final String EXPANSIONS = "";

    /**
     * Creates the bean
     * 
     * @param ctx the bean context
     */
    public ImageApiDbService(SessionContext ctx) {
        super(ctx);
    }

    @Override
    public JsonData getImage(long repositoryId, String uuid) {
        @SuppressWarnings("unchecked")
        List<Object[]> row = em.createNamedQuery("api.image.findSingle").setParameter(1, repositoryId).setParameter(2, uuid).getResultList();
        // Several matching rows also give null rather than one of them being picked.
        if (row.size() == 1) {
            JsonData doc = buildImage(new JPQLResultSet(row));
            doc.put("expand", EXPANSIONS);
            return doc;
        }
        return null;
    }

    /**
     * Builds the image
     * 
     * @param rs the result set
     * @return the image
     */
    private JsonData buildImage(JPQLResultSet rs) {
        JsonData result = new JsonData();
        // getImage passes a single row, so this loop runs once. With more rows, each row would
        // overwrite the same keys.
        while (rs.nextRow()) {
            long id = rs.nextLong();
            result.put("id", id);
            result.put("uuid", rs.nextString());
            result.put("imageName", rs.nextString());
            // The bytes are encoded as Base64 and given a data URL header that declares image/png.
            String imageData = "data:image/png;base64," +
                            Base64.getEncoder().encodeToString(rs.nextByteArray());
            result.put("image", imageData);
        }
        return result;
    }
}
