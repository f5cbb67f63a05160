/*
 * Maps one row of user_settings, a string value stored under a user and a setting id, with a lazy
 * read-only link to the UserEntity. fk_user is written only through userId, which setUserEntity
 * copies from the user. A setting given no user therefore has a null user part in its key.
 */
package se.pelrabex.mt.backend.web.db.entities;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.IdClass;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.Serializable;

/**
 * A setting of a user. Keyed by user and setting id together.
 */
@Entity
@Table(name = "user_settings")
@IdClass(UserSettingId.class)
public class UserSettingEntity implements Serializable {

    @Id
    @Column(name = "fk_user")
    private String userId;

    @Id
    @Column(name = "setting_id")
    private String settingId;

    @Column(name = "setting_value")
    private String value;

    /**
     * Read-only on fk_user, so only userId writes that column.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_user", insertable = false, updatable = false)
    private UserEntity userEntity;

    public String getUserId() {
        return userId;
    }

    public String getSettingId() {
        return settingId;
    }

    public void setSettingId(String settingId) {
        this.settingId = settingId;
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
        // A null user clears userId as well.
        this.userId = userEntity != null ? userEntity.getUserId() : null;
    }
}
