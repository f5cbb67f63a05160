/*
 * Wraps one OldEdgeType constant as an EdgeType. Names and the description are translated through
 * Babel from bundle keys on the constant, identity and hashing follow the constant alone, and the
 * reverse direction comes from the constant's reciprocal. Static tables map edge IDs to the colour
 * and stroke used for drawing, and an ID missing from a table gets null from that lookup.
 */
package se.pelrabex.core.diagrams.type;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import se.pelrabex.core.diagrams.Babel;
import se.pelrabex.core.diagrams.type.old.OldEdgeType;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;

public class CoreEdgeType implements EdgeType {

    private OldEdgeType type;
    private final ModelExtension definer;

    public CoreEdgeType(ModelExtension definer, OldEdgeType type) {
        this.type = type;
        this.definer = definer;
    }

    public String getForwardName() {
        return Babel.getInstance().getString(type.getForwardLangBundleKey());
    }

    public String getForwardName(Locale locale) {
        return Babel.getInstance().getString(type.getForwardLangBundleKey(), locale);
    }

    /**
     * When a reciprocal exists, the reverse name is the reciprocal's forward name, so both
     * directions read the same text. Only without a reciprocal is the constant's own reverse key
     * used.
     */
    public String getReverseName() {
        if (type.getReciprocal() != null) {
            return Babel.getInstance().getString(type.getReciprocal().getForwardLangBundleKey());
        }
        return Babel.getInstance().getString(type.getReverseLangBundleKey());
    }

    /**
     * Same rule as the no-argument version, translated for the given locale.
     */
    public String getReverseName(Locale locale) {
        if (type.getReciprocal() != null) {
            return Babel.getInstance().getString(type.getReciprocal().getForwardLangBundleKey(), locale);
        }
        return Babel.getInstance().getString(type.getReverseLangBundleKey(), locale);
    }

    public String getID() {
        // The ID is the enum constant name, the same key that configuration and the colour and
        // stroke tables use. It is UNKNOWN_EDGE when no constant is held.
        return type == null ? "UNKNOWN_EDGE" : type.name();
    }

    public String getName() {
        return Babel.getInstance().getString(type.getLangBundleKey());
    }

    public String getName(Locale locale) {
        return Babel.getInstance().getString(type.getLangBundleKey(), locale);
    }

    public Optional<String> getDescription() {
        // Empty when the constant has no description key; otherwise the key is translated with
        // Babel's default locale.
        return type.getDescriptionLangBundleKey().map(key -> Babel.getInstance().getString(key));
    }

    /**
     * Equal only to another object of exactly this class that wraps the same constant; the definer
     * is ignored. So the fresh wrapper from getReverseType equals any other wrapper of that
     * reciprocal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final CoreEdgeType other = (CoreEdgeType) obj;
        if (this.type != other.type) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // With a constant the result is 77 plus the constant's hash; with a null type it is 77.
        hash = 11 * hash + (this.type != null ? this.type.hashCode() : 0);
        return hash;
    }

    /**
     * Builds a new wrapper with the same definer on each call. Returns null when the constant has
     * no reciprocal.
     */
    public EdgeType getReverseType() {
        OldEdgeType reverse = type.getReciprocal();
        if (reverse != null) {
            return new CoreEdgeType(definer, reverse);
        } else {
            return null;
        }
    }

    public ModelExtension definedBy() {
        return definer;
    }

    /**
     * Only INTERRELATES_WITH draws a start arrow, while every edge draws an end arrow.
     */
    private boolean isStartArrow() {
        return getID().equals("INTERRELATES_WITH");
    }

    private boolean isEndArrow() {
        return true;
    }

    /**
     * Returns null for IDs that have no entry in lineStrokes.
     */
    private Stroke getStroke() {
        return lineStrokes.get(getID());
    }

    private Color getColor() {
        return lineColors.get( getID() );
    }
    private static final Color ORANGE = new Color(251, 144, 10);
    private static final Map<String, Color> lineColors = new HashMap<>();
    private static final BasicStroke THIN_LINE = new BasicStroke(1.0F);
    private static final BasicStroke MEDIUM_LINE = new BasicStroke(1.75F);
    /**
     * Width 1 with butt caps and miter joins at limit 1, using a dash pattern of 5 units on and 5
     * off that starts at phase 0.
     */
    private static final BasicStroke THIN_DASHED_LINE = new BasicStroke(1.0F, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1.0F, new float[]{5.0F, 5.0F}, 0.0F);
    private static final Map<String, Stroke> lineStrokes;

