/*
 * Three nullable permission flags for color profiles, mapped by property name; using Boolean
 * rather than boolean lets an absent flag stay null, distinct from an explicit false.
 */
package se.pelrabex.mt.backend.dto.configurationtemplate.types;

public class ColorProfilesType {

    private Boolean createable;
    private Boolean editable;
    private Boolean changeable;

    public Boolean getCreateable() {
        return createable;
    }

    public void setCreateable(Boolean createable) {
        this.createable = createable;
    }

    public Boolean getEditable() {
        return editable;
    }

    public void setEditable(Boolean editable) {
        this.editable = editable;
    }

    public Boolean getChangeable() {
        return changeable;
    }

    public void setChangeable(Boolean changeable) {
        this.changeable = changeable;
    }
}
