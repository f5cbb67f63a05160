package se.pelrabex.tpp2.interpreter.generation;

import java.util.Stack;

/**
 * The "show all matching" expression that combines the filters with "&" and "|".
 */
public interface FilterExpression
{

    /**
     * A new stack on every call. Popping it gives the expression in postfix order, filter names
     * and the operators "&" and "|". The operands are mirrored (both operators are commutative) so
     * that the n-th popped name belongs to the filter generated n-th from last: a generator that
     * pushed one result per filter can take the operands from its own stack in popping order.
     */
    Stack<String> getExpression();
}
