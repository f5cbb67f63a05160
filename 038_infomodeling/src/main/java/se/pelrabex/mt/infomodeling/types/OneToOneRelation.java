/*
 * Defines the one-to-one edge type that InfoModelingExtension registers, together with one-to-many
 * and many-to-many, whenever information or concept modeling is enabled. Both directions and the
 * plain name use the same Relation.oneToOne label.
 */
package se.pelrabex.mt.infomodeling.types;

import java.util.Locale;

import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.mt.infomodeling.Babel;

public class OneToOneRelation implements EdgeType {

    public static final String ID = "ONE_TO_ONE";
    private ModelExtension definedBy;

    public OneToOneRelation(ModelExtension definedBy) {
        this.definedBy = definedBy;
    }

    @Override
    public String getForwardName() {
        return Babel.getInstance().getString("Relation.oneToOne");
    }

    @Override
    public String getForwardName(Locale locale) {
        return Babel.getInstance().getString("Relation.oneToOne", locale);
    }

    @Override
    public String getReverseName() {
        return Babel.getInstance().getString("Relation.oneToOne");
    }

    @Override
    public String getReverseName(Locale locale) {
        return Babel.getInstance().getString("Relation.oneToOne", locale);
    }

    @Override
    public EdgeType getReverseType() {
        // Although the label is the same both ways, null is returned rather than this, so unlike
        // ManyToManyRelation this type offers no reverse type and callers must handle null.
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
        return Babel.getInstance().getString("Relation.oneToOne");
    }

    @Override
    public String getName(Locale locale) {
        return Babel.getInstance().getString("Relation.oneToOne", locale);
    }
}
