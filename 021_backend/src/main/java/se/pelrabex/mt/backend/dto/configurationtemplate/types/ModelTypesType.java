/*
 * A list of model types plus an inclusive flag. Reading is done by ModelTypesTypeDeserializer, set
 * at class level, which builds the whole object itself; writing converts each list element through
 * ModelTypeSerializer.
 */
package se.pelrabex.mt.backend.dto.configurationtemplate.types;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;

import java.util.List;

@JsonDeserialize(using = ModelTypesTypeDeserializer.class)
public class ModelTypesType {

    /**
     * modeltype elements sit directly under the parent with no wrapper element; the list stays
     * null when none are given.
     */
    @JacksonXmlElementWrapper(useWrapping = false)
    @JsonDeserialize(contentUsing = ModelTypeDeserializer.class)
    @JsonSerialize(contentUsing = ModelTypeSerializer.class)
    private List<ModelType> modeltype;

    private Boolean inclusive;

    public List<ModelType> getModeltype() {
        return modeltype;
    }

    @JsonDeserialize(contentUsing = ModelTypeDeserializer.class)
    @JsonSerialize(contentUsing = ModelTypeSerializer.class)
    public void setModeltype(List<ModelType> modeltype) {
        this.modeltype = modeltype;
    }

    public Boolean getInclusive() {
        return inclusive;
    }

    public void setInclusive(Boolean inclusive) {
        this.inclusive = inclusive;
    }
}
