package se.pelrabex.mt.backend.dto.configurationtemplate.types;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlText;

/**
 * ExportData class for the element exportdata: the exported repository data as Base64 text, with
 * its name and whether languages are created from it as attributes.
 */
public class ExportData {

    @JacksonXmlProperty(isAttribute = true, localName = "name")
    private String name;

    @JacksonXmlProperty(isAttribute = true, localName = "createlanguages")
    @JsonProperty("createlanguages")
    private Boolean createLanguages;

    /**
     * Kept as the Base64 text, not decoded.
     */
    @JacksonXmlText
    private String data;

    public String getName() {
        return this.name;
    }

    public void setName(String v) {
        this.name = v;
    }

    public Boolean getCreateLanguages() {
        return this.createLanguages;
    }

    public void setCreateLanguages(Boolean v) {
        this.createLanguages = v;
    }

    public String getData() {
        return this.data;
    }

    public void setData(String v) {
        this.data = v;
    }
}
