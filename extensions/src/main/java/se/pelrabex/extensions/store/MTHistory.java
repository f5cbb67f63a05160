package se.pelrabex.extensions.store;

public interface MTHistory {
    String getPath();

    boolean isEdited();

    void lock();

    void lock(MTBulkOperations mto);

    void save();

    void update(String path, boolean edited);
}
