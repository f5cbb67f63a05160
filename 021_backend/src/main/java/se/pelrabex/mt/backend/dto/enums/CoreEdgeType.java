/*
 * Enumerates the core diagram edge types, each with a default AWT colour, a stroke to draw its
 * line and a readable label. A static block links some types to their reverse after all constants
 * exist. A constant's constructor cannot refer to constants declared later, so the link has to be
 * set afterwards. Types not named in that block keep a null reverse. Shared colours and strokes
 * sit in a nested holder class so the constant list can name them.
 */
package se.pelrabex.mt.backend.dto.enums;

import java.awt.BasicStroke;
import java.awt.Color;

public enum CoreEdgeType {

    CONSISTS_OF(Color.BLUE, SharedEdgeTypeStyles.THIN_LINE, "Consists of"),
    PERFORMS(Color.BLUE, SharedEdgeTypeStyles.THIN_LINE, "Performs"),
    IS_A_KIND_OF(Color.BLUE, SharedEdgeTypeStyles.THIN_DASHED_LINE, "Is a kind of"),
    /**
     * The RACI types use custom RGB colours so each role gets its own colour.
     */
    RACI_RESPONSIBLE(new Color(0, 51, 204), SharedEdgeTypeStyles.THIN_LINE, "Is responsible for"),
    RACI_ACCOUNTABLE(new Color(204, 0, 0), SharedEdgeTypeStyles.THIN_LINE, "Is accountable for"),
    RACI_CONSULTANT(new Color(51, 153, 0), SharedEdgeTypeStyles.THIN_LINE, "Is consultant to"),
    RACI_INFORMED(new Color(204, 204, 0), SharedEdgeTypeStyles.THIN_LINE, "Is informed by"),
    IS_A_PART_OF(Color.BLACK, SharedEdgeTypeStyles.THIN_LINE, "Is part of"),
    CORRESPONDS_WITH(Color.BLACK, SharedEdgeTypeStyles.THIN_LINE, "Corresponds with"),
    SECONDARY_FLOW(Color.BLACK, SharedEdgeTypeStyles.THIN_LINE, "Secondary flows to"),
    ADRESSES(Color.BLACK, SharedEdgeTypeStyles.THIN_LINE, "Addresses"),
    IS_SITUATED_AT(Color.BLACK, SharedEdgeTypeStyles.THIN_LINE, "Is situated at"),
    HANDLES(Color.BLACK, SharedEdgeTypeStyles.THIN_LINE, "Handles"),
    IS_SPECIALISED_IN(Color.BLACK, SharedEdgeTypeStyles.THIN_DASHED_LINE, "Is specialised in"),
    DEFINES(Color.BLACK, SharedEdgeTypeStyles.THIN_DASHED_LINE, "Defines"),
    INTERRELATES_WITH(Color.BLACK, SharedEdgeTypeStyles.THIN_LINE, "Interrelates with"),
    BELONGS_TO(Color.GREEN, SharedEdgeTypeStyles.THIN_LINE, "Belongs to"),
    VERIFICATION_FLOW(Color.GREEN, SharedEdgeTypeStyles.THIN_LINE, "Verification flows to"),
    CAN_PLAY(Color.MAGENTA, SharedEdgeTypeStyles.THIN_DASHED_LINE, "Can play with"),
    IS_FOLLOWED_BY(SharedEdgeTypeStyles.ORANGE, SharedEdgeTypeStyles.THIN_LINE, "Is followed by"),
    FLOW(SharedEdgeTypeStyles.ORANGE, SharedEdgeTypeStyles.MEDIUM_LINE, "Flows to"),
    IS_USED_BY(SharedEdgeTypeStyles.ORANGE, SharedEdgeTypeStyles.THIN_DASHED_LINE, "Is used by"),
    CONTROLS(SharedEdgeTypeStyles.ORANGE, SharedEdgeTypeStyles.THIN_LINE, "Controls"),
    IS_EMPOWERED(SharedEdgeTypeStyles.ORANGE, SharedEdgeTypeStyles.THIN_LINE, "Is empowered by"),
    SUPPORTS(SharedEdgeTypeStyles.ORANGE, SharedEdgeTypeStyles.THIN_DASHED_LINE, "Supports"),
    REQUIRES(SharedEdgeTypeStyles.ORANGE, SharedEdgeTypeStyles.THIN_LINE, "Requires"),
    REALIZE(SharedEdgeTypeStyles.ORANGE, SharedEdgeTypeStyles.THIN_LINE, "Realizes"),
    BPMN_ASSOCIATION(SharedEdgeTypeStyles.GRAY, SharedEdgeTypeStyles.THIN_DOTTED_LINE, "Associates with"),
    BPMN_MESSAGE_FLOW(SharedEdgeTypeStyles.GRAY, SharedEdgeTypeStyles.MEDIUM_DASHED_LINE, "Message flows to"),
    BPMN_SEQUENCE_FLOW(SharedEdgeTypeStyles.GRAY, SharedEdgeTypeStyles.THIN_LINE, "Sequence flows to"),
    CONCEPT_RELATION_TO(SharedEdgeTypeStyles.GRAY, SharedEdgeTypeStyles.THIN_LINE, "Has a concept relation to"),
    MANY_TO_MANY(SharedEdgeTypeStyles.GRAY, SharedEdgeTypeStyles.THIN_LINE, "Has a many-to-many relationship with"),
    ONE_TO_MANY(SharedEdgeTypeStyles.GRAY, SharedEdgeTypeStyles.THIN_LINE, "Has a one-to-many relationship with"),
    ONE_TO_ONE(SharedEdgeTypeStyles.GRAY, SharedEdgeTypeStyles.THIN_LINE, "Has a one-to-one relationship with"),
    TRIGGER(SharedEdgeTypeStyles.GRAY, SharedEdgeTypeStyles.MEDIUM_LINE, "Triggers");

