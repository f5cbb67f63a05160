/*
 * Both parts are nullable Integers, so an unset part stays null rather than 0. With no NON_NULL, a
 * null part is still written.
 */
package se.pelrabex.mt.backend.dto;

/**
 * A plug-in API version: major and minor number.
 */
public class MtbPluginApiVersionDto {

    private Integer major;
    private Integer minor;

    public Integer getMajor() {
        return major;
    }

    public void setMajor(Integer major) {
        this.major = major;
    }

    public Integer getMinor() {
        return minor;
    }

    public void setMinor(Integer minor) {
        this.minor = minor;
    }
}
