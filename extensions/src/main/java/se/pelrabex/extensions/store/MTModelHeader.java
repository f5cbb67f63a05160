/*
 * Declares the summary of a stored model used in lists: its reference ID, type, owner name, group
 * title, repository, revision and workflow state. From a header, expand gives the editable MTModel
 * and load gives an MTCompleteModel, and both may throw MTAccessException. remove reports its
 * outcome as a boolean and may also throw a remote-change exception.
 */
package se.pelrabex.extensions.store;

import java.util.Collection;
import java.util.List;

import se.pelrabex.extensions.type.ModelType;

/**
 * The summary of a stored model, as loaded for lists.
 */
public interface MTModelHeader extends MTDataObject {

    MTModel expand() throws MTAccessException;

    MTAttribute findAttributeByType(String typeUUID) throws MTAccessException;

    Collection<MTModelHeader> findBreakdowns() throws MTAccessException;

    List<MTRevisionInfo> findRevisions();

    String getGroupTitle();

    String getOwnerName();

    String getReferenceID();

    long getRepositoryID();

    MTRevisionInfo getRevision();

    ModelType getType();

    String getTypeID();

    WorkflowState getWorkflowState();

    boolean isTranslated(MTLanguage lang);

    MTCompleteModel load() throws MTAccessException;

    boolean remove() throws MTAccessException, MTRemoteChangeException;
}