    static {
        // The mapping is not always symmetric. BELONGS_TO reverses to CONSISTS_OF, but CONSISTS_OF
        // reverses to IS_A_PART_OF. Reversing BELONGS_TO twice therefore gives IS_A_PART_OF.
        CONSISTS_OF.reverseEdgeType = IS_A_PART_OF;
        IS_A_PART_OF.reverseEdgeType = CONSISTS_OF;

        BELONGS_TO.reverseEdgeType = CONSISTS_OF;

        // Types that read the same in both directions reverse to themselves.
        INTERRELATES_WITH.reverseEdgeType = INTERRELATES_WITH;
        CORRESPONDS_WITH.reverseEdgeType = CORRESPONDS_WITH;
        IS_A_KIND_OF.reverseEdgeType = IS_SPECIALISED_IN;
        IS_SPECIALISED_IN.reverseEdgeType = IS_A_KIND_OF;
    }

    /**
     * Holds the colours and strokes that many constants share. Being a separate class, it is
     * initialized on first use, before the enum constants read its fields.
     */
    protected static final class SharedEdgeTypeStyles {
        /**
         * The RGB values fill in shades that java.awt.Color has no constant for.
         */
        static final Color ORANGE = new Color(251, 144, 10);
        static final Color GRAY = new Color(120, 120, 118);

        /**
         * MEDIUM_LINE is 1.75 units wide against 1.0 for the thin line, so FLOW and TRIGGER draw
         * thicker.
         */
        static final BasicStroke THIN_LINE = new BasicStroke(1.0f);
        static final BasicStroke MEDIUM_LINE = new BasicStroke(1.75f);
        /**
         * The dash array {5, 5} draws 5 units of line and then leaves a 5-unit gap, starting at
         * phase 0 with square butt ends.
         */
        static final BasicStroke THIN_DASHED_LINE = new BasicStroke(1.0f,
                BasicStroke.CAP_BUTT,
                BasicStroke.JOIN_MITER,
                1f,
                new float[]{5f, 5f},
                0f);
        /**
         * The pattern {2, 4} draws a 2-unit mark and then a 4-unit gap, so the short marks read as
         * dots.
         */
        static final BasicStroke THIN_DOTTED_LINE = new BasicStroke(1.0f,
                BasicStroke.CAP_BUTT,
                BasicStroke.JOIN_MITER,
                1f,
                new float[]{2f, 4f},
                0f);
        /**
         * The width is 1.0, the same as the thin strokes. Only the longer 7-on, 5-off pattern sets
         * this stroke apart from THIN_DASHED_LINE.
         */
        static final BasicStroke MEDIUM_DASHED_LINE = new BasicStroke(1.0f,
                BasicStroke.CAP_BUTT,
                BasicStroke.JOIN_MITER,
                1f,
                new float[]{7f, 5f},
                0f);
    }

    /**
     * This field is not final because the static block sets it after construction. It stays null
     * for every type without a reverse, so callers must handle null.
     */
    private CoreEdgeType reverseEdgeType;

    private final Color defaultColor;
    private final BasicStroke defaultStroke;

    private final String stringRepresentation;

    CoreEdgeType(Color defaultColor, BasicStroke defaultStroke, String stringRepresentation) {
        this.defaultColor = defaultColor;
        this.defaultStroke = defaultStroke;
        this.stringRepresentation = stringRepresentation;
        // Starts as null until the static block assigns a reverse where one exists.
        this.reverseEdgeType = null;
    }

    public Color getDefaultColor() {
        return defaultColor;
    }

    public BasicStroke getDefaultStroke() {
        return defaultStroke;
    }

    /**
     * Returns null for types that the static block does not link.
     */
    public CoreEdgeType getReverseEdgeType() {
        return reverseEdgeType;
    }

    /**
     * The label is a readable phrase that reads from source to target, such as "Is part of".
     */
    public String getStringRepresentation() {
        return stringRepresentation;
    }
}
