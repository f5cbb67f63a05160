package se.pelrabex.tpp2.interpreter.generation;

import java.util.Iterator;

/**
 * A "with(...)" condition on one element of a sequence.
 */
public interface WithExpression
{

    /**
     * The nodes in postfix order: conditions first, each operator after its two operands.
     */
    Iterator<WithExpressionNode> getIterator();

    /**
     * The chain step the condition belongs to, or null when it belongs to the head of the
     * sequence.
     */
    SequenceExpression.ChainNode containedIn();

    /**
     * True for the condition on the selected models of a model selection.
     */
    boolean belongsToModel();

    /**
     * True for the condition on the selected documents of a document selection.
     */
    boolean belongsToDocument();
}
