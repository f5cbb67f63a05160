/*
 * Loads a repository's document types with one native SQL join and returns them as JSON under
 * "documentTypes". The join yields one row per document type and language. Rows sharing an id
 * merge into one JsonData whose "title" object holds one entry per language, and the LinkedHashMap
 * keeps the order in which ids first appear.
 */
package se.pelrabex.mt.web.beans.rest;

import jakarta.ejb.SessionContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import se.pelrabex.mt.rest.DocumentTypeApiService;
import se.pelrabex.mt.rest.JsonData;
import se.pelrabex.mt.rest.RestLocale;
import se.pelrabex.mt.web.beans.store.JPQLResultSet;

/**
 * Provides JPA functionality
 */
public class DocumentTypeApiDbService extends AbstractApiDbService implements DocumentTypeApiService {
    /** The SQL query for fetching document types */
    private static final String SQL_DOCUMENT_TYPES = "SELECT dt.id, dt.uuid, l.ikon, ldt.title " +
                    "FROM doc_type dt, language_document_type ldt, user_language l " +
                    "WHERE dt.fk_repository = ? AND dt.id = ldt.fk_document_type AND ldt.fk_language = l.id";

    /**
     * Creates the bean service 
     * 
     * @param ctx the context
     */
    public DocumentTypeApiDbService(SessionContext ctx) {
        super(ctx);
    }

    @Override
    public JsonData getDocumentTypes(long repositoryId) {
        // The repository id goes to prepareNativeSQL as a string, together with the query text,
        // which holds a single ? placeholder.
        JPQLResultSet rs = new JPQLResultSet(
                        em.createNativeQuery(
                                        prepareNativeSQL(SQL_DOCUMENT_TYPES, String.valueOf(repositoryId))).getResultList());
        Map<Long, JsonData> documentTypes = new LinkedHashMap<>();
        while (rs.nextRow()) {
            long id = rs.nextLong();
            // Example: two rows for id 5 in different languages give one object with id 5 and two
            // title entries, keyed by each locale's name.
            JsonData documentType = documentTypes.computeIfAbsent(id, key -> new JsonData());
            documentType.put("id", id);
            documentType.put("uuid", rs.nextString());
            // The reads must follow the select list: id, uuid, ikon (used here as the language
            // code), then title. Reading out of that order would put values under the wrong keys.
            RestLocale lang = languageCode(rs.nextString());
            ((JsonData) (documentType.computeIfAbsent("title", key -> new JsonData()))).put(lang.name(), rs.nextString());
        }
        JsonData result = new JsonData();
        result.put("documentTypes", new ArrayList<JsonData>(documentTypes.values()));
        return result;
    }

}
