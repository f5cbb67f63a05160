/*
 * Holds the repeated attachment elements, each one an AttachmentType, listed directly under this
 * element because wrapping is off; the list stays null when no attachment is read.
 */
package se.pelrabex.mt.backend.dto.configurationtemplate.types;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;

import java.util.List;

public class DefaultButtonsListType {

    @JacksonXmlElementWrapper(useWrapping = false)
    private List<AttachmentType> attachment;

    public List<AttachmentType> getAttachment() {
        return attachment;
    }

    public void setAttachment(List<AttachmentType> attachment) {
        this.attachment = attachment;
    }
}
