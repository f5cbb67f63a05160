/*
 * Defines an edge type whose forward, reverse and plain names all come from the one localized key
 * Relation.connected, so the relation reads the same in both directions. Its ID and the extension
 * given to the constructor identify it to the model framework.
 */
package se.pelrabex.mt.infomodeling.types;

import java.util.Locale;

import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.mt.infomodeling.Babel;

public class ConnectedRelation implements EdgeType {

    public static final String ID = "CONNECTED_DIMENSION";
    private ModelExtension definedBy;

    public ConnectedRelation(ModelExtension definedBy) {
        this.definedBy = definedBy;
    }

    @Override
    public String getForwardName() {
        // Names are looked up through Babel on every call rather than stored in a field.
        return Babel.getInstance().getString("Relation.connected");
    }

    @Override
    public String getForwardName(Locale locale) {
        return Babel.getInstance().getString("Relation.connected", locale);
    }

    @Override
    public String getReverseName() {
        return Babel.getInstance().getString("Relation.connected");
    }

    @Override
    public String getReverseName(Locale locale) {
        return Babel.getInstance().getString("Relation.connected", locale);
    }

    @Override
    public EdgeType getReverseType() {
        // Returning itself marks the relation as symmetric: reversing an edge of this type yields
        // the same type.
        return this;
    }

    @Override
    public ModelExtension definedBy() {
        return definedBy;
    }

    @Override
    public String getID() {
        return ID;
    }

    @Override
    public String getName() {
        return Babel.getInstance().getString("Relation.connected");
    }

    @Override
    public String getName(Locale locale) {
        return Babel.getInstance().getString("Relation.connected", locale);
    }
}
