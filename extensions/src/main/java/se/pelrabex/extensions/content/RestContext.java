/*
 * Declares a content context that resolves models, objects, documents, document types, attributes
 * and layers either by numeric ID or by UUID string. It also exposes ID sets and streams for
 * models and objects, a load step that reports through a string-and-integer callback, calls that
 * add further models or objects by ID, and disposal.
 */
package se.pelrabex.extensions.content;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.Collection;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.store.MTStore;

/**
 * A loaded set of repository content: models, objects, documents, attributes and layers, each found by ID or UUID.
 */
public interface RestContext {

    /**
     * What a context loads. ALL stands for every other kind.
     */
    enum DataType {
        ALL,
        MODEL,
        DOCUMENT,
        DOCUMENT_TYPE,
        OBJECT,
        ATTRIBUTE,
        LAYER
    }

    Set<Long> modelIDs();

    Stream<RestModel> models();

    RestModel model(long id);

    RestModel model(String uuid);

    Set<Long> objectIDs();

    Stream<RestObject> objects();

    RestObject object(long id);

    RestObject object(String uuid);

    /**
     * A document can be resolved three ways: by its DocumentID, by UUID, or from a Document
     * instance.
     */
    RestDocument document(Document.DocumentID id);

    RestDocument document(String uuid);

    RestDocument document(Document document);

    Stream<RestDocument> documents();

    RestDocumentType documentType(long id);

    RestDocumentType documentType(String uuid);

    RestAttribute attribute(long id);

    RestAttribute attribute(String uuid);

    /**
     * Unlike the other ID lookups, this takes a boxed Long, so null compiles as an argument.
     */
    RestLayer layer(Long id);

    RestLayer layer(String uuid);

    void load(BiConsumer<String, Integer> callback);

    /**
     * Takes IDs of the same Long type that modelIDs returns.
     */
    void loadAdditionalModels(Collection<Long> modelIDs);

    void loadAdditionalObjects(Collection<Long> objectIDs);

    boolean isLoaded();

    void dispose();

    MTStore getStore();

    Collection<RestEdge> objectRelations(RestObject object);

    BufferedImage image(URL url);

}
