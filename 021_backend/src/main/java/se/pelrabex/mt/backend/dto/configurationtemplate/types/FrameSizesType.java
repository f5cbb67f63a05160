/*
 * Holds the repeated framesize elements of one parent, listed directly under it because wrapping
 * is off; the list stays null when none are read.
 */
package se.pelrabex.mt.backend.dto.configurationtemplate.types;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;

import java.util.List;

public class FrameSizesType {

    @JacksonXmlElementWrapper(useWrapping = false)
    private List<FrameSize> framesize;

    public List<FrameSize> getFramesize() {
        return framesize;
    }

    public void setFramesize(List<FrameSize> framesize) {
        this.framesize = framesize;
    }
}
