package se.pelrabex.tpp2.interpreter.generation;

/**
 * Start of a "filter NAME { ... }" block.
 */
public interface FilterDeclaration
{

    String getName();
}
