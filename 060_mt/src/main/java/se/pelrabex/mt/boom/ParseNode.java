/*
 * Defines one node of a parsed BOOM expression tree: eval computes the node's value of type T from
 * a Context, children exposes its subnodes, and getType tells which comparable or operator kind it
 * is; Matcher evaluates a Boolean root this way.
 */
package se.pelrabex.mt.boom;

import java.util.List;
import java.util.Optional;

import se.pelrabex.mt.boom.context.Context;

/**
 * A BOOM parse node.
 */
public interface ParseNode<T> {
    
    static enum NodeType {
        STRING_COMPARABLE, NUMBER_COMPARABLE, BOOLEAN_OPERATOR, STRING_OPERATOR, NUMBER_OPERATOR;
    }
    
    T eval(Context context);
    
    List<ParseNode> children();
    
    NodeType getType();
    
    default boolean isIdentifier() {
        return false;
    }
    
    default Optional<String> getIdentifier() {
        return Optional.empty();
    }
    
    Optional<? extends Object> getPayload(Context context);
    
}
