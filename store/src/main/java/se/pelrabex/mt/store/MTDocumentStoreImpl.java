/*
 * Wraps the server's DocumentService for the current repository and turns each ValueMap it returns
 * into an MTDocumentImpl or MTDocumentTypeImpl built with the store. Every lookup catches the
 * service's AccessDeniedException and ServiceConnectException and throws the store's
 * MTAccessException or MTConnectException instead, so callers only deal with the store's exception
 * types. findDocument and findDocumentsWithContent both go through findDocuments, so a single
 * document and the search hits are loaded the same way as a list. The class holds no state of its
 * own, so each call asks the server again.
 */
package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.List;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTConnectException;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTDocumentStore;
import se.pelrabex.extensions.store.MTDocumentType;
import se.pelrabex.extensions.store.MTDocumentTypeHeader;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.DocumentService;
import se.pelrabex.mt.server.ServiceConnectException;
import se.pelrabex.mt.server.ValueMap;

/**
 * Loads the documents and document types of the current repository. Results follow the order in
 * which the server returns them; IDs it does not return are left out.
 */
public class MTDocumentStoreImpl extends AbstractMTImpl implements MTDocumentStore {

    public MTDocumentStoreImpl(MTStoreImpl store) {
        super(store);
    }

    /**
     * @return the document, or null when there is none with the ID
     */
    @Override
    public MTDocument findDocument(long id) {
        // A one-element ID list is sent; when the server returns nothing for that ID the list is
        // empty and null is returned, and any extra elements would be ignored.
        List<MTDocument> result = findDocuments(idList(id));
        return result.isEmpty() ? null : result.get(0);
    }

    @Override
    public List<MTDocument> findDocuments(List<Long> ids) {
        try {
            List<MTDocument> result = new ArrayList<>();
            // One server call loads all requested documents at once, and each returned ValueMap
            // becomes a full document object.
            for (ValueMap vm : service(DocumentService.class).getDocuments(ids)) {
                result.add(new MTDocumentImpl(getStore(), vm));
            }
            return result;
        } catch (AccessDeniedException ex) {
            throw new MTAccessException("Error loading documents:", ex);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    @Override
    public List<MTDocumentHeader> findDocumentHeaders(List<Long> ids) {
        try {
            List<MTDocumentHeader> result = new ArrayList<>();
            for (ValueMap vm : service(DocumentService.class).getDocumentHeaders(ids)) {
                // Headers are also MTDocumentImpl objects, built from the header data the server
                // returns, so the same class serves both documents and headers.
                result.add(new MTDocumentImpl(getStore(), vm));
            }
            return result;
        } catch (AccessDeniedException ex) {
            throw new MTAccessException("Error loading document headers:", ex);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    @Override
    public List<MTDocumentType> findDocumentTypes(List<Long> ids) {
        try {
            List<MTDocumentType> result = new ArrayList<>();
            for (ValueMap vm : service(DocumentService.class).getDocumentTypes(ids)) {
                // Document types and their headers share MTDocumentTypeImpl in the same way that
                // documents share MTDocumentImpl.
                result.add(new MTDocumentTypeImpl(getStore(), vm));
            }
            return result;
        } catch (AccessDeniedException ex) {
            throw new MTAccessException("Error loading document types:", ex);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    @Override
    public List<MTDocumentTypeHeader> findDocumentTypeHeaders(List<Long> ids) {
        try {
            List<MTDocumentTypeHeader> result = new ArrayList<>();
            for (ValueMap vm : service(DocumentService.class).getDocumentTypeHeaders(ids)) {
                result.add(new MTDocumentTypeImpl(getStore(), vm));
            }
            return result;
        } catch (AccessDeniedException ex) {
            throw new MTAccessException("Error loading document type headers:", ex);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    /**
     * The repository's text search finds the documents whose content in the language holds the
     * text; of those, the ones whose content is exactly the text are returned.
     */
    @Override
    public List<MTDocumentHeader> findDocumentsWithContent(MTRepository repository, MTLanguage language,
            String content, int maxResults) {
        List<MTDocumentHeader> result = new ArrayList<>();
        // Null or empty text and a limit of zero or less return an empty list without calling the
        // server; a null content would otherwise fail at content.equals below.
        if (content == null || content.isEmpty() || maxResults <= 0) {
            return result;
        }
        try {
            // The search hits are only candidates; for example, the text "Pump" can also find a
            // document reading "Pump A", which the equals test below drops.
            List<Long> ids = service(DocumentService.class).searchDocument(content, language.getID(), repository.getID());
            // All candidate documents are loaded in a single call before filtering, so maxResults
            // limits what is returned, not what is loaded.
            for (MTDocument document : findDocuments(ids)) {
                if (content.equals(document.getContent(language))) {
                    result.add(document);
                    // Stops as soon as the limit is reached; with maxResults 2 and three exact
                    // matches, the third is never added.
                    if (result.size() >= maxResults) {
                        break;
                    }
                }
            }
            return result;
        } catch (AccessDeniedException ex) {
            throw new MTAccessException("Error searching documents by content:", ex);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    /**
     * @return the groups of documents, among the given ones, that duplicate each other; no model
     *         limits the search
     */
    @Override
    public List<List<MTDocumentHeader>> findDuplicateDocumentHeaders(List<Long> ids) {
        try {
            List<List<MTDocumentHeader>> result = new ArrayList<>();
            // Each group from the server becomes one inner list in the server's order, and a group
            // returned empty gives an empty inner list.
            for (List<ValueMap> group : service(DocumentService.class).getDuplicateDocuments(repoID(), 0L, ids)) {
                List<MTDocumentHeader> headers = new ArrayList<>();
                for (ValueMap vm : group) {
                    headers.add(new MTDocumentImpl(getStore(), vm));
                }
                result.add(headers);
            }
            return result;
        } catch (AccessDeniedException ex) {
            throw new MTAccessException("Error loading duplicate documents:", ex);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }
}
