package se.pelrabex.tpp2.interpreter;

/**
 * A script that cannot be read, or that a generator cannot turn into its result.
 */
public class InterpretationException extends Exception
{

    private static final long serialVersionUID = 1L;

    public InterpretationException(String message)
    {
        super(message);
    }
}
