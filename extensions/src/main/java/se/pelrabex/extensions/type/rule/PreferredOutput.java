package se.pelrabex.extensions.type.rule;

import java.awt.Rectangle;
import java.util.Optional;

import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.SymbolType;

/**
 * A symbol that the user may add next to another in one step, and the edge that connects them.
 */
public interface PreferredOutput {

    SymbolType getTargetSymbolType();

    EdgeType getEdgeType();

    /**
     * @return whether the edge runs from the new symbol to the source
     */
    boolean isReverse();

    /**
     * @return where the new symbol is placed, when the rules decide it
     */
    default Optional<Rectangle> getOutputBounds() {
        return Optional.empty();
    }
}
