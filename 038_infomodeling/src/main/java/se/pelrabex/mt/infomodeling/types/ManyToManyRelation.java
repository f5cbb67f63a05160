/*
 * Defines the many-to-many edge type, one of the three cardinality relations InfoModelingExtension
 * registers whenever information or concept modeling is enabled. The relation is symmetric: one
 * localized key names it forward, backward and in general.
 */
package se.pelrabex.mt.infomodeling.types;

import java.util.Locale;

import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.mt.infomodeling.Babel;

public class ManyToManyRelation implements EdgeType {

    public static final String ID = "MANY_TO_MANY";
    private ModelExtension definedBy;

    public ManyToManyRelation(ModelExtension definedBy) {
        this.definedBy = definedBy;
    }

    @Override
    public String getForwardName() {
        return Babel.getInstance().getString("Relation.manyToMany");
    }

    @Override
    public String getForwardName(Locale locale) {
        return Babel.getInstance().getString("Relation.manyToMany", locale);
    }

    @Override
    public String getReverseName() {
        return Babel.getInstance().getString("Relation.manyToMany");
    }

    @Override
    public String getReverseName(Locale locale) {
        return Babel.getInstance().getString("Relation.manyToMany", locale);
    }

    @Override
    public EdgeType getReverseType() {
        // Being its own reverse, an edge of this type keeps its type when its direction is
        // flipped, unlike the one-to-one and one-to-many relations, which return null here.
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
        return Babel.getInstance().getString("Relation.manyToMany");
    }

    @Override
    public String getName(Locale locale) {
        return Babel.getInstance().getString("Relation.manyToMany", locale);
    }
}
