package se.pelrabex.mt.backend.web.utils.boom;

import java.util.Optional;
import java.util.function.Function;

/**
 * Context for doing interpretation of a parsetree.
 */
public interface Context {

    /**
     * Getter for a String identifier
     *
     * @param identifier Identifier to request value from
     * @return String value of identifier
     */
    Optional<String> asString(String identifier);

    /**
     * Getter for a double identifier
     *
     * @param identifier Identifier to request value from
     * @return Double value of identifier
     */
    Optional<Double> asDouble(String identifier);

    /**
     * Creates a context "in-place".
     *
     * @param strings Getter for strings
     * @param doubles Getter for doubles
     * @return Generated context
     */
    static Context createContext(Function<String, Optional<String>> strings,
                                 Function<String, Optional<Double>> doubles) {
        // Each lookup calls the supplied function on every request, with no caching, and returns
        // its result unchanged, including a null.
        return new Context() {
            @Override
            public Optional<String> asString(String s) {
                return strings.apply(s);
            }

            @Override
            public Optional<Double> asDouble(String s) {
                return doubles.apply(s);
            }
        };
    }
}
