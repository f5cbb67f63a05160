/*
 * Wraps the list of symbol size entries in a configuration template.
 */
package se.pelrabex.mt.backend.dto.configurationtemplate.types;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;

import java.util.List;

public class SymbolSizesType {
    /**
     * Without wrapping, each entry appears as a repeated <symbol> element directly under the
     * parent.
     */
    @JacksonXmlElementWrapper(useWrapping = false)
    private List<SymbolAttributeType> symbol;

    public List<SymbolAttributeType> getSymbol() {
        return symbol;
    }

    public void setSymbol(List<SymbolAttributeType> symbol) {
        this.symbol = symbol;
    }
}
