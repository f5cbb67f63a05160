package se.pelrabex.mt.backend.dto.configurationtemplate.types;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.List;

/**
 * RelationTypesType class for the element relationtypes: repeated relationtype values and whether
 * the list names the included (or the excluded) relation types.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RelationTypesType {

    /**
     * No wrapper, so each relationtype is a repeated child element.
     */
    @JacksonXmlElementWrapper(useWrapping = false)
    private List<RelationType> relationtype;

    @JacksonXmlProperty(isAttribute = true, localName = "inclusive")
    private Boolean inclusive;

    public List<RelationType> getRelationtype() {
        return this.relationtype;
    }

    public void setRelationtype(List<RelationType> v) {
        this.relationtype = v;
    }

    public Boolean getInclusive() {
        return this.inclusive;
    }

    public void setInclusive(Boolean v) {
        this.inclusive = v;
    }
}
