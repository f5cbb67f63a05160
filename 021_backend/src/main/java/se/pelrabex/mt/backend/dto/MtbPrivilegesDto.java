/*
 * Carries thirteen privilege flags, each a Boolean wrapped in an InputField, for use as a field
 * inside other DTOs. Jackson populates each flag through its setter, which routes the value
 * through InputFieldDeserializer. Serialization goes through the filter registered under the
 * inputFieldFilter id. The getters hand back the stored InputField itself, so callers share that
 * instance with this object.
 */
package se.pelrabex.mt.backend.dto;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import se.pelrabex.mt.backend.dto.input.InputField;
import se.pelrabex.mt.backend.dto.input.InputFieldDeserializer;

/**
 * DTO for privileges, used as field for different dtos
 */
@JsonFilter("inputFieldFilter")
public class MtbPrivilegesDto
{
    /**
     * All flags start as InputField.notProvided(). Jackson only invokes setters for properties
     * present in the input, so a request that names only publish, for example, leaves the other
     * twelve flags in that initial state.
     */
    private InputField<Boolean> throwOut = InputField.notProvided();
    private InputField<Boolean> snapshotLock = InputField.notProvided();
    private InputField<Boolean> languageEdit = InputField.notProvided();
    private InputField<Boolean> snapshotCreate = InputField.notProvided();
    private InputField<Boolean> manageUsers = InputField.notProvided();
    private InputField<Boolean> manageLayers = InputField.notProvided();
    private InputField<Boolean> manageLists = InputField.notProvided();
    private InputField<Boolean> exportData = InputField.notProvided();
    private InputField<Boolean> publish = InputField.notProvided();
    private InputField<Boolean> manageFields = InputField.notProvided();
    private InputField<Boolean> lockPrefix = InputField.notProvided();
    private InputField<Boolean> manageWorkflow = InputField.notProvided();
    private InputField<Boolean> editApproved = InputField.notProvided();

    /**
     * Getters return the field reference unchanged with no defaulting, so a flag that was never
     * set stays notProvided rather than becoming false.
     */
    public InputField<Boolean> getThrowOut()
    {
        return throwOut;
    }

    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setThrowOut(InputField<Boolean> throwOut)
    {
        // The setter stores the argument as given, so a direct Java caller passing null replaces
        // the notProvided default with null.
        this.throwOut = throwOut;
    }

    public InputField<Boolean> getSnapshotLock()
    {
        return snapshotLock;
    }

    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setSnapshotLock(InputField<Boolean> snapshotLock)
    {
        this.snapshotLock = snapshotLock;
    }

    public InputField<Boolean> getLanguageEdit()
    {
        return languageEdit;
    }

    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setLanguageEdit(InputField<Boolean> languageEdit)
    {
        this.languageEdit = languageEdit;
    }

    public InputField<Boolean> getSnapshotCreate()
    {
        return snapshotCreate;
    }

    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setSnapshotCreate(InputField<Boolean> snapshotCreate)
    {
        this.snapshotCreate = snapshotCreate;
    }

    public InputField<Boolean> getManageUsers()
    {
        return manageUsers;
    }

    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setManageUsers(InputField<Boolean> manageUsers)
    {
        this.manageUsers = manageUsers;
    }

    public InputField<Boolean> getManageLayers()
    {
        return manageLayers;
    }

    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setManageLayers(InputField<Boolean> manageLayers)
    {
        this.manageLayers = manageLayers;
    }

    public InputField<Boolean> getManageLists()
    {
        return manageLists;
    }

    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setManageLists(InputField<Boolean> manageLists)
    {
        this.manageLists = manageLists;
    }

    public InputField<Boolean> getExportData()
    {
        return exportData;
    }

    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setExportData(InputField<Boolean> exportData)
    {
        this.exportData = exportData;
    }

    public InputField<Boolean> getPublish()
    {
        return publish;
    }

    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setPublish(InputField<Boolean> publish)
    {
        this.publish = publish;
    }

    public InputField<Boolean> getManageFields()
    {
        return manageFields;
    }

    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setManageFields(InputField<Boolean> manageFields)
    {
        this.manageFields = manageFields;
    }

    public InputField<Boolean> getLockPrefix()
    {
        return lockPrefix;
    }

    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setLockPrefix(InputField<Boolean> lockPrefix)
    {
        this.lockPrefix = lockPrefix;
    }

    public InputField<Boolean> getManageWorkflow()
    {
        return manageWorkflow;
    }

    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setManageWorkflow(InputField<Boolean> manageWorkflow)
    {
        this.manageWorkflow = manageWorkflow;
    }

    public InputField<Boolean> getEditApproved()
    {
        return editApproved;
    }

    /**
     * editApproved is the last flag. A new privilege needs a field initialised to notProvided, a
     * getter, and a setter with the same annotation to behave like the others.
     */
    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setEditApproved(InputField<Boolean> editApproved)
    {
        this.editApproved = editApproved;
    }
}
