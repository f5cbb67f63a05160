/*
 * Describes a language with plain string properties plus defaultLanguage, the only field wrapped
 * in InputField, so an omitted flag can be told apart from one that was sent. The no-argument
 * constructor serves JSON binding. The two argument constructors build instances in code and
 * always mark the flag as provided. Null properties are dropped on output.
 */
package se.pelrabex.mt.backend.dto;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import se.pelrabex.mt.backend.dto.input.InputField;
import se.pelrabex.mt.backend.dto.input.InputFieldDeserializer;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonFilter("inputFieldFilter")
public class MtbLanguageDto {

    private String uuid;
    private String name;
    private String icon;
    private String iso;

    /**
     * Starts null and is set either by a constructor or by setDefaultLanguage.
     */
    private InputField<Boolean> defaultLanguage;

    /**
     * The hyphenation dictionary used by the language.
     */
    private String hyphenationDictionary;

    /**
     * UUID of an existing language from which content
     * is to be copied.
     */
    private String copyFromLanguageUuid;

    /**
     * Only defaultLanguage gets a starting value. The String fields stay null until set, so for
     * them an absent property and an explicit null look the same.
     */
    public MtbLanguageDto() {
        defaultLanguage = InputField.notProvided();
    }

    /**
     * Takes a primitive boolean, so the flag is always wrapped with InputField.provided and never
     * left as notProvided(). uuid and copyFromLanguageUuid stay null.
     */
    public MtbLanguageDto(String name, String icon, String iso, boolean defaultLanguage, String hyphenationDictionary) {
        this.name = name;
        this.icon = icon;
        this.iso = iso;
        this.defaultLanguage = InputField.provided(defaultLanguage);
        this.hyphenationDictionary = hyphenationDictionary;
    }

    /**
     * Runs the five-argument constructor first, as Java requires of a this(...) call, and then
     * adds the uuid.
     */
    public MtbLanguageDto(String uuid, String name, String icon, String iso, boolean defaultLanguage, String hyphenationDictionary) {
        this(name, icon, iso, defaultLanguage, hyphenationDictionary);
        this.uuid = uuid;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getIso() {
        return iso;
    }

    public void setIso(String iso) {
        this.iso = iso;
    }

    public InputField<Boolean> getDefaultLanguage() { return defaultLanguage; }

    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setDefaultLanguage(InputField<Boolean> defaultLanguage) { this.defaultLanguage = defaultLanguage; }

    public String getHyphenationDictionary() {
        return hyphenationDictionary;
    }

    public void setHyphenationDictionary(String hyphenationDictionary) {
        this.hyphenationDictionary = hyphenationDictionary;
    }

    public String getCopyFromLanguageUuid() {
        return copyFromLanguageUuid;
    }

    public void setCopyFromLanguageUuid(String copyFromLanguageUuid) {
        this.copyFromLanguageUuid = copyFromLanguageUuid;
    }
}
