/*
 * Value type that combines a model id, a provider id and a property name. Two instances are equal
 * when all three fields match, with nulls allowed in each.
 */
package se.pelrabex.mt.backend.web.db.entities;

import java.io.Serializable;
import java.util.Objects;

public class ModelPropertyId implements Serializable {

    private Long modelId;

    private String providerId;

    private String propertyName;

    public ModelPropertyId() {
    }

    public ModelPropertyId(final Long modelId,
        final String providerId,
        final String propertyName) {
        this.modelId = modelId;
        this.providerId = providerId;
        this.propertyName = propertyName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final ModelPropertyId that = (ModelPropertyId) o;
        return Objects.equals(modelId, that.modelId) &&
                Objects.equals(providerId, that.providerId) &&
                Objects.equals(propertyName, that.propertyName);
    }

    @Override
    public int hashCode() {

        // Objects.hash over the same three fields that equals compares. A null field adds 0 to the
        // hash.
        return Objects.hash(modelId, providerId, propertyName);
    }
}
