/*
 * Maps one user's value for one setting, keyed by user id and setting id through UserSettingId.
 * Key fields are set only by the constructor, since there are no setters for them. The named query
 * returns setting id and value pairs of one user.
 */
package se.pelrabex.mt.web.beans.entities;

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
 * One setting of one user, keyed by the user id and the setting id.
 */
@Entity
@Table(name = "user_settings")
@IdClass(UserSettingId.class)
@NamedQueries({
    @NamedQuery(name = "UserService.settings",
            query = "SELECT s.settingId, s.value FROM UserSettingEntity s WHERE s.userId = :userId")
})
public class UserSettingEntity implements Serializable {

    @Id
    @Column(name = "fk_user")
    private String userId;

    @Id
    @Column(name = "setting_id")
    private String settingId;

    @Column(name = "setting_value")
    private String value;

    // Read-only view of fk_user. The key field userId alone writes the column.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_user", insertable = false, updatable = false)
    private UserEntity userEntity;

    public UserSettingEntity() {
    }

    // The value starts null until setValue is called.
    public UserSettingEntity(String userId, String settingId) {
        this.userId = userId;
        this.settingId = settingId;
    }

    public String getUserId() {
        return userId;
    }

    public String getSettingId() {
        return settingId;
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
}
