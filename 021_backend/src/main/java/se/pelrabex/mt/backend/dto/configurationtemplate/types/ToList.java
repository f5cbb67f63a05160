/*
 * Holds the relation settings for one object type: a no-relation marker, a default relation and a
 * list of relation entries, with the object type carried as an XML attribute. NON_NULL leaves any
 * unset property out of the serialized output.
 */
package se.pelrabex.mt.backend.dto.configurationtemplate.types;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.List;

import se.pelrabex.mt.backend.utils.PresenceMarker;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ToList {
    /**
     * Only the marker's presence is read by this class, through hasNoRelation.
     */
    @JacksonXmlProperty(localName = "norelation")
    @JsonProperty("norelation")
    private PresenceMarker noRelation;
    /**
     * The field is named _default because default is a Java keyword. The accessors below bind it
     * to the property name "default" in both JSON and XML.
     */
    private RelationTypeAttribute _default;
    /**
     * Entries appear as repeated <relation> elements with no enclosing wrapper element.
     */
    @JacksonXmlElementWrapper(useWrapping = false)
    private List<RelationTypeAttribute> relation;
    /**
     * In XML this is written as the attribute objecttype="..." and converted by the custom
     * ObjectType serializer and deserializer.
     */
    @JacksonXmlProperty(localName = "objecttype", isAttribute = true)
    @JsonDeserialize(using = ObjectTypeDeserializer.class)
    @JsonSerialize(using = ObjectTypeSerializer.class)
    private ObjectType objectType;

    public PresenceMarker getNoRelation() {
        return noRelation;
    }

    public void setNoRelation(PresenceMarker noRelation) {
        this.noRelation = noRelation;
    }

    /**
     * JsonIgnore stops this derived flag from being written as a property. It is true whenever a
     * marker was read, whatever the marker contains.
     */
    @JsonIgnore
    public boolean hasNoRelation() {
        return noRelation != null;
    }

    @JacksonXmlProperty(localName = "default")
    @JsonProperty("default")
    public RelationTypeAttribute getDefault() {
        return _default;
    }

    @JsonProperty("default")
    public void setDefault(RelationTypeAttribute _default) {
        this._default = _default;
    }

    public List<RelationTypeAttribute> getRelation() {
        return relation;
    }

    public void setRelation(List<RelationTypeAttribute> relation) {
        this.relation = relation;
    }

    @JsonSerialize(using = ObjectTypeSerializer.class)
    public ObjectType getObjectType() {
        return objectType;
    }

    @JsonDeserialize(using = ObjectTypeDeserializer.class)
    @JsonSerialize(using = ObjectTypeSerializer.class)
    public void setObjectType(ObjectType objectType) {
        this.objectType = objectType;
    }
}
