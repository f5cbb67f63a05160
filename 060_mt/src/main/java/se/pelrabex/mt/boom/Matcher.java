package se.pelrabex.mt.boom;

import se.pelrabex.mt.boom.context.Context;

/**
 * Interpreter class for a boolean expression. This class interprets
 * {@link ParseResult} instances which are created using the {@link BOOMParser}.
 * <br>
 *
 */
public class Matcher {
    
    private final ParseResult parseResult;
    
    Matcher(ParseResult parseResult) {
        this.parseResult = parseResult;
    }
    
    /**
     * Tests if the BOOM expression should match in a provided context.
     * 
     * @param context The context
     * @return true iff the BOOM expression matches the provided context
     * 
     * @throws InterpretationException if some problem occurs during interpretation.
     */
    public boolean match(Context context) throws InterpretationException {
        
        // A failed parse never evaluates. It throws with the parse error message instead of
        // returning false.
        if (parseResult.isParseOK()) {
            
            // A result that reports success but holds no tree evaluates to false.
            return parseResult.getParseTree().<Boolean>map(parseTree -> {
                try {
                    return parseTree.eval(context);
                }
                catch (RuntimeException ex) {
                    throw new InterpretationException(ex);
                }
            }).orElse(false);
            
        }
        else {
            // get() cannot fail here, because isParseOK is false only when an error message is
            // present.
            throw new InterpretationException(parseResult.getParseError().get());
        }
    }
    
    /**
     * Unchecked, so the throws clause on match is documentation only.
     */
    public static class InterpretationException extends RuntimeException {
        public InterpretationException(Exception cause) {
            super(cause);
        }
        
        public InterpretationException(String msg) {
            super(msg);
        }
    }
}
