/*
 * Holds a map from each symbol type to the single edge type assigned to it. Alongside the map it
 * keeps the on/off flag, the orientation, the text alignment and a list of symbol types whose
 * relation runs reversed. SwimlaneSettingsUI builds one from the dialog state, and
 * SwimlaneSettingPanel reads one to fill its list.
 */
package se.pelrabex.swimlane.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.SymbolType;

/**
 * The settings for the swimlane. This stores the configuration for the
 * swimlanes, like enable or disable swimlane behaviour, orientation and
 * assignment of symbols to certain relations.
 *
 */
public class SwimlaneSettings extends HashMap<SymbolType, EdgeType> {

    private boolean swimlane;
    private SwimlaneOrientation orientation;
    private SwimlaneTextAlignment textAlignement;
    /**
     * Kept apart from the map entries: put or remove on the map never changes it, and addReversed
     * does not check for duplicates.
     */
    private final List<SymbolType> reversed = new ArrayList<>();

    public SwimlaneSettings(boolean swimlane, SwimlaneOrientation orientation, SwimlaneTextAlignment textAlignment) {
        super();
        this.swimlane = swimlane;
        this.orientation = orientation;
        this.textAlignement = textAlignment;
    }

    public boolean isSwimlane() {
        return swimlane;
    }

    public void setSwimlane(boolean swimlane) {
        this.swimlane = swimlane;
    }

    public SwimlaneOrientation getOrientation() {
        return orientation;
    }

    public void setOrientation(SwimlaneOrientation orientation) {
        this.orientation = orientation;
    }

    public SwimlaneTextAlignment getTextAlignement() {
        return textAlignement;
    }

    public void setTextAlignement(SwimlaneTextAlignment textAlignement) {
        this.textAlignement = textAlignement;
    }

    public boolean isReversed(SymbolType symbolType) {
        return reversed.contains(symbolType);
    }

    public void addReversed(SymbolType symbolType) {
        reversed.add(symbolType);
    }

    /**
     * Returns a read-only view, so later addReversed calls still show through it.
     */
    public List<SymbolType> getReversed() {
        return Collections.unmodifiableList(reversed);
    }
}
