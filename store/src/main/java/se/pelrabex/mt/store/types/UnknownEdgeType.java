/*
 * Gives a placeholder edge type for an ID that no installed extension knows. Each forward, reverse
 * and plain name is the same text "Unknown relation type (ID)", whatever the locale. It has no
 * extension and no reverse type, and it is compared and hashed by ID alone.
 */
package se.pelrabex.mt.store.types;

import java.util.Locale;

import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;

/**
 * Stands for an edge type that no installed model extension defines. It equals any edge type with
 * the same ID.
 */
public class UnknownEdgeType implements EdgeType {

    private final String typeID;

    public UnknownEdgeType(String typeID) {
        // A null ID becomes the text "null", so getName, equals, hashCode and toString never
        // dereference null.
        this.typeID = (typeID == null) ? "null" : typeID;
    }

    @Override
    public String getID() {
        return typeID;
    }

    @Override
    public String getName() {
        return "Unknown relation type (" + typeID + ")";
    }

    @Override
    public String getName(Locale locale) {
        return getName();
    }

    @Override
    public ModelExtension definedBy() {
        return null;
    }

    @Override
    public String getForwardName() {
        return getName();
    }

    @Override
    public String getForwardName(Locale locale) {
        return getName();
    }

    @Override
    public String getReverseName() {
        return getName();
    }

    @Override
    public String getReverseName(Locale locale) {
        return getName();
    }

    /**
     * The reverse of an unknown type is not known.
     */
    @Override
    public EdgeType getReverseType() {
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        // Matches any EdgeType, known or unknown, whose getID equals this ID. For example, an
        // UnknownEdgeType built with ID "flow" matches a defined type whose ID is "flow".
        return obj instanceof EdgeType && typeID.equals(((EdgeType) obj).getID());
    }

    @Override
    public int hashCode() {
        // The hash comes from the ID alone, so two unknown types with the same ID hash alike.
        return typeID.hashCode();
    }

    @Override
    public String toString() {
        return typeID;
    }
}
