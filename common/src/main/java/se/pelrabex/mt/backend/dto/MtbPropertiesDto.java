/*
 * Pairs a key string with a value string and checks neither.
 */
package se.pelrabex.mt.backend.dto;

/**
 * A key and value property.
 */
public class MtbPropertiesDto {

    private String key;
    private String value;

    /**
     * The no-argument constructor lets Jackson create the object before filling it through the
     * setters. The two-argument one is for direct construction in code.
     */
    public MtbPropertiesDto() {
    }

    public MtbPropertiesDto(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
