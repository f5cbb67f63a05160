/*
 * Holds one error text, built with String.format, that JSON writes as "error" and XML exposes as
 * element "error".
 */
package se.pelrabex.mt.web.beans.pojos;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.xml.bind.annotation.XmlElement;

public class SimpleErrorMessage {

    @JsonProperty("error")
    private final String message;

    /**
     * The message is always treated as a format pattern, so a literal percent sign must be written
     * as %%.
     */
    public SimpleErrorMessage(String message, Object... args) {
        this.message = String.format(message, args);
    }

    @XmlElement(name = "error")
    public String getDescription() {
        return message;
    }
}
