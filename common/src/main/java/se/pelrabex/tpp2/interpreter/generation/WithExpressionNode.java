package se.pelrabex.tpp2.interpreter.generation;

/**
 * One node of a with-expression: a condition or an operator joining the two conditions before it.
 */
public interface WithExpressionNode
{

    enum WithExpressionType
    {
        AND, OR, ATTRIBUTE, SPECIFIC, HABITAT, DOCUMENTTYPE
    }

    WithExpressionType getType();

    /**
     * The condition's value as written: the uuid or id after "id:", the model reference after
     * "habitat:" (with its "m@" prefix), the document type after "documenttype:", and for an
     * attribute the whole "[{...}]" part. "&" or "|" for the operators.
     */
    String getID();
}
