/*
 * Label font settings: a default font name and a size as child elements, and an editable flag as
 * an XML attribute.
 */
package se.pelrabex.mt.backend.dto.configurationtemplate.types;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

public class LabelFontType {

    /**
     * Binds the property to defaultfont rather than to the Java name defaultFont.
     */
    @JsonProperty("defaultfont")
    private String defaultFont;

    /**
     * Nullable, so an absent size stays null instead of becoming 0.
     */
    private Integer size;

    @JacksonXmlProperty(isAttribute = true, localName = "editable")
    private Boolean editable;

    public String getDefaultFont() {
        return defaultFont;
    }

    public void setDefaultFont(String defaultFont) {
        this.defaultFont = defaultFont;
    }

    public Integer getSize() {
        return size;
    }

    public void setSize(Integer size) {
        this.size = size;
    }

    public Boolean getEditable() {
        return editable;
    }

    public void setEditable(Boolean editable) {
        this.editable = editable;
    }
}
