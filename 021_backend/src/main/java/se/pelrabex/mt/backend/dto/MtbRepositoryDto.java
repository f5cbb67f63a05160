package se.pelrabex.mt.backend.dto;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import se.pelrabex.mt.backend.dto.input.InputField;
import se.pelrabex.mt.backend.dto.input.InputFieldDeserializer;
import se.pelrabex.mt.backend.dto.live.MtbLiveLanguageDto;

/**
 * DTO for repository objects
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonFilter("inputFieldFilter")
public class MtbRepositoryDto
{
    /**
     * uuid is a plain value without the custom deserializer. With NON_NULL, a null uuid is left
     * out of the JSON output.
     */
    private UUID uuid;
    /**
     * The InputField fields start as notProvided(). A property absent from the JSON never reaches
     * its setter and keeps that default. Serialization needs a filter registered under the id
     * inputFieldFilter.
     */
    private InputField<String> name = InputField.notProvided();
    private InputField<UUID> configuration = InputField.notProvided();
    private InputField<String> owner = InputField.notProvided();
    private InputField<String> directory = InputField.notProvided();
    private InputField<String> colorScheme = InputField.notProvided();
    private InputField<Boolean> template = InputField.notProvided();
    private InputField<UUID> templateRepository = InputField.notProvided();
    /**
     * languages has no default and stays null until setLanguages is called. NON_NULL then leaves
     * it out of the JSON.
     */
    private List<MtbLiveLanguageDto> languages;

    /**
     * Unique identifier for a repository
     */
    public UUID getUuid()
    {
        return uuid;
    }

    /**
     * Sets the unique identifier for a repository
     */
    public void setUuid(UUID uuid)
    {
        this.uuid = uuid;
    }

    /**
     * Contains the name of the repository
     *
     * @return InputField with name
     */
    public InputField<String> getName()
    {
        return name;
    }

    /**
     * Sets the name of the repository
     *
     * @param name repository name
     */
    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setName(InputField<String> name)
    {
        this.name = name;
    }

    /**
     * Contains the name of the repository owner
     *
     * @return InputField with owner name
     */
    public InputField<String> getOwner()
    {
        return owner;
    }

    /**
     * Sets the name of the repository owner
     *
     * @param owner Owner name
     */
    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setOwner(InputField<String> owner)
    {
        this.owner = owner;
    }

    /**
     * Contains the directory name of the repository
     *
     * @return InputField with directory name
     */
    public InputField<String> getDirectory()
    {
        return directory;
    }

    /**
     * Sets the directory name of the repository
     *
     * @param directory directory name
     */
    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setDirectory(InputField<String> directory)
    {
        this.directory = directory;
    }

    /**
     * Contains the selected color scheme for the repository
     *
     * @return InputField with color scheme name
     */
    public InputField<String> getColorScheme()
    {
        return colorScheme;
    }

    /**
     * Sets the selected color scheme for the repository
     *
     * @param colorScheme color scheme name
     */
    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setColorScheme(InputField<String> colorScheme)
    {
        this.colorScheme = colorScheme;
    }

    /**
     * Contains if the repository is used as a template
     *
     * @return InputField with template flag
     */
    public InputField<Boolean> getTemplate()
    {
        return template;
    }

    /**
     * Sets if the repository is used as a template
     *
     * @param template template flag
     */
    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setTemplate(InputField<Boolean> template)
    {
        this.template = template;
    }

    /**
     * Uuid for  a template repository used to create the repository
     */
    public InputField<UUID> getTemplateRepository()
    {
        return templateRepository;
    }

    /**
     * Sets the uuid of the template repository used to create the repository
     */
    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setTemplateRepository(InputField<UUID> templateRepository)
    {
        this.templateRepository = templateRepository;
    }

    /**
     * List of languages used in the repository
     */
    public List<MtbLiveLanguageDto> getLanguages()
    {
        return languages;
    }

    /**
     * Sets the list of languages used in the repository
     *
     * @param languages list of languages used in the repository
     */
    public void setLanguages(List<MtbLiveLanguageDto> languages)
    {
        // A null list throws NullPointerException with the message "languages", so an explicit
        // JSON null for languages fails deserialization. The list is stored by reference, not
        // copied, so later changes by the caller show through getLanguages().
        this.languages = Objects.requireNonNull(languages, "languages");
    }

    /**
     * Configuration uuid used for the repository
     */
    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setConfiguration(InputField<UUID> configuration)
    {
        // configuration follows the same InputField rules as the other fields. Its getter comes
        // after the setter, but Jackson pairs the two by name.
        this.configuration = configuration;
    }

    public InputField<UUID> getConfiguration()
    {
        return configuration;
    }
}
