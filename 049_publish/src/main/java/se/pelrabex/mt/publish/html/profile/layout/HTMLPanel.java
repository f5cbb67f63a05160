package se.pelrabex.mt.publish.html.profile.layout;

import se.pelrabex.mt.publish.html.Babel;

/**
 * Panels available in the HTML presentation. Identifies both the location 
 * (left, right etc.) and type (top, popup etc.).
 */
public enum HTMLPanel {
    /**
     * Located above the tree views.
     */
    TOP("top"),
    /**
     * One of the three parts (left, right, bottom) in the tree views.
     */
    LEFT("left"),
    /**
     * One of the three parts (left, right, bottom) in the tree views.
     */
    RIGHT("right"),
    /**
     * One of the three parts (left, right, bottom) in the tree views.
     */
    BOTTOM("bottom"),
    /**
     * Information about an object, shown in a popup in the HTML presentation.
     */
    POPUP("popup");

    /**
     * Fixed identifier that byID matches against. toString is localized, so use getID wherever a
     * stable value is needed.
     */
    private String id;

    private HTMLPanel(String id) {
        this.id = id;
    }

    public String getID() {
        return id;
    }

    /**
     * Returns null for an unknown or null id rather than throwing.
     */
    public static HTMLPanel byID(String id) {
        for ( HTMLPanel panel : values()) {
            if ( panel.getID().equals(id)) {
                return panel;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        switch (this) {
            case TOP: return Babel.getInstance().getString("HTMLPanel.TOP.name");
            case LEFT: return Babel.getInstance().getString("HTMLPanel.LEFT.name");
            case RIGHT: return Babel.getInstance().getString("HTMLPanel.RIGHT.name");
            case BOTTOM: return Babel.getInstance().getString("HTMLPanel.BOTTOM.name");
            case POPUP: return Babel.getInstance().getString("HTMLPanel.POPUP.name");
        }
        // Needed for compilation, because the compiler does not treat this switch as exhaustive.
        // No constant reaches this line.
        return "";
    }
}
