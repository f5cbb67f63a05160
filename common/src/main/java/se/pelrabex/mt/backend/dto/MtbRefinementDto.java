package se.pelrabex.mt.backend.dto;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The refinement of an attribute type, read from its JSON or its XML form and written as JSON. In
 * the XML each row of a refinement element is a child named after the element (for example
 * option) holding one child per column; the rows are kept per element name, in order, with their
 * columns as they were read.
 */
public class MtbRefinementDto {

    private final Map<String, List<Object>> elements = new LinkedHashMap<>();

    @JsonAnyGetter
    public Map<String, List<Object>> getElements() {
        return elements;
    }

    /**
     * Called once per row in XML and once per element name in JSON, where the rows come as a list.
     */
    @JsonAnySetter
    public void addElement(String elementID, Object rows) {
        List<Object> list = elements.computeIfAbsent(elementID, key -> new ArrayList<>());
        if (rows instanceof List<?> rowList) {
            list.addAll(rowList);
        } else {
            list.add(rows);
        }
    }
}
