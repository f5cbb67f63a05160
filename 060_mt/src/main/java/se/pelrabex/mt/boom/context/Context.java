package se.pelrabex.mt.boom.context;

import java.util.Optional;
import java.util.function.Function;

/**
 * An interface to supply values while interpreting a BOOM expression
 * represented by a {@link se.pelrabex.mt.boom.Matcher}.
 * <br>
 * Use the supplied static method {@link  Context#createContext}
 * to create a context implementation.
 * <br>
 *
 */
public interface Context {
    
    /**
     * An empty optional means the string is neither a literal nor a variable defined in this
     * context.
     */
    Optional<String> asString(String string);
    
    Optional<Double> asDouble(String string);
    
    /**
     * Factory method to create a context implementation using a given format of
     * Functions of a string provided as an argument. The string may represent
     * a literal or a variable name. It is up to the context to resolve the
     * string according to context variable rules. Return a non-optional
     * containing the literal value if the string represents a literal. Return a
     * non-optional if the string represents a variable and the variable is
     * defined in the context. Otherwise, return an empty optional.
     * 
     * @param strings Function of string argument returning an string result.
     * @param doubles Function of string argument returning a double result.
     * @return A Context implementation using the provided functions.
     */
    static Context createContext(Function<String, Optional<String>> strings,
            Function<String, Optional<Double>> doubles) {
        // Every call goes straight to the supplied function, and nothing is cached. A null
        // function fails with NullPointerException at first lookup, not here.
        return new Context() {
            @Override
            public Optional<String> asString(String string) {
                return strings.apply(string);
            }
            
            @Override
            public Optional<Double> asDouble(String string) {
                return doubles.apply(string);
            }
        };
    }
}
