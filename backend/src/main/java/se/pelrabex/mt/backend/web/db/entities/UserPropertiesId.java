/*
 * Holds the two key parts of a user property. Its field names and types match the entity's @Id
 * fields userId and key, which JPA needs to map between the two classes.
 */
package se.pelrabex.mt.backend.web.db.entities;

import java.io.Serializable;
import java.util.Objects;

/**
 * Composite key of a user property: the user and the property key.
 */
public class UserPropertiesId implements Serializable {

    private String userId;
    private String key;

    public UserPropertiesId() {
    }

    public UserPropertiesId(String userId, String key) {
        this.userId = userId;
        this.key = key;
    }

    public String getUserId() {
        return userId;
    }

    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing classes rather than using instanceof means an instance of a subclass is never
        // equal to this one.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        UserPropertiesId that = (UserPropertiesId) o;
        return Objects.equals(userId, that.userId) && Objects.equals(key, that.key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(userId, key);
    }
}
