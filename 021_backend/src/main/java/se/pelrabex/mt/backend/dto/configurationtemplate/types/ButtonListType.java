/*
 * Holds the button elements for one side of an attachment, repeated directly under the side
 * element because wrapping is off; the list stays null when none are read.
 */
package se.pelrabex.mt.backend.dto.configurationtemplate.types;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;

import java.util.List;

public class ButtonListType {

    @JacksonXmlElementWrapper(useWrapping = false)
    private List<ButtonType> button;

    public List<ButtonType> getButton() {
        return button;
    }

    public void setButton(List<ButtonType> button) {
        this.button = button;
    }
}
