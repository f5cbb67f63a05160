/*
 * Lists a repository's document types over REST, but only when the server reports version 5.4.16
 * or later. For an older or unknown version it logs a warning and returns an empty list without
 * making a request.
 */
package se.pelrabex.mt.datasources.rest;

import java.util.ArrayList;
import java.util.logging.Logger;

import se.pelrabex.mt.rest.DocumentTypeApiService;
import se.pelrabex.mt.rest.JsonData;
import se.pelrabex.mt.server.ServerVersion;

/**
 * REST API: Document Type
 */
public class DocumentTypeApiClient implements DocumentTypeApiService {
    private static final Logger LOG = Logger.getLogger(DocumentTypeApiClient.class.getName());

    private final RestConnection rest;

    public DocumentTypeApiClient(RestConnection rest) {
        this.rest = rest;
    }

    @Override
    public JsonData getDocumentTypes(long repositoryId) {
        // The version comes from the supplier given to RestConnection and is read again on each
        // call.
        ServerVersion serverVersion = rest.getServerVersion();
        ServerVersion minServerVersion = new ServerVersion(5, 4, 16);
        // A null version counts as too old; for example 5.4.15 compares below 5.4.16 and gets
        // {"documentTypes": []}.
        if (serverVersion == null || serverVersion.compareTo(minServerVersion) < 0) {
            LOG.warning("Server version is < 5.4-u16, document types are not implemented in REST API");
            JsonData data = new JsonData();
            data.put("documentTypes", new ArrayList<>());
            return data;
        } else {
            return rest.get(
                    rest.getBuilder()
                            .path("repositories", repositoryId)
                            .path("document-types"));
        }
    }
}
