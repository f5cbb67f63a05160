/*
 * Collects saves and removals of repository objects, with one method for each object kind, until
 * execute runs them together; clear and size act on what has been collected.
 */
package se.pelrabex.extensions.store;

/**
 * Collects saves and removals of many objects and runs them in one call.
 */
public interface MTBulkOperations {

    void clear();

    void execute();

    boolean isLocked(String uuid);

    boolean isOutOfDate(String uuid);

    void removeEdge(MTEdge edge);

    void removeExtensionDocument(MTExtensionDocument document);

    void removeVertex(MTVertex vertex);

    void saveAttributeType(MTAttributeType attributeType);

    /**
     * Optional: the default throws UnsupportedOperationException, as saveStatus does, so code
     * written for any implementation must be ready for that.
     */
    default void saveCategory(MTCategory category) {
        throw new UnsupportedOperationException();
    }

    void saveColorScheme(MTColorScheme colorScheme);

    void saveDocument(MTDocument document);

    void saveDocumentType(MTDocumentType type);

    void saveEdge(MTEdge edge);

    void saveExtensionDocument(MTExtensionDocument document);

    void saveHistory(MTHistory history);

    void saveImage(MTImage image);

    void saveLayer(MTLayer layer);

    void saveList(MTList list);

    void saveModel(MTModel model);

    default void saveStatus(MTStatus status) {
        throw new UnsupportedOperationException();
    }

    void saveSubscriber(MTSubscriber subscriber);

    void saveSymbol(MTSymbol symbol);

    void saveUser(MTUser user);

    void saveVariable(MTVariable variable);

    void saveVertex(MTVertex vertex);

    int size();
}
