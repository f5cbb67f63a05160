/*
 * Holds the two key parts of a user setting. Its field names and types match the entity's @Id
 * fields userId and settingId, as JPA requires.
 */
package se.pelrabex.mt.backend.web.db.entities;

import java.io.Serializable;
import java.util.Objects;

/**
 * Composite key of a user setting: the user and the setting id.
 */
public class UserSettingId implements Serializable {

    private String userId;
    private String settingId;

    public UserSettingId() {
    }

    public UserSettingId(String userId, String settingId) {
        this.userId = userId;
        this.settingId = settingId;
    }

    public String getUserId() {
        return userId;
    }

    public String getSettingId() {
        return settingId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        UserSettingId that = (UserSettingId) o;
        // Objects.equals treats two null parts as equal, so an id with no user equals another id
        // with no user and the same setting id.
        return Objects.equals(userId, that.userId) && Objects.equals(settingId, that.settingId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(userId, settingId);
    }
}
