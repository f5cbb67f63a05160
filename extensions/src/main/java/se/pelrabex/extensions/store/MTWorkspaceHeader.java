package se.pelrabex.extensions.store;

/**
 * The summary of a workspace.
 */
public interface MTWorkspaceHeader {

    long getID();

    long getRepositoryID();

    String getTitle();

    boolean isActive();
}
