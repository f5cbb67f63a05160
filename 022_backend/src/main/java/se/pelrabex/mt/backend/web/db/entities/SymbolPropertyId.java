/*
 * Holds a three-part key of symbol id, provider id and property name. Two instances are equal
 * exactly when all three parts match, with nulls compared through Objects.equals, and hashCode is
 * built from the same three parts so equal keys hash alike.
 */
package se.pelrabex.mt.backend.web.db.entities;

import java.io.Serializable;
import java.util.Objects;

public class SymbolPropertyId implements Serializable {
    private Long symbolId;
    private String providerId;
    private String propertyName;
    
    public SymbolPropertyId() {
    }

    public SymbolPropertyId(Long symbolId, String providerId, String propertyName) {
        this.symbolId = symbolId;
        this.providerId = providerId;
        this.propertyName = propertyName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass comparison means an instance of a subclass is never equal to an instance of
        // this class.
        if (o == null || getClass() != o.getClass()) return false;
        SymbolPropertyId that = (SymbolPropertyId) o;
        return Objects.equals(symbolId, that.symbolId) && Objects.equals(providerId, that.providerId) && Objects.equals(propertyName, that.propertyName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(symbolId, providerId, propertyName);
    }
}
