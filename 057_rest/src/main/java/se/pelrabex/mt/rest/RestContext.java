/*
 * Defines the client-side view of a server model context. A caller chooses which data types to
 * fetch and then calls `load` once. After that it looks up models, objects, documents, document
 * types, attributes and layers by numeric id or UUID. The `loadAdditional` methods extend an
 * already created context, and `dispose` releases it.
 */
package se.pelrabex.mt.rest;

import java.util.Collection;
import java.util.Set;
import java.util.function.BiConsumer;

public interface RestContext {

    /**
     * `ALL` is never stored. The implementation replaces it with every other constant.
     */
    enum DataType {
        ALL, MODEL,
        DOCUMENT, DOCUMENT_USAGE,
        OBJECT, ATTRIBUTE, LAYER,
        LANGUAGE
    }

    /**
     * The callback receives a progress message and a percentage, with -1 for steps that have no
     * percentage. It may be null.
     */
    void load(BiConsumer<String, Integer> callback);

    void loadAdditionalModels(Collection<Long> modelIds);

    void loadAdditionalObjects(Collection<Long> objectIds);

    boolean isLoaded();

    void dispose();

    Set<Long> modelIDs();

    RestModel model(long id);

    RestModel model(String uuid);

    Set<Long> objectIDs();

    RestObject object(long id);

    RestObject object(String uuid);

    RestBasicDocument document(RestDocumentID id);

    RestBasicDocument document(String uuid);

    RestDocumentType documentType(long id);

    RestDocumentType documentType(String uuid);

    RestAttribute attribute(long id);

    RestAttribute attribute(String uuid);

    RestLayer layer(Long id);

    RestLayer layer(String uuid);

    Set<RestLanguage> languages();
}
