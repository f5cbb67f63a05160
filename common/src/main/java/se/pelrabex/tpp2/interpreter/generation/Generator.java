package se.pelrabex.tpp2.interpreter.generation;

import java.util.Stack;

import se.pelrabex.tpp2.interpreter.InterpretationException;

/**
 * Receives the parts of an interpreted script in generation order and builds a result from them.
 * All generate methods share one stack, which the interpreter creates for each run and which the
 * generator may use as it likes.
 * <p>
 * Order of the calls: for every occurrence of a filter name in the "show all matching" expression,
 * in reading order, the filter's declaration, then its sequences. A sequence is preceded by the
 * sub-sequences it references (each followed by the in-expression binding it to its chain node)
 * and by its own with-expressions. Sequences combined with "and"/"or" are followed by the
 * combining expression. The filter expression comes last.
 *
 * @param <T> type of the generated result
 */
public interface Generator<T>
{

    void generate(Stack<Object> results, FilterDeclaration declaration) throws InterpretationException;

    void generate(Stack<Object> results, WithExpression expression) throws InterpretationException;

    void generate(Stack<Object> results, InExpression expression) throws InterpretationException;

    void generate(Stack<Object> results, SequenceExpression expression) throws InterpretationException;

    void generate(Stack<Object> results, AndSequenceExpression expression) throws InterpretationException;

    void generate(Stack<Object> results, OrSequenceExpression expression) throws InterpretationException;

    void generate(Stack<Object> results, FilterExpression expression) throws InterpretationException;

    T getResult();
}
