package se.pelrabex.mt.web.beans.entities;

import jakarta.persistence.CascadeType;
import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;
import jakarta.persistence.OneToMany;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

/**
 * Swimlane model representation.
 */
@Entity
@DiscriminatorValue("SWIMLANE_MODEL")
public class SwimlaneModelEntity extends ChartModelEntity implements
        Serializable {

    /**
     * Settings own fk_model, so each one needs its model set. Persisting or removing this model
     * cascades to them.
     */
    @OneToMany(mappedBy = "modelEntity", cascade = CascadeType.ALL)
    private Collection<SwimlaneSettingsEntity> swimlaneSettings = new ArrayList<>();

    /**
     * Sets the model type that matches the discriminator value above.
     */
    public SwimlaneModelEntity() {
        super("SWIMLANE_MODEL");
    }

    @Override
    public void setModelType(String modelType) {
        // Only SWIMLANE_MODEL is accepted, which keeps the type in line with the discriminator. A
        // null argument throws NullPointerException.
        if (!modelType.equals("SWIMLANE_MODEL")) {
            throw new IllegalArgumentException(
                    "Cannot change modeltype of Swimlane model");
        }
        super.setModelType(modelType);
    }

    public Collection<SwimlaneSettingsEntity> getSwimlaneSettings() {
        return this.swimlaneSettings;
    }

    public void setSwimlaneSettings(
            Collection<SwimlaneSettingsEntity> swimlaneSettings) {
        this.swimlaneSettings = swimlaneSettings;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }

        final SwimlaneModelEntity other = (SwimlaneModelEntity) obj;

        return Objects.equals(this.getId(),
                other.getId());
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
