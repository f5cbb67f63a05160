package se.pelrabex.mt.web.beans.entities;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Inheritance;
import jakarta.persistence.InheritanceType;
import jakarta.persistence.TableGenerator;

import java.io.Serializable;
import java.util.Collection;
import java.util.Objects;

/**
 * Each concrete subclass gets its own table, with no shared base table.
 */
@Entity
@Inheritance(strategy = InheritanceType.TABLE_PER_CLASS)
public abstract class SubscriberEntity implements Serializable {

    /**
     * One generator row serves every subclass, which keeps ids unique across the separate tables.
     */
    @Id
    @Column(name = "id")
    @TableGenerator(name = "Subscriber",
            table = "id_gen",
            pkColumnName = "table_id",
            valueColumnName = "id",
            pkColumnValue = "SUBSCRIBER", initialValue = 0)
    @GeneratedValue(generator = "Subscriber")
    private Long id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public abstract String getEmail();

    public abstract String getFirstName();

    public abstract Collection<ChartModelEntity> getModels();

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 37 * hash + Objects.hashCode(this.id);
        // Both subscriber kinds mix in the email the same way. Other subclasses hash on id alone.
        if (this instanceof UserSubscriberEntity) {
            hash = 37 * hash + Objects.hashCode(getEmail());
        }
        if (this instanceof EmailSubscriberEntity) {
            hash = 37 * hash + Objects.hashCode(getEmail());
        }
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }

        final SubscriberEntity other = (SubscriberEntity) obj;

        if (!Objects.equals(this.id,
                other.id)) {
            return false;
        }

        // Email and user subscribers must also share the email. Other subclasses match on class
        // and id only.
        if (this instanceof EmailSubscriberEntity
                && other instanceof EmailSubscriberEntity) {
            if (!getEmail().equals(other.getEmail())) {
                return false;
            }
        }

        if (this instanceof UserSubscriberEntity
                && other instanceof UserSubscriberEntity) {
            return getEmail().equals(other.getEmail());
        }

        return true;
    }
}
