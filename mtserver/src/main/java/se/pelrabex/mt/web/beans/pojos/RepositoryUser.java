/*
 * Carries one user's access to a repository. The entity constructor copies the user id and all
 * eleven privilege flags from the access entity into the nested Privileges. Privileges keeps
 * Boolean objects so that a request body can leave any flag out. Jackson reads and writes the
 * flags through the annotated fields, while the Optional accessors, hidden from JSON, let code
 * tell an omitted flag (empty) from one sent as false.
 */
package se.pelrabex.mt.web.beans.pojos;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Optional;

import se.pelrabex.mt.web.beans.entities.RepositoryAccessEntity;

/**
 * A user's access to one repository as the REST API shows it. Privileges left null on update
 * keep their stored values.
 */
public class RepositoryUser implements Serializable {

    private String userId;
    private Privileges privileges;

    public RepositoryUser() {
    }

    public RepositoryUser(RepositoryAccessEntity access) {
        // An access row without a user entity gives a null userId.
        this.userId = access.getUserEntity() == null ? null : access.getUserEntity().getUserId();
        // This path always sets privileges, while the no-argument constructor leaves it null until
        // a body or setter provides it.
        this.privileges = new Privileges(access);
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Privileges getPrivileges() {
        return privileges;
    }

    public void setPrivileges(Privileges privileges) {
        this.privileges = privileges;
    }

    /**
     * The repository privileges of the user, each one optional.
     */
    public static class Privileges implements Serializable {

        @JsonProperty private Boolean throwOut;
        @JsonProperty private Boolean snapshotLock;
        @JsonProperty private Boolean languageEdit;
        @JsonProperty private Boolean snapshotCreate;
        @JsonProperty private Boolean manageUsers;
        @JsonProperty private Boolean manageLayers;
        @JsonProperty private Boolean manageLists;
        @JsonProperty private Boolean exportData;
        @JsonProperty private Boolean publish;
        @JsonProperty private Boolean manageFields;
        @JsonProperty private Boolean lockPrefix;

        public Privileges() {
        }

        /**
         * Package-private, so outside this file a Privileges object is built only empty or by
         * Jackson. Here every flag takes the stored value from the access entity.
         */
        Privileges(RepositoryAccessEntity access) {
            throwOut = access.isThrowOut();
            snapshotLock = access.isSnaptshotLock();
            languageEdit = access.isLanguageEdit();
            snapshotCreate = access.isSnapshotCreate();
            manageUsers = access.isManageUsers();
            manageLayers = access.isManageLayers();
            manageLists = access.isManageLists();
            exportData = access.isExportData();
            publish = access.isPublish();
            manageFields = access.isManageFields();
            lockPrefix = access.isLockPrefix();
        }

        /**
         * Empty when the body left the flag out, so an update can keep the stored value. A present
         * false means the flag was explicitly revoked.
         */
        @JsonIgnore
        public Optional<Boolean> isThrowOut() {
            return Optional.ofNullable(throwOut);
        }

        @JsonIgnore
        public Optional<Boolean> isSnapshotLock() {
            return Optional.ofNullable(snapshotLock);
        }

        @JsonIgnore
        public Optional<Boolean> isLanguageEdit() {
            return Optional.ofNullable(languageEdit);
        }

        @JsonIgnore
        public Optional<Boolean> isSnapshotCreate() {
            return Optional.ofNullable(snapshotCreate);
        }

        @JsonIgnore
        public Optional<Boolean> isManageUsers() {
            return Optional.ofNullable(manageUsers);
        }

        @JsonIgnore
        public Optional<Boolean> isManageLayers() {
            return Optional.ofNullable(manageLayers);
        }

        @JsonIgnore
        public Optional<Boolean> isManageLists() {
            return Optional.ofNullable(manageLists);
        }

        @JsonIgnore
        public Optional<Boolean> isExportData() {
            return Optional.ofNullable(exportData);
        }

        @JsonIgnore
        public Optional<Boolean> isPublish() {
            return Optional.ofNullable(publish);
        }

        @JsonIgnore
        public Optional<Boolean> isManageFields() {
            return Optional.ofNullable(manageFields);
        }

        @JsonIgnore
        public Optional<Boolean> isLockPrefix() {
            return Optional.ofNullable(lockPrefix);
        }
    }
}
