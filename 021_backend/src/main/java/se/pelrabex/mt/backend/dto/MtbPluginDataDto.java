package se.pelrabex.mt.backend.dto;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.UUID;

import se.pelrabex.mt.backend.dto.input.InputField;
import se.pelrabex.mt.backend.dto.input.InputFieldDeserializer;

/**
 * DTO for plugin data object
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonFilter("inputFieldFilter")
public class MtbPluginDataDto
{
    /**
     * uuid is a plain value, not an InputField, and has no custom deserializer. With NON_NULL, a
     * null uuid is left out of the JSON output.
     */
    private UUID uuid;
    /**
     * The InputField fields start as notProvided(). They keep that value when the property is
     * absent from the JSON, because Jackson then never calls the setter. Serialization needs a
     * filter registered under the id inputFieldFilter.
     */
    private InputField<String> plugin = InputField.notProvided();
    private InputField<String> key = InputField.notProvided();
    private InputField<String> content = InputField.notProvided();
    private InputField<String> textContent = InputField.notProvided();
    private InputField<Boolean> root = InputField.notProvided();

    /**
     * Contains the UUID of this plugin data object
     */
    public UUID getUuid()
    {
        return uuid;
    }

    /**
     * Sets the UUID of this plugin data object
     *
     * @param uuid UUID of this plugin data object
     */
    public void setUuid(UUID uuid)
    {
        this.uuid = uuid;
    }

    /**
     * Contains the name of the plugin to which this plugin data object belongs
     *
     * @return InputField with plugin name
     */
    public InputField<String> getPlugin()
    {
        return plugin;
    }

    /**
     * Sets the name of the plugin to which this plugin data object belongs
     *
     * @param plugin plugin name
     */
    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setPlugin(InputField<String> plugin)
    {
        // Setters store the given InputField as is. Passing null replaces the notProvided()
        // default with null, and the getter then returns null.
        this.plugin = plugin;
    }

    /**
     * Key used by plugin to identify data object
     *
     * @return Key for this plugin data object
     */
    public InputField<String> getKey()
    {
        return key;
    }

    /**
     * Sets the key used by plugin to identify data object
     *
     * @param key Key for this plugin data object
     */
    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setKey(InputField<String> key)
    {
        this.key = key;
    }

    /**
     * Plugin specific data for this plugin data object
     *
     * @return InputField with content
     */
    public InputField<String> getContent()
    {
        return content;
    }

    /**
     * Sets the plugin specific data for this plugin data object
     *
     * @param content content
     */
    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setContent(InputField<String> content)
    {
        this.content = content;
    }

    /**
     * Textual interpretation of plugin specific data for this plugin data object
     *
     * @return InputField with text
     */
    public InputField<String> getTextContent()
    {
        return textContent;
    }

    /**
     * Sets the textual interpretation of plugin specific data for this plugin data object
     *
     * @param textContent Textual interpretation of content
     */
    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setTextContent(InputField<String> textContent)
    {
        this.textContent = textContent;
    }

    /**
     * Plugin data root identifier, true if this plugin data object is the root object
     *
     * @return InputField with plugin data root flag
     */
    public InputField<Boolean> getRoot()
    {
        return root;
    }

    /**
     * Sets plugin data root identifier, true if this plugin data object is the root object
     *
     * @param root plugin data root flag
     */
    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setRoot(InputField<Boolean> root)
    {
        this.root = root;
    }
}
