/*
 * Describes an edge type whose forward name, reverse name and plain name are all localized strings
 * looked up through Babel, either in the default locale or in a given one. The type reports the
 * fixed identifier CONCEPT_RELATION_TO and returns the model extension passed to its constructor.
 * It has no reverse edge type object.
 */
package se.pelrabex.mt.infomodeling.types;

import java.util.Locale;

import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.mt.infomodeling.Babel;

public class RelationToRelation implements EdgeType {

    public static final String ID = "CONCEPT_RELATION_TO";
    private ModelExtension definedBy;

    public RelationToRelation(ModelExtension definedBy) {
        this.definedBy = definedBy;
    }

    public String getForwardName() {
        return Babel.getInstance().getString("Relation.relationTo");
    }

    public String getForwardName(Locale locale) {
        return Babel.getInstance().getString("Relation.relationTo", locale);
    }

    public String getReverseName() {
        return Babel.getInstance().getString("Relation.relationFrom");
    }

    public String getReverseName(Locale locale) {
        return Babel.getInstance().getString("Relation.relationFrom", locale);
    }

    /**
     * Always null, so the opposite direction exists only as the reverse name text and not as its
     * own EdgeType.
     */
    public EdgeType getReverseType() {
        return null;
    }

    public ModelExtension definedBy() {
        return definedBy;
    }

    @Override
    public String getID() {
        return ID;
    }

    @Override
    public String getName() {
        // Uses the same key as getForwardName, so the plain name and the forward name always
        // match.
        return Babel.getInstance().getString("Relation.relationTo");
    }

    public String getName(Locale locale) {
        return Babel.getInstance().getString("Relation.relationTo", locale);
    }
}
