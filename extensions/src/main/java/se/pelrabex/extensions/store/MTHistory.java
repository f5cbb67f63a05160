package se.pelrabex.extensions.store;

/**
 * Where an object came from and whether it was edited, for merging.
 */
public interface MTHistory {

    String getPath();

    boolean isEdited();

    void lock();

    void lock(MTBulkOperations mto);

    void save();

    void update(String path, boolean edited);
}
