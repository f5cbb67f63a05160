/*
 * Declares the full, editable form of a stored model. To its header it adds the model's users
 * (creator, owner, maintainers, reviewers, approvers, subscribers), its permissions and group, its
 * attributes, its revision log and its locking. Categories and status are optional, since their
 * defaults throw. The setters change the model, and save and lock both declare access and
 * remote-change exceptions.
 */
package se.pelrabex.extensions.store;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import se.pelrabex.extensions.type.ModelType;

/**
 * A stored model.
 */
public interface MTModel extends MTModelHeader, MTHistoryEnabled {

    /**
     * Each category method (this one, getCategories and removeCategory) throws
     * UnsupportedOperationException unless an implementation overrides it, so category support
     * needs all three overridden together.
     */
    default void addCategory(MTCategoryHeader categoryHeader) {
        throw new UnsupportedOperationException();
    }

    boolean canUserWrite();

    MTRevisionOperation createRevision();

    List<MTSymbolHeader> findSymbolHeaders() throws MTAccessException;

    Collection<MTUserHeader> getApprovers();

    MTAttribute getAttribute(MTAttributeTypeHeader type) throws IllegalArgumentException;

    default Collection<MTCategoryHeader> getCategories() {
        throw new UnsupportedOperationException();
    }

    MTUserHeader getCreatedBy();

    MTPermissionGroup getGroup();

    MTUserHeader getLastModifiedBy();

    Collection<MTUserHeader> getMaintainers();

    MTUserHeader getOwner();

    MTPermissions getPermissions();

    Collection<MTUserHeader> getReviewers();

    List<MTRevisionLogEntry> getRevisionLog();

    /**
     * Like setStatus below, throws UnsupportedOperationException unless an implementation
     * overrides it.
     */
    default MTStatusHeader getStatus() {
        throw new UnsupportedOperationException();
    }

    Collection<MTSubscriber> getSubscribers();

    boolean isPrefixLocked();

    void lock() throws MTAccessException, MTRemoteChangeException;

    void releaseLock();

    default void removeCategory(MTCategoryHeader categoryHeader) {
        throw new UnsupportedOperationException();
    }

    void save() throws MTAccessException, MTRemoteChangeException;

    void setGroup(MTPermissionGroup group);

    void setMaintainers(Set<MTUserHeader> users);

    void setPermissions(int permissions);

    void setPermissions(MTPermissions permissions);

    void setPrefix(String prefix);

    void setReferenceID(String referenceID);

    default void setStatus(MTStatusHeader statusHeader) {
        throw new UnsupportedOperationException();
    }

    void setTitle(String title);

    void setTitle(MTLanguageHeader language, String title);

    void setTranslated(MTLanguage lang, boolean translated);

    void setType(ModelType type);

    void setWorkflowState(WorkflowState state);
}