    static {
        // This block runs after the static initializers above it, so ORANGE, the strokes and
        // lineColors already exist when it fills the tables. Keys must match getID values exactly
        // to be found.
        lineColors.put("CONSISTS_OF", Color.BLUE);
        lineColors.put("PERFORMS", Color.BLUE);
        lineColors.put("IS_A_KIND_OF", Color.BLUE);

        lineColors.put("RACI_RESPONSIBLE", new Color(0, 51, 204));
        lineColors.put("RACI_ACCOUNTABLE", new Color(204, 0, 0));
        lineColors.put("RACI_CONSULTANT", new Color(51, 153, 0));
        lineColors.put("RACI_INFORMED", new Color(204, 204, 0));

        lineColors.put("IS_A_PART_OF", Color.BLACK);
        lineColors.put("CORRESPONDS_WITH", Color.BLACK);
        lineColors.put("SECONDARY_FLOW", Color.BLACK);
        lineColors.put("ADRESSES", Color.BLACK);
        lineColors.put("IS_SITUATED_AT", Color.BLACK);
        lineColors.put("HANDLES", Color.BLACK);
        lineColors.put("IS_SPECIALISED_IN", Color.BLACK);
        lineColors.put("DEFINES", Color.BLACK);
        lineColors.put("INTERRELATES_WITH", Color.BLACK);

        lineColors.put("BELONGS_TO", Color.GREEN);
        lineColors.put("VERIFICATION_FLOW", Color.GREEN);

        lineColors.put("CAN_PLAY", Color.MAGENTA);

        lineColors.put("IS_FOLLOWED_BY", ORANGE);
        lineColors.put("FLOW", ORANGE);

        lineColors.put("IS_USED_BY", ORANGE);
        lineColors.put("CONTROLS", ORANGE);
        lineColors.put("IS_EMPOWERED", ORANGE);
        lineColors.put("SUPPORTS", ORANGE);
        lineColors.put("REQUIRES", ORANGE);
        lineColors.put("REALIZE", ORANGE);

        // lineStrokes is final without an initializer, so it must be assigned here before use.
        lineStrokes = new HashMap<>();
        // FLOW is the only edge drawn with the 1.75-wide line.
        lineStrokes.put("FLOW", MEDIUM_LINE);

        lineStrokes.put("IS_A_KIND_OF", THIN_DASHED_LINE);
        lineStrokes.put("IS_SPECIALISED_IN", THIN_DASHED_LINE);
        lineStrokes.put("DEFINES", THIN_DASHED_LINE);
        lineStrokes.put("CAN_PLAY", THIN_DASHED_LINE);
        lineStrokes.put("IS_USED_BY", THIN_DASHED_LINE);
        lineStrokes.put("SUPPORTS", THIN_DASHED_LINE);

        lineStrokes.put("CONSISTS_OF", THIN_LINE);
        lineStrokes.put("PERFORMS", THIN_LINE);

        lineStrokes.put("RACI_RESPONSIBLE", THIN_LINE);
        lineStrokes.put("RACI_ACCOUNTABLE", THIN_LINE);
        lineStrokes.put("RACI_CONSULTANT", THIN_LINE);
        lineStrokes.put("RACI_INFORMED", THIN_LINE);

        lineStrokes.put("IS_A_PART_OF", THIN_LINE);
        lineStrokes.put("CORRESPONDS_WITH", THIN_LINE);
        lineStrokes.put("SECONDARY_FLOW", THIN_LINE);
        lineStrokes.put("ADRESSES", THIN_LINE);
        lineStrokes.put("IS_SITUATED_AT", THIN_LINE);
        lineStrokes.put("HANDLES", THIN_LINE);
        lineStrokes.put("INTERRELATES_WITH", THIN_LINE);

        lineStrokes.put("BELONGS_TO", THIN_LINE);
        lineStrokes.put("VERIFICATION_FLOW", THIN_LINE);
        lineStrokes.put("IS_FOLLOWED_BY", THIN_LINE);

        lineStrokes.put("CONTROLS", THIN_LINE);
        lineStrokes.put("IS_EMPOWERED", THIN_LINE);
        lineStrokes.put("REQUIRES", THIN_LINE);
        lineStrokes.put("REALIZE", THIN_LINE);
    }
}
