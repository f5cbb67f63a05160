/*
 * Holds six read/write permission flags, for owner, group and all, each a Boolean wrapped in an
 * InputField. Jackson fills them through the annotated setters. The class-level filter id means
 * writing this class needs a filter registered under inputFieldFilter in the ObjectMapper; without
 * one, Jackson's default setup fails.
 */
package se.pelrabex.mt.backend.dto;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import se.pelrabex.mt.backend.dto.input.InputField;
import se.pelrabex.mt.backend.dto.input.InputFieldDeserializer;

/**
 * DTO for permissions, used as field for different dtos
 */
@JsonFilter("inputFieldFilter")
public class MtbPermissionsDto
{
    /**
     * Every flag starts as InputField.notProvided(). Jackson calls a setter only for a property
     * present in the JSON, so a flag missing from a request keeps this initial state.
     */
    private InputField<Boolean> ownerRead = InputField.notProvided();
    private InputField<Boolean> ownerWrite = InputField.notProvided();
    private InputField<Boolean> groupRead = InputField.notProvided();
    private InputField<Boolean> groupWrite = InputField.notProvided();
    private InputField<Boolean> allRead = InputField.notProvided();
    private InputField<Boolean> allWrite = InputField.notProvided();

    public InputField<Boolean> getOwnerRead()
    {
        return ownerRead;
    }

    /**
     * The annotation sits on the setter rather than the field, and makes Jackson read the
     * ownerRead value through InputFieldDeserializer. The same pattern repeats for each flag
     * below.
     */
    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setOwnerRead(InputField<Boolean> ownerRead)
    {
        this.ownerRead = ownerRead;
    }

    public InputField<Boolean> getOwnerWrite()
    {
        return ownerWrite;
    }

    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setOwnerWrite(InputField<Boolean> ownerWrite)
    {
        this.ownerWrite = ownerWrite;
    }

    public InputField<Boolean> getGroupRead()
    {
        return groupRead;
    }

    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setGroupRead(InputField<Boolean> groupRead)
    {
        this.groupRead = groupRead;
    }

    public InputField<Boolean> getGroupWrite()
    {
        return groupWrite;
    }

    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setGroupWrite(InputField<Boolean> groupWrite)
    {
        this.groupWrite = groupWrite;
    }

    public InputField<Boolean> getAllRead()
    {
        return allRead;
    }

    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setAllRead(InputField<Boolean> allRead)
    {
        this.allRead = allRead;
    }

    public InputField<Boolean> getAllWrite()
    {
        return allWrite;
    }

    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setAllWrite(InputField<Boolean> allWrite)
    {
        this.allWrite = allWrite;
    }
}
