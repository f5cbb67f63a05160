/*
 * Holds the repeated altsymbol elements of one parent element.
 */
package se.pelrabex.mt.backend.dto.configurationtemplate.types;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;

import java.util.List;

public class AltSymbolsType {

    /**
     * With wrapping off, altsymbol elements sit directly under the parent, with no extra list
     * element around them.
     */
    @JacksonXmlElementWrapper(useWrapping = false)
    private List<AltSymbolType> altsymbol;

    public List<AltSymbolType> getAltsymbol() {
        return altsymbol;
    }

    public void setAltsymbol(List<AltSymbolType> altsymbol) {
        this.altsymbol = altsymbol;
    }
}
