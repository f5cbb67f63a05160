/*
 * Defines the one-to-many edge type, registered by InfoModelingExtension alongside the one-to-one
 * and many-to-many relations when either information or concept modeling is enabled. Read forward
 * it is named from Relation.oneToMany, and read backward from Relation.manyToOne.
 */
package se.pelrabex.mt.infomodeling.types;

import java.util.Locale;

import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.mt.infomodeling.Babel;

public class OneToManyRelation implements EdgeType {

    public static final String ID = "ONE_TO_MANY";
    private ModelExtension definedBy;

    public OneToManyRelation(ModelExtension definedBy) {
        this.definedBy = definedBy;
    }

    @Override
    public String getForwardName() {
        return Babel.getInstance().getString("Relation.oneToMany");
    }

    @Override
    public String getForwardName(Locale locale) {
        return Babel.getInstance().getString("Relation.oneToMany", locale);
    }

    @Override
    public String getReverseName() {
        return Babel.getInstance().getString("Relation.manyToOne");
    }

    @Override
    public String getReverseName(Locale locale) {
        return Babel.getInstance().getString("Relation.manyToOne", locale);
    }

    @Override
    public EdgeType getReverseType() {
        // No reverse EdgeType object is provided; only the reverse label differs, so callers
        // asking for the reverse type get null and must handle it.
        return null;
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
        return Babel.getInstance().getString("Relation.oneToMany");
    }

    @Override
    public String getName(Locale locale) {
        return Babel.getInstance().getString("Relation.oneToMany", locale);
    }
}
