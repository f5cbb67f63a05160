package se.pelrabex.extensions.type.rule;

import java.awt.Insets;
import java.util.List;

import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.type.SymbolType;

/**
 * Helps the user to build a model the way its method prescribes: which symbols to add next to
 * another, and how far from it.
 */
public interface MethodSupport {

    /**
     * A side of a symbol.
     */
    public enum Direction {
        TOP,
        RIGHT,
        BOTTOM,
        LEFT
    }

    /**
     * @return the distances from a symbol at which a new symbol is placed on each side
     */
    Insets getDistanceToNewSymbol();

    List<PreferredOutput> getPreferredOutputs(SymbolType source, Direction direction);

    /**
     * @return the outputs for the vertex; those of its symbol type unless the support knows better
     */
    default List<PreferredOutput> getPreferredOutputs(MTCompleteVertex source, Direction direction) {
        return getPreferredOutputs(source.getSymbol().getType(), direction);
    }
}
