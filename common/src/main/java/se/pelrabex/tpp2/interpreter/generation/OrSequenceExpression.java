package se.pelrabex.tpp2.interpreter.generation;

/**
 * "or" between two sequences of a filter. Generated after both operands; the filter selects what
 * either selects.
 */
public interface OrSequenceExpression
{
}
