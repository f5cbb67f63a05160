/*
 * Extends the title DTO with one more InputField, the raw title, and includes it in equality and
 * hashing. Constructors pass the title and translated flag on to the superclass. Only the two
 * constructors taking rawTitle set it, and the rest leave it notProvided.
 */
package se.pelrabex.mt.backend.dto;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import se.pelrabex.mt.backend.dto.input.InputField;
import se.pelrabex.mt.backend.dto.input.InputFieldDeserializer;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonFilter("inputFieldFilter")
public class MtbRawTitleDto extends MtbTitleDto
{
    private InputField<String> rawTitle = InputField.notProvided();

    public MtbRawTitleDto()
    {
    }

    public MtbRawTitleDto(String title)
    {
        super(title);
    }

    public MtbRawTitleDto(String title, Boolean translated)
    {
        super(title, translated);
    }

    /**
     * Constructs a MtbRawTitleDto object
     *
     * @param title      Title
     * @param rawTitle   Raw title
     */
    public MtbRawTitleDto(String title, String rawTitle)
    {
        super(title);
        this.rawTitle = InputField.ofNullable(rawTitle);
    }

    /**
     * Constructs a MtbRawTitleDto object
     *
     * @param title      Title
     * @param rawTitle   Raw title
     * @param translated True if the dto has been translated
     */
    public MtbRawTitleDto(String title, String rawTitle, Boolean translated)
    {
        super(title, translated);
        this.rawTitle = InputField.ofNullable(rawTitle);
    }

    public InputField<String> getRawTitle()
    {
        return rawTitle;
    }

    @JsonDeserialize(using = InputFieldDeserializer.class)
    public void setRawTitle(InputField<String> rawTitle)
    {
        this.rawTitle = rawTitle;
    }

    @Override
    public boolean equals(Object o)
    {
        // Comparing getClass rather than using instanceof means this object never equals a plain
        // superclass instance. Superclass state is compared before the raw title.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        MtbRawTitleDto that = (MtbRawTitleDto)o;
        return rawTitle.equals(that.rawTitle);
    }

    @Override
    public int hashCode()
    {
        int result = super.hashCode();
        // Uses the usual 31-based combination. With a superclass hash of 7 and a raw-title hash of
        // 3, the result is 31 * 7 + 3 = 220; it stays consistent with equals because both use the
        // superclass state plus rawTitle.
        result = 31 * result + rawTitle.hashCode();
        return result;
    }
}
