/*
 * Maps one row of user_properties: a value stored for a user under a property key, with the
 * provider recorded beside it and a lazy read-only link to the UserEntity. The key is only user
 * and property key. So one user cannot hold the same key for two providers, and changing
 * providerId does not change the row's identity.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.IdClass;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.NamedQueries;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.Table;

import java.io.Serializable;

/**
 * A property of a user, kept for one provider. Keyed by user and key together.
 */
@NamedQueries({
        // User and key already identify the row, so this finds at most one; the provider filter
        // only makes it miss when the stored provider differs.
        @NamedQuery(name = "user.byUserProperty",
                query = "SELECT p "
                + "FROM UserPropertiesEntity p "
                + "WHERE p.userId = :userId "
                + "AND p.key = :key "
                + "AND p.providerId = :providerId")
})
@Entity
@Table(name = "user_properties")
@IdClass(UserPropertiesId.class)
public class UserPropertiesEntity implements Serializable {

    @Id
    @Column(name = "fk_user")
    private String userId;

    @Id
    @Column(name = "property_key")
    private String key;

    @Column(name = "plugin_uuid")
    private String providerId;

    @Column(name = "property_value")
    private String value;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_user", insertable = false, updatable = false)
    private UserEntity userEntity;

    public String getUserId() {
        return userId;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getProviderId() {
        return providerId;
    }

    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public UserEntity getUserEntity() {
        return userEntity;
    }

    /**
     * Also sets the user part of the key.
     */
    public void setUserEntity(UserEntity userEntity) {
        this.userEntity = userEntity;
        // A null user leaves the user part of the key null, and fk_user is written only through
        // this id.
        this.userId = userEntity != null ? userEntity.getUserId() : null;
    }
}
