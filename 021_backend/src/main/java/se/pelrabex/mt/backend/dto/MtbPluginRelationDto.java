package se.pelrabex.mt.backend.dto;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.UUID;

import se.pelrabex.mt.backend.dto.input.InputField;
import se.pelrabex.mt.backend.dto.input.InputFieldDeserializer;

/**
 * DTO for plugin relation object
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonFilter("inputFieldFilter")
public class MtbPluginRelationDto
{
    /**
     * uuid is a plain value without the custom deserializer. With NON_NULL, a null uuid is omitted
     * when serialized.
     */
    private UUID uuid;
    /**
     * The InputField fields default to notProvided(). A property missing from the JSON never
     * reaches its setter, so it keeps that default.
     */
    private InputField<UUID> target = InputField.notProvided();
    private InputField<String> relationType = InputField.notProvided();
    private InputField<Integer> position = InputField.notProvided();
    private InputField<Boolean> strong = InputField.notProvided();

    /**
     * Contains the UUID of this plugin relation object
     */
    public UUID getUuid()
    {
        return uuid;
    }

    /**
     * Sets the UUID of this plugin relation object
     *
     * @param uuid UUID of this plugin relation object
     */
    public void setUuid(UUID uuid)
    {
        this.uuid = uuid;
    }

    /**
     * Contains the UUID of the plugin data object to which a relation is referenced
     *
     * @return InputField with UUID of the plugin data object
     */
    public InputField<UUID> getTarget()
    {
        return target;
    }

    /**
     * Sets the UUID of the plugin data object to which a relation is referenced
     *
     * @param target UUID of the plugin data object
     */
    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setTarget(InputField<UUID> target)
    {
        // Stores the argument as is. A null argument replaces the notProvided() default, so
        // getTarget() can then return null.
        this.target = target;
    }

    /**
     * The type of relation
     *
     * @return InputField with relation type
     */
    public InputField<String> getRelationType()
    {
        return relationType;
    }

    /**
     * Sets the type of relation
     *
     * @param relationType relation type
     */
    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setRelationType(InputField<String> relationType)
    {
        this.relationType = relationType;
    }

    /**
     * Position of the relation
     *
     * @return InputField with position
     */
    public InputField<Integer> getPosition()
    {
        return position;
    }

    /**
     * Sets the relations position
     *
     * @param position position
     */
    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setPosition(InputField<Integer> position)
    {
        this.position = position;
    }

    /**
     * Contains the strong flag for the target plugin relation object.
     */
    public InputField<Boolean> getStrong()
    {
        return strong;
    }

    /**
     * Sets the strong flag for the target plugin relation object.
     *
     * @param strong strong flag
     */
    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setStrong(InputField<Boolean> strong)
    {
        this.strong = strong;
    }
}
