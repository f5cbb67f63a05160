package se.pelrabex.tpp2.interpreter.generation;

/**
 * "and" between two sequences of a filter. Generated after both operands; the filter selects what
 * both select.
 */
public interface AndSequenceExpression
{
}
