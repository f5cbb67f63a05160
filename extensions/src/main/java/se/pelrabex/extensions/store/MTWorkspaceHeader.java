package se.pelrabex.extensions.store;

public interface MTWorkspaceHeader {
    long getID();

    long getRepositoryID();

    String getTitle();
}
