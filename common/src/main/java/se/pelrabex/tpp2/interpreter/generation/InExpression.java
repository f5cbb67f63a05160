package se.pelrabex.tpp2.interpreter.generation;

/**
 * The "in NAME" part of a chain step: the step's element must also be selected by the named
 * sub-sequence. It is generated right after that sub-sequence.
 */
public interface InExpression
{

    /**
     * The chain step that refers to the sub-sequence generated just before.
     */
    SequenceExpression.ChainNode containedIn();
}
