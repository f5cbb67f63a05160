package se.pelrabex.mt.exp;

import java.util.Objects;

/**
 * A reference from an exported entity to another entity that the archive must also hold: the
 * referenced entity's type and its key, the same key its exporter uses.
 */
public class EntityReference {

    private final Class type;
    private final String key;

    public EntityReference(Class type, String key) {
        this.type = type;
        this.key = key;
    }

    public Class getType() {
        return type;
    }

    public String getKey() {
        return key;
    }

    /**
     * Two references are equal when they name the same type and key, so a set holds each
     * referenced entity once.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof EntityReference)) {
            return false;
        }
        EntityReference other = (EntityReference) obj;
        return Objects.equals(type, other.type) && Objects.equals(key, other.key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, key);
    }
}
